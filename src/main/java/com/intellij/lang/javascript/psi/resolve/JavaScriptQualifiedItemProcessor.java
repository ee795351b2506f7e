/*
 * Routes type-based member resolution either to a TypeScript resolve processor or to the inherited
 * JavaScript path, sharing one result sink between them. The constructor builds the TypeScript
 * delegate as an anonymous subclass that resolves some names only against global TypeScript files.
 * processImpl and execute pick the path per type or element. After the delegate runs,
 * updateResolvedState copies its outcome into this processor's own resolved state.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptResolveProcessor;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaScriptQualifiedItemProcessor<T extends ResultSink> extends QualifiedItemProcessor<T> {

  /**
   * Delegate built over the same sink; its resolved field is read back by updateResolvedState, so
   * results from both paths land in one place.
   */
  protected final TypeScriptResolveProcessor myTypeScriptResolveProcessor;

  public JavaScriptQualifiedItemProcessor(final T sink, final PsiElement place) {
    super(sink, place.getContainingFile());

    final PsiFile containingFile = place.getContainingFile();
    myTypeScriptResolveProcessor = new TypeScriptResolveProcessor<T>(sink, containingFile, place) {
      @NotNull
      @Override
      protected Collection<? extends PsiElement> resolveElementsByTypeWithContext(@NotNull JSType type, @NotNull String qName, @NotNull PsiElement sourceToResolve) {
        // Predefined library elements, and sources that are neither a JSTypeDeclaration nor
        // TypeScript, are resolved by name through the global TypeScript lookup; everything else
        // uses the inherited context-aware resolution.
        if (JSCorePredefinedLibrariesProvider.isLibraryElement(sourceToResolve) || !(sourceToResolve instanceof JSTypeDeclaration || DialectDetector.isTypeScript(sourceToResolve))) {
          return resolveGlobalTypeElementsByName(qName, sourceToResolve);
        }
        return super.resolveElementsByTypeWithContext(type, qName, sourceToResolve);
      }
    };
    // Set once in the constructor, before any processing call can reach the delegate.
    myTypeScriptResolveProcessor.setSkipImplicitDeclarations(true);
  }

  @Override
  protected void processImpl(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
    // TypeScript-like types go only to the delegate and never reach the JavaScript path; the state
    // copy right after is what makes its result visible here.
    if (isTypeScriptLikeType(type)) {
      myTypeScriptResolveProcessor.processImpl(type, evaluateContext, source);
      updateResolvedState();
      return;
    }

    // A false result means the type was already handed to the delegate, so the inherited
    // processing is skipped.
    if (!processResolvedTypeScript(type, evaluateContext, source)) return;

    super.processImpl(type, evaluateContext, source);
  }

  protected boolean isTypeScriptLikeType(@NotNull JSType type) {
    return type.isTypeScript() || type.getSourceElement() instanceof JSTypeDeclaration;
  }

  private boolean processResolvedTypeScript(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, @Nullable PsiElement source) {
    // Types that are not source-strict skip both TypeScript handoffs below and go straight to the
    // inherited path.
    if (!type.isSourceStrict()) return true;

    // Source-strict string, number, boolean, array and tuple types are processed by the delegate
    // alone.
    if (type instanceof JSStringType || type instanceof JSArrayType || type instanceof JSTupleType || type instanceof JSNumberType || type instanceof JSBooleanType) {
      myTypeScriptResolveProcessor.processImpl(type, evaluateContext, source);
      return false;
    }

    if (type instanceof JSResolvableType) {
      final Collection<? extends PsiElement> elements = ((JSResolvableType) type).getDeclarations();
      // Only the declarations that are TypeScript inside an external module are passed on to the
      // TypeScript path; when there are none, the JavaScript path runs.
      final List<PsiElement> newElements = ContainerUtil.filter(elements, element -> DialectDetector.isTypeScript(element) && ES6PsiUtil.findExternalModule(element) != null);
      if (!newElements.isEmpty()) {
        myTypeScriptResolveProcessor.processElementsForType(evaluateContext, source, type, newElements);
        return false;
      }
    }
    return true;
  }

  public void updateResolvedState() {
    // The delegate's state is copied only while this processor is still Unknown and the delegate
    // has resolved, so a state already set by the JavaScript path is never overwritten.
    if (resolved == TypeResolveState.Unknown && myTypeScriptResolveProcessor.resolved.isResolved()) resolved = myTypeScriptResolveProcessor.resolved;
  }

  /**
   * Searches the qualified name only in TypeScript-typed files inside the context's resolve scope.
   * Zero or one hit is returned as found; with several, only named type container definitions are
   * kept, unless none qualify, in which case all hits are returned. Example: three hits of which
   * one is a container definition yields just that one.
   */
  @NotNull
  public static Collection<? extends PsiElement> resolveGlobalTypeElementsByName(@NotNull String resolvedName, @NotNull PsiElement jsContext) {
    GlobalSearchScope jsScope = JSResolveUtil.getResolveScope(jsContext);
    GlobalSearchScope tsFiles = GlobalSearchScope.getScopeRestrictedByFileTypes(
      jsScope,
      TypeScriptUtil.TYPESCRIPT_FILE_TYPES_ARRAY
    );
    Collection<JSQualifiedNamedElement> elements = TypeScriptClassResolver.getInstance().findGlobalElementsByQName(resolvedName, tsFiles);
    if (elements.size() <= 1) return elements;

    List<JSQualifiedNamedElement> results = ContainerUtil.filter(elements, el -> TypeScriptPsiUtil.isNamedTypeContainerDefinition(el));

    return results.size() > 0 ? results : elements;
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    // TypeScript elements go to the delegate, and its boolean return is passed back unchanged to
    // whoever drives the walk.
    if (DialectDetector.isTypeScript(element)) {
      final boolean result = myTypeScriptResolveProcessor.execute(element, state);
      updateResolvedState();
      return result;
    }
    return super.execute(element, state);
  }
}
