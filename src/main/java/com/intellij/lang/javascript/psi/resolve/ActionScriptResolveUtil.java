package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSIncludeDirective;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.impl.JSFileImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolving rules of ActionScript: packages and included files, MXML scripts, class metadata,
 * file-local declarations and event handlers.
 */
public final class ActionScriptResolveUtil {
  /**
   * The metadata name is compared as written, so it must keep this exact case.
   */
  private static final String EXCLUDE_CLASS_METADATA = "ExcludeClass";
  private static final String BINDABLE_METADATA = "Bindable";
  private static final String EVENT_ATTRIBUTE = "event";

  private ActionScriptResolveUtil() {
  }

  /**
   * Whether a function is not to be offered as an outer declaration: a class member asked for from
   * outside its class is reached through the class, not by walking up the tree.
   *
   * @return true to skip the function
   */
  public static boolean checkProcessFunctionPreconditions(@NotNull JSFunction function, @NotNull PsiScopeProcessor processor,
                                                          @NotNull ResolveState state, @NotNull PsiElement place) {
    PsiElement parent = function.getParent();
    // Only functions directly inside a class are filtered; top-level and nested functions are
    // always offered.
    if (!(parent instanceof JSClass)) return false;
    // Non-strict check: a place inside the class, or the class itself, still sees the member; only
    // places outside skip it.
    return !PsiTreeUtil.isAncestor(parent, place, false);
  }

  /**
   * Whether the variables of a statement belong to the class an MXML file defines (the statement
   * is at the top level of the script of the file), so they are resolved as members of that class.
   */
  public static boolean weShouldSkipResolveBecauseOfImplicitClass(@NotNull JSVarStatement statement) {
    PsiElement parent = statement.getParent();
    // Only direct children of the file count. Statements inside function bodies, and files with no
    // XML-backed class, resolve as usual.
    return parent instanceof JSFile && JSResolveUtil.getXmlBackedClass((JSFile)parent) != null;
  }

  /**
   * A declaration of an ActionScript file outside its package statement: visible only in the file.
   */
  public static boolean isFileLocalSymbol(@Nullable PsiElement element) {
    if (element == null || !DialectDetector.isActionScript(element)) return false;
    // A variable's parent is its var statement, so the file is two levels up; other declarations
    // sit directly under the file.
    PsiElement parent = element instanceof JSVariable && element.getParent() instanceof JSVarStatement
                        ? element.getParent().getParent() : element.getParent();
    if (!(parent instanceof JSFile)) return false;
    // A file with no package statement has no such split, so its top-level declarations are not
    // file-local.
    return JSPsiImplUtils.findPackageStatement((JSFile)parent) != null;
  }

  /**
   * A function expression passed to an addEventListener-like call.
   */
  public static boolean isAnonymousEventHandler(@NotNull JSFunctionExpression function) {
    PsiElement parent = function.getParent();
    return parent instanceof JSArgumentList && parent.getParent() instanceof JSCallExpression &&
           JSResolveUtil.isEventListenerCall((JSCallExpression)parent.getParent());
  }

  /**
   * The declaration an ActionScript file is about: the public declaration of its package
   * statement.
   */
  @Nullable
  public static JSNamedElement findMainDeclaredElement(@NotNull JSFileImpl file) {
    JSPackageStatement packageStatement = JSPsiImplUtils.findPackageStatement(file);
    if (packageStatement == null) return null;
    for (JSSourceElement statement : packageStatement.getStatements()) {
      if (statement instanceof JSVarStatement) {
        JSVariable[] variables = ((JSVarStatement)statement).getVariables();
        // With several variables the first one is used. An empty var statement is passed over and
        // the search goes on.
        if (variables.length > 0) return variables[0];
      }
      else if (statement instanceof JSNamedElement) {
        // The first declaring statement decides; later statements are never looked at.
        return (JSNamedElement)statement;
      }
    }
    return null;
  }

