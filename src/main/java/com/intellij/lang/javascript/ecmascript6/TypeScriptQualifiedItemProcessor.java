package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the members of a qualifier in TypeScript code. Import and export specifiers met among
 * the members are offered only when {@link #isSpecifierAcceptable} lets them through, so that
 * subclasses can keep, for example, only the specifiers that name types.
 */
public class TypeScriptQualifiedItemProcessor<T extends ResultSink> extends QualifiedItemProcessor<T> {

  @SuppressWarnings("unchecked")
  public TypeScriptQualifiedItemProcessor(@NotNull ResultSink sink, @Nullable PsiFile containingFile) {
    // The cast is unchecked: a sink that is not a T is not rejected here but only where it is used
    // as one.
    super((T)sink, containingFile);
  }

  /**
   * Passes the members of a class, interface or namespace to the processor, the way a qualified
   * reference to it sees them.
   *
   * @return false when the processor stopped the walk
   */
  public static boolean processNamespaceChildren(@NotNull PsiScopeProcessor processor,
                                                 @NotNull ResolveState state,
                                                 @Nullable PsiElement lastParent,
                                                 @NotNull PsiElement place,
                                                 @NotNull PsiElement namespace) {
    // The result is whatever processDeclarations returns, so a processor that stops the walk makes
    // this false.
    return namespace.processDeclarations(processor, state, lastParent, place);
  }

  /**
   * A named type (a class, an interface, a namespace ...) is searched in the members of the declarations
   * its name stands for where the type was written, with the type arguments of a generic one (Box&lt;string&gt;)
   * put in; other types are searched the usual way.
   */
  @Override
  public void processImpl(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, @Nullable PsiElement source) {
    // For Box<string> the name is looked up through Box, while the whole Box<string> is what gets
    // merged with the declarations below.
    JSType named = type instanceof JSGenericTypeImpl ? ((JSGenericTypeImpl)type).getType() : type;
    if (named instanceof JSTypeImpl) {
      String qName = named.getResolvedTypeText();
      PsiElement sourceToResolve = type.getSourceElement();
      // A type with no source element of its own is resolved from the element being processed.
      if (sourceToResolve == null) sourceToResolve = source;
      // An empty name or no valid element to resolve from leaves the type to the usual search.
      if (!StringUtil.isEmpty(qName) && sourceToResolve != null && sourceToResolve.isValid()) {
        Collection<? extends PsiElement> elements = resolveElementsByTypeWithContext(named, qName, sourceToResolve);
        if (!elements.isEmpty()) {
          processElementsForType(evaluateContext, source, type, elements);
          // The declarations were walked, so the usual search must not run as well.
          return;
        }
      }
    }
    super.processImpl(type, evaluateContext, source);
  }

  /**
   * The declarations a type named qName stands for, resolved from the element the type comes from: its
   * imports and the scope it sees.
   */
  @NotNull
  protected Collection<? extends PsiElement> resolveElementsByTypeWithContext(@NotNull JSType type,
                                                                            @NotNull String qName,
                                                                            @NotNull PsiElement sourceToResolve) {
    Collection<? extends PsiElement> elements =
      JSDialectSpecificHandlersFactory.forElement(sourceToResolve).getImportHandler().resolveObjectOrTypeName(qName, sourceToResolve);
    // A null from the import handler counts as no declarations.
    return elements != null ? elements : Collections.emptyList();
  }

  /**
   * Walks the members of the declarations of the type, merged the way the type sees them (a class with its
   * interface and namespace of the same name). The static side of a class (C.x, E.A) has its static
   * members, so these are the ones looked for while its members are walked.
   */
  public void processElementsForType(@NotNull JSEvaluateContext evaluateContext,
                                     @Nullable PsiElement source,
                                     @NotNull JSType type,
                                     @NotNull Collection<? extends PsiElement> elements) {
    // Only a named type in the static context looks for static members; every other type, a
    // generic one included, looks for instance members.
    final boolean isStatic = type instanceof JSNamedType && ((JSNamedType)type).isStaticOrInstance() == JSContext.STATIC;
    AccessibilityProcessingHandler.processWithStatic(this, isStatic, () -> {
      process(TypeScriptTypeParser.buildResolvedType(elements, type), evaluateContext, source);
      return null;
    });
  }

  @Override
  protected boolean executeAcceptedElement(@NotNull PsiElement element, @NotNull ResolveState state) {
    // "new a.B()" stands for the constructor of the class B when there is one
    if (element instanceof JSClass && place != null && place.getParent() instanceof JSNewExpression &&
        ((JSNewExpression)place.getParent()).getMethodExpression() == place) {
      PsiElement constructor = getConstructor(element);
      // When there is no constructor, getConstructor gives back the class, and the class is added
      // the usual way.
      if (constructor != null && constructor != element) {
        // The constructor is added in place of the class, and the usual handling of the class is
        // skipped.
        return getResultSink().addResult(constructor, state, getPlaceTopParent());
      }
    }
    return super.executeAcceptedElement(element, state);
  }

  /**
   * What a class found as the callee of a new expression stands for: its constructor, or the class
   * itself when it declares none.
   */
  @Nullable
  protected PsiElement getConstructor(@NotNull PsiElement element) {
    JSFunction constructor = JSResolveUtil.getClassConstructor(element);
    return constructor != null ? constructor : element;
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    if (element instanceof ES6ImportExportSpecifier && !isSpecifierAcceptable((ES6ImportExportSpecifier)element)) {
      // Returning true skips the specifier but lets the walk go on.
      return true;
    }
    return super.execute(element, state);
  }

  /**
   * Whether an import or export specifier found among the members is a result.
   */
  protected boolean isSpecifierAcceptable(final ES6ImportExportSpecifier specifier) {
    return true;
  }
}
