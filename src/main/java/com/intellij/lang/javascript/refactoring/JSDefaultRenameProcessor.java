package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renames JavaScript declarations. References in JavaScript code are told apart from those in
 * other languages (markup, style sheets), and a JavaScript reference is "dynamic" when it is only a
 * guess by name: a poly-variant reference whose candidates are not all certain. Dynamic references
 * are followed only for members of untyped code, where they are the usual way a member is used.
 */
public class JSDefaultRenameProcessor extends RenamePsiElementProcessor {
  public enum ReferencesType {
    /** references in JavaScript code */
    JS,
    /** references in other languages that embed or point to JavaScript */
    NON_JS
  }

  @Override
  public boolean canProcessElement(@NotNull PsiElement element) {
    return element instanceof JSPsiElementBase;
  }

  @NotNull
  @Override
  public Collection<PsiReference> findReferences(@NotNull PsiElement element,
                                                 @NotNull SearchScope searchScope,
                                                 boolean searchInCommentsAndStrings) {
    // The comments-and-strings flag is not used. Every found reference is filtered by
    // acceptReference.
    return findReferencesForScope(element, getSearchDynamicReferences(element), searchScope);
  }

  /**
   * Accessors are renamed with the field behind them and with each other: renaming "_foo" renames
   * the get/set functions "foo", renaming a getter renames its setter.
   */
  @Override
  public void prepareRenaming(@NotNull PsiElement element,
                              @NotNull String newName,
                              @NotNull Map<PsiElement, String> allRenames,
                              @NotNull SearchScope scope) {
    super.prepareRenaming(element, newName, allRenames, scope);
    JSClass clazz = JSUtils.getMemberContainingClass(element);
    if (clazz == null) return;

    if (JSGetterSetterRenameUtil.isFieldWithAccessors(element)) {
      JSVariable field = (JSVariable)element;
      String propertyName = JSGetterSetterRenameUtil.getPropertyNameForField(field);
      String oldName = field.getName();
      // The prefix is the part of the field name before the property name: field "_foo" and
      // property "foo" give "_". Renaming to "_bar" then makes the accessors "bar", and a new name
      // without the prefix is used whole.
      String prefix = oldName != null && propertyName != null ? oldName.substring(0, oldName.length() - propertyName.length()) : "";
      String newPropertyName = StringUtil.trimStart(newName, prefix);
      // A new name that is only the prefix, such as "_", renames no accessors.
      if (propertyName == null || newPropertyName.isEmpty()) return;
      addAccessor(clazz, propertyName, JSFunction.FunctionKind.GETTER, newPropertyName, allRenames);
      addAccessor(clazz, propertyName, JSFunction.FunctionKind.SETTER, newPropertyName, allRenames);
    }
    else if (JSGetterSetterRenameUtil.isGetterSetterFunction(element)) {
      JSFunction function = (JSFunction)element;
      // The other half of the pair is looked up by the old name, since nothing has been renamed
      // yet.
      JSFunction.FunctionKind otherKind = function.isGetProperty() ? JSFunction.FunctionKind.SETTER : JSFunction.FunctionKind.GETTER;
      addAccessor(clazz, function.getName(), otherKind, newName, allRenames);
    }
  }

  private static void addAccessor(@NotNull JSClass clazz,
                                  @Nullable String name,
                                  @NotNull JSFunction.FunctionKind kind,
                                  @NotNull String newName,
                                  @NotNull Map<PsiElement, String> allRenames) {
    if (name == null) return;
    JSFunction accessor = clazz.findFunctionByNameAndKind(name, kind);
    // A missing accessor is skipped, so a lone getter renames only itself.
    if (accessor != null) allRenames.put(accessor, newName);
  }

  /**
   * Whether references by name only are followed: for members of untyped JavaScript that can be
   * used outside their file. Locals and typed dialects resolve exactly.
   */
  public static boolean getSearchDynamicReferences(@NotNull PsiElement element) {
    // An element with a local use scope never follows references by name.
    if (element.getUseScope() instanceof LocalSearchScope) return false;
    if (DialectDetector.isTypeScript(element) || DialectDetector.isActionScript(element)) return false;
    return JSUtils.isMember(element) || JSUtils.getMemberContainingClass(element) != null;
  }

