/*
 * Flags unqualified JavaScript references and capitalized JSX tags that fail to resolve, and
 * offers module-import quick fixes for them. Both visit methods build a ModuleReferenceInfo and
 * ask the subclass's createSuggester for a suggester; a null suggester skips the node.
 * processResolvedElements then uses shouldAddFixes to drop nodes that resolve locally, validly or
 * globally. It collects the fixes for each element, trims them with sortAndFilter, and registers
 * them against that element's reference. Subclasses supply the message text and the suggester.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSBaseModulesDependenciesElementVisitor extends JSElementVisitor {

  private final ProblemsHolder myHolder;

  public JSBaseModulesDependenciesElementVisitor(@NotNull final ProblemsHolder holder) {
    myHolder = holder;
  }

  @Override
  public void visitJSReferenceExpression(@NotNull final JSReferenceExpression node) {
    // checkContext leaves out script embedded in an XML attribute value.
    if (DialectDetector.isJavaScript(node.getContainingFile()) &&
        checkContext(node)) {
      // Only bare names such as foo are handled; a.foo is skipped.
      if (node.getQualifier() != null) return;

      final ProblemHighlightType unresolvedReferenceHighlightType = getUnresolvedReferenceHighlightType(node);
      // An unqualified assignment target in ES5 code, such as x = 1, gets ERROR and is skipped
      // here; every other reference gets LIKE_UNKNOWN_SYMBOL and goes on.
      if (!ProblemHighlightType.LIKE_UNKNOWN_SYMBOL.equals(unresolvedReferenceHighlightType)) return;
      if (JSChangeUtil.isWellKnownPredefined(StringUtil.notNullize(node.getText()))) return;

      final ModuleReferenceInfo moduleReferenceInfo = new JSModuleReferenceExpressionInfo(node);
      // Without a context name there is nothing to match module paths against, and sortAndFilter
      // depends on it.
      if (moduleReferenceInfo.getContextName() == null) return;
      if (JSChangeUtil.isWellKnownPredefined(StringUtil.notNullize(moduleReferenceInfo.getParentName()))) return;

      final ResolveResult[] resolveResults = node.multiResolve(false);

      final JsModulesSuggester modulesSuggester = createSuggester(node, moduleReferenceInfo, resolveResults);
      if (modulesSuggester == null) return;

      processResolvedElements(node, moduleReferenceInfo, modulesSuggester, resolveResults);
    }
  }

  /**
   * Returns false only when the reference sits in embedded JavaScript whose parent is an XML
   * attribute value. Everywhere else it returns true.
   */
  private static boolean checkContext(final JSReferenceExpression node) {
    final JSEmbeddedContent embeddedContent =
      PsiTreeUtil.getParentOfType(node, JSEmbeddedContent.class);
    if (embeddedContent != null) {
      final PsiElement parent = embeddedContent.getParent();
      return parent.getNode().getElementType() != XmlElementType.XML_ATTRIBUTE_VALUE;
    }
    return true;
  }

  @Override
  public void visitJSLiteralExpression(final JSLiteralExpression node) {
    // Only capitalized JSX tags such as <MyButton/> are considered. Lowercase tags such as <div>
    // return at the next check.
    if (node instanceof JSXmlLiteralExpression && isJsxSupported(node)) {
      final String name = node.getName();
      if (!StringUtil.isCapitalized(name)) return;

      final JSXmlLiteralExpression xmlLiteralExpression = (JSXmlLiteralExpression)node;
      if (JSXHarmonyLanguageDialect.areReferencesResolvedOrEmpty(xmlLiteralExpression)) return;

      final ModuleReferenceInfo moduleReferenceInfo = new JSLiteralExpressionReferenceInfo(xmlLiteralExpression);

      // JSX tags carry no resolve results, so shouldAddFixes reaches its empty-array branch unless
      // LocalReferenceResolver rejects first.
      final JsModulesSuggester modulesSuggester = createSuggester(node, moduleReferenceInfo, ResolveResult.EMPTY_ARRAY);
      if (modulesSuggester == null) return;

      processResolvedElements(node, moduleReferenceInfo, modulesSuggester, ResolveResult.EMPTY_ARRAY);
    }
  }

  private void processResolvedElements(@NotNull final PsiElement node, @NotNull final ModuleReferenceInfo moduleReferenceInfo,
                                       @NotNull final JsModulesSuggester modulesSuggester,
                                       @NotNull final ResolveResult[] resolveResults) {

    // Fixes are only computed after the reference is confirmed to have no usable target, because
    // findFixes may be expensive.
    if (!shouldAddFixes(node, resolveResults, modulesSuggester)) return;
    final String inspectionText = getInspectionText();

    final MultiMap<PsiElement, LocalQuickFix> fixes = modulesSuggester.findFixes(resolveResults);

    if (fixes.isEmpty()) return;
    for (Map.Entry<PsiElement, Collection<LocalQuickFix>> entry : fixes.entrySet()) {
      Collection<LocalQuickFix> list = entry.getValue();
      list = sortAndFilter(list, moduleReferenceInfo);
      // An empty filtered list returns from the method, so entries after it in the map are not
      // registered either.
      if (list.isEmpty()) return;
      final PsiElement currentElement = entry.getKey();
      final PsiReference reference = currentElement.getReference();

      // Elements without a reference get no problem even if fixes were found for them.
      if (reference != null) {
        myHolder.registerProblemForReference(
          reference,
          ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
          inspectionText,
          list.toArray(LocalQuickFix.EMPTY_ARRAY));
      }
    }
  }

  protected abstract String getInspectionText();

  @Nullable
  protected abstract JsModulesSuggester createSuggester(@NotNull PsiElement node,
                                                        @NotNull ModuleReferenceInfo moduleReferenceInfo,
                                                        @NotNull ResolveResult[] resolveResults);

  /**
   * Keeps ImportCommonJSModuleFix entries whose path equals the context name or lies beneath it.
   * For context "lodash", "lodash" and "lodash/fp" are kept but "lodash-es" is not. If none match,
   * it returns the input, cut to its first 10 in iteration order when longer.
   */
  @NotNull
  public static Collection<LocalQuickFix> sortAndFilter(@NotNull final Collection<LocalQuickFix> fixes,
                                                        final ModuleReferenceInfo moduleReferenceInfo) {

    final List<LocalQuickFix> sublist = ContainerUtil.newSmartList();
    for (LocalQuickFix fix : fixes) {
      if (fix instanceof ImportCommonJSModuleFix) {
        final String path = ((ImportCommonJSModuleFix)fix).getPath();
        if (path.equals(moduleReferenceInfo.getContextName()) ||
            path.startsWith(moduleReferenceInfo.getContextName() + "/")) {
          sublist.add(fix);
        }
      }
    }

    if (!sublist.isEmpty()) return sublist;

    // With 12 fixes and no path match, only the first 10 are offered.
    if (fixes.size() > 10) {
      return new ArrayList<LocalQuickFix>(fixes).subList(0, 10);
    }
    else {
      return fixes;
    }
  }

  /**
   * ERROR marks a definition target in ES5 code, which the caller treats as not a module
   * candidate.
   */
  private static ProblemHighlightType getUnresolvedReferenceHighlightType(final JSReferenceExpression node) {
    if (node.getQualifier() == null &&
        node.getParent() instanceof JSDefinitionExpression &&
        JSResolveUtil.isEcmaScript5(node)) {
      return ProblemHighlightType.ERROR;
    }
    else {
      return ProblemHighlightType.LIKE_UNKNOWN_SYMBOL;
    }
  }

  /**
   * Checks run in order: too many candidates, the local resolver for this file, an empty result
   * set (which allows fixes), then each result.
   */
  private static boolean shouldAddFixes(@NotNull final PsiElement refExpression, @NotNull final ResolveResult[] resolveResults,
                                        @NotNull JsModulesSuggester modulesSuggester) {

    if (JSResolveResult.isTooManyCandidatesResult(resolveResults)) return false;
    final PsiFile file = refExpression.getContainingFile();
    if (new LocalReferenceResolver(file).checkResolveResults(resolveResults)) {
      return false;
    }

    if (resolveResults.length == 0) {
      return true;
    }

    // One valid result or one result the suggester calls globally resolved is enough to suppress
    // all fixes.
    for (ResolveResult result : resolveResults) {
      if (result.isValidResult()) {
        return false;
      }
      if (modulesSuggester.isResolvedGlobally(result)) {
        return false;
      }
    }

    return true;
  }

  /**
   * True when the library mappings put the "HTML" library in scope for this file.
   */
  public static boolean isForBrowser(@NotNull final Project project, @NotNull final VirtualFile vf) {
    final JSLibraryMappings mappings = JSLibraryMappings.getInstance(project);
    return mappings.isLibraryInScopeFor(vf, "HTML");
  }

  /**
   * Overridable so subclasses can widen or narrow where JSX tags are checked.
   */
  protected boolean isJsxSupported(@NotNull final PsiElement node) {
    return DialectDetector.isJSX(node.getContainingFile());
  }
}
