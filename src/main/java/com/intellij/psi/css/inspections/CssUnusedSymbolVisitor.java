/*
 * Reports CSS selector suffixes that a usage search finds unused, with a quick fix to remove each
 * one. The outer visitor decides per file whether to check at all and whether ids count. It then
 * hands the file to a nested recursive walker that inspects every element and registers problems
 * in the shared holder. The on-the-fly flag chooses both which files qualify and how wide the
 * usage search is.
 */
package com.intellij.psi.css.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.CssElementDescriptorProvider;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssSupportLoader;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.css.impl.util.table.CssDescriptorsUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.ObjectUtils;

class CssUnusedSymbolVisitor extends PsiElementVisitor {
  private final ProblemsHolder myHolder;
  private final boolean myOnTheFly;

  CssUnusedSymbolVisitor(ProblemsHolder holder, boolean onTheFly) {
    myHolder = holder;
    myOnTheFly = onTheFly;
  }

  @Override
  public void visitFile(PsiFile file) {
    InjectedLanguageManager ilm = InjectedLanguageManager.getInstance(file.getProject());
    boolean injectedFile = ilm.isInjectedFragment(file);
    boolean injectedNonTrivialFile = injectedFile && file.textContains('\n');

    // Checked files are non-stylesheet hosts that support embedded CSS, multi-line injected
    // stylesheets, and, in batch mode only, ordinary non-injected stylesheets. A plain stylesheet
    // during on-the-fly highlighting and a single-line injected fragment are both skipped.
    if (CssSupportLoader.isInFileThatSupportsEmbeddedCss(file) && !(file instanceof StylesheetFile) ||
        file instanceof StylesheetFile && (injectedNonTrivialFile || (!myOnTheFly && !injectedFile))
      ) {

      CssElementDescriptorProvider dp = CssDescriptorsUtil.findDescriptorProvider(file);
      // Ids are checked when the file has no descriptor provider or when its provider offers
      // classic CSS.
      boolean shouldCheckIds = dp == null || dp.providesClassicCss();
      file.accept(new MyRecursiveElementVisitor(myHolder, myOnTheFly, file, shouldCheckIds));
    }
  }

  private static class MyRecursiveElementVisitor extends PsiRecursiveElementWalkingVisitor {

    private final ProblemsHolder myHolder;
    private final boolean myCheckIds;
    private final SearchScope myScope;

    MyRecursiveElementVisitor(ProblemsHolder holder, boolean onTheFly, PsiFile file, boolean checkIds) {
      super(false);
      myHolder = holder;
      myCheckIds = checkIds;
      // Editor highlighting searches only the local use scope, while batch runs search the whole
      // project.
      myScope = onTheFly ? CssUtil.getLocalUseScope(file) : GlobalSearchScope.projectScope(file.getProject());
    }

    @Override
    public void visitElement(PsiElement element) {
      // Lets a long walk stop as soon as the inspection is cancelled.
      ProgressManager.checkCanceled();

      CssSelectorSuffix s = ObjectUtils.tryCast(element, CssSelectorSuffix.class);
      if (s != null && s.getName() != null && CssUnusedSymbolUtils.isUnused(s, myScope, myCheckIds)) {
        String name = s.getName();
        myHolder.registerProblem(
          element,
          CssBundle.message("css.inspections.unused.symbol.text", name),
          ProblemHighlightType.LIKE_UNUSED_SYMBOL,
          new LocalQuickFix[]{CssFixFactory.getInstance().removeUnusedSymbolIntentionAction(name)}
        );
      }

      // Continues the walk into children; without it only the root element would be visited.
      super.visitElement(element);
    }
  }
}