  /**
   * Whether JavaScript code is searched at all: always for JavaScript declarations, and for
   * declarations of other languages only when JavaScript can point to them by name.
   */
  public static boolean getSearchJavaScriptReferences(@NotNull PsiElement element) {
    return element instanceof JSElement || element.getLanguage().isKindOf(JavascriptLanguage.INSTANCE);
  }

  @NotNull
  public static SearchScope getScope(@NotNull PsiElement element, @NotNull ReferencesType type) {
    SearchScope useScope = element.getUseScope();
    if (type == ReferencesType.NON_JS && useScope instanceof GlobalSearchScope) {
      // Non-JavaScript references are searched only in project files, and still within the use
      // scope.
      return GlobalSearchScope.projectScope(element.getProject()).intersectWith(useScope);
    }
    return useScope;
  }

  /**
   * A reference is strict enough when it points to its target for certain: a plain reference, or a
   * poly-variant one all of whose candidates are valid.
   */
  public static boolean isStrictEnoughReference(@NotNull PsiReference reference) {
    if (!(reference instanceof PsiPolyVariantReference)) return true;
    ResolveResult[] results = ((PsiPolyVariantReference)reference).multiResolve(false);
    // A reference that resolves to nothing is not strict.
    if (results.length == 0) return false;
    for (ResolveResult result : results) {
      if (!result.isValidResult()) return false;
    }
    return true;
  }

  /**
   * Decides whether a found reference takes part in renaming {@code element}.
   *
   * @param searchDynamicReferences     take JavaScript references that are only guesses by name
   * @param searchJavaScriptReferences  take references in JavaScript code
   * @param searchNonJavaScriptReferences take references in other languages
   */
  public static boolean acceptReference(@NotNull PsiReference reference,
                                        boolean searchDynamicReferences,
                                        boolean searchJavaScriptReferences,
                                        @NotNull PsiElement element,
                                        boolean searchNonJavaScriptReferences) {
    PsiElement referenceElement = reference.getElement();
    // References outside JavaScript code are decided by the flag alone, without resolving.
    if (!(referenceElement instanceof JSElement)) return searchNonJavaScriptReferences;
    if (!searchJavaScriptReferences) return false;
    // A JavaScript reference that surely resolves to the element is always taken. For any other
    // reference the dynamic flag decides.
    if (reference.isReferenceTo(element) && isStrictEnoughReference(reference)) return true;
    return searchDynamicReferences;
  }

  @NotNull
  public static Collection<PsiReference> findReferencesForScope(@NotNull PsiElement element,
                                                                boolean searchDynamicReferences,
                                                                @NotNull SearchScope scope) {
    return findReferencesForScope(element, searchDynamicReferences, scope, -1);
  }

  /**
   * Like {@link #findReferencesForScope(PsiElement, boolean, SearchScope)}, but the search stops
   * once {@code timeoutMillis} have passed (a negative value means no limit); the references found
   * until then are returned.
   */
  @NotNull
  public static Collection<PsiReference> findReferencesForScope(@NotNull PsiElement element,
                                                                boolean searchDynamicReferences,
                                                                @NotNull SearchScope scope,
                                                                long timeoutMillis) {
    List<PsiReference> result = new ArrayList<>();
    // A negative timeout gives a deadline no clock reaches. A timeout of 500 gives now + 500 ms.
    long deadline = timeoutMillis < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMillis;
    ReferencesSearch.search(element, scope).forEach(reference -> {
      // Both language flags are true here, so references in any language are candidates.
      if (acceptReference(reference, searchDynamicReferences, true, element, true)) {
        result.add(reference);
      }
      // Returning false stops the search. The reference seen after the deadline has already been
      // added.
      return System.currentTimeMillis() < deadline;
    });
    return result;
  }
}