  /**
   * The package of the class an MXML file defines, for code in the script of the file.
   */
  @Nullable
  public static String findPackageForMxml(@Nullable PsiElement expression) {
    if (expression == null) return null;
    PsiFile file = expression.getContainingFile();
    if (!(file instanceof JSFile)) return null;
    JSClass xmlBackedClass = JSResolveUtil.getXmlBackedClass((JSFile)file);
    String qualifiedName = xmlBackedClass != null ? xmlBackedClass.getQualifiedName() : null;
    // Converts the qualified class name to its package, e.g. "a.b.Main" to "a.b". Null when there
    // is no XML-backed class or it has no qualified name.
    return qualifiedName != null ? StringUtil.getPackageName(qualifiedName) : null;
  }

  /**
   * The qualified name of the type of a qualifier.
   */
  @Nullable
  public static String getQualifiedExpressionType(@Nullable JSExpression qualifier, @NotNull PsiFile containingFile) {
    if (qualifier == null) return null;
    JSType type = JSTypeEvaluator.forceEvaluateType(qualifier, qualifier, containingFile);
    // Null when the type of the qualifier cannot be evaluated.
    return type != null ? type.getResolvedTypeText() : null;
  }

  /**
   * The type as written in ActionScript: "*" for any type; qualified names kept when
   * qualified is set, short names otherwise.
   */
  @NotNull
  public static String getPresentableType(@NotNull JSType type, boolean qualified) {
    if (type instanceof JSAnyType) return "*";
    String text = type.getResolvedTypeText();
    // When short names are wanted, e.g. "flash.events.Event" is given as "Event".
    return qualified ? text : JSResolveUtil.getShortTypeName(text, true);
  }

  /**
   * Whether the class carries the [ExcludeClass] metadata (hidden from code insight).
   */
  public static boolean hasExcludeClassMetadata(@NotNull JSClass jsClass) {
    JSAttributeList attributeList = jsClass.getAttributeList();
    // A class with no attribute list has no metadata.
    return attributeList != null && attributeList.getAttributesByName(EXCLUDE_CLASS_METADATA).length > 0;
  }

  /**
   * Whether [Bindable] metadata without an event name makes the declaration an implicit event
   * dispatcher.
   */
  public static boolean isImplicitlyDeclaringEventDispatcher(@Nullable JSAttributeList attributeList) {
    if (attributeList == null) return false;
    for (JSAttribute attribute : attributeList.getAttributesByName(BINDABLE_METADATA)) {
      // Both the event value and the unnamed value must be absent. [Bindable("change")] and
      // [Bindable(event="change")] name their own event; a plain [Bindable] does not.
      if (attribute.getValueByName(EVENT_ATTRIBUTE) == null && attribute.getValueByName(null) == null) return true;
    }
    return false;
  }

  /**
   * The name a class member is known by: without the namespace it is qualified with
   * ("mx_internal::foo" is "foo").
   */
  @Nullable
  public static String replaceInternalName(@Nullable String name) {
    if (name == null) return null;
    int separator = name.lastIndexOf("::");
    // The last "::" is used, so "a::b::c" gives "c". A name ending in "::" gives "". A name with
    // no "::" is returned unchanged.
    return separator >= 0 ? name.substring(separator + 2) : name;
  }

  /**
   * Adds the children of the allowed types of an included file to the result, following the
   * include directives of that file; each file is visited once.
   */
  @SuppressWarnings("unchecked")
  public static <E extends PsiElement> void processIncludedFiles(@NotNull TokenSet allowedTypes, @NotNull JSFile file,
                                                                 @NotNull List<E> result, @NotNull Collection<JSFile> visitedFiles) {
    // Returning on a file already visited stops include cycles. A file reached twice adds its
    // children only once.
    if (!visitedFiles.add(file)) return;
    for (PsiElement child : JSStubBasedPsiTreeUtil.getChildrenByType(file, allowedTypes)) {
      if (child instanceof JSIncludeDirective) {
        PsiFile included = ((JSIncludeDirective)child).resolveFile();
        // An include that resolves to nothing, or to a non-JS file, is skipped silently.
        if (included instanceof JSFile) processIncludedFiles(allowedTypes, (JSFile)included, result, visitedFiles);
      }
      else if (child.getNode() == null || child.getNode().getElementType() != JSStubElementTypes.INCLUDE_DIRECTIVE) {
        // The unchecked cast holds only if allowedTypes admits nothing but elements of E.
        result.add((E)child);
      }
    }
  }
}
