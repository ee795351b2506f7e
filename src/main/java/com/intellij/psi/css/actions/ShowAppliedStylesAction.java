/*
 * Opens a tab of applied styles through BrowseCssStylesManager for the markup tag around the
 * caret. update enables the action only when there is a project, a file that supports embedded CSS
 * and an editor, and only when the caret is inside an XmlTag of an XmlFile but outside that tag's
 * value range. actionPerformed resolves the tag again from the caret in the host file, and does
 * nothing when either the tag or the manager is missing.
 */
package com.intellij.psi.css.actions;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.CssSupportLoader;
import com.intellij.psi.css.browse.BrowseCssStylesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

public class ShowAppliedStylesAction extends AnAction {

  public void actionPerformed(@NotNull AnActionEvent e) {
    final Project project = e.getRequiredData(CommonDataKeys.PROJECT);
    final PsiFile file = e.getRequiredData(CommonDataKeys.PSI_FILE);
    final Editor editor = e.getRequiredData(CommonDataKeys.EDITOR);

    // Unlike update, this searches only the host file and ignores injected content.
    PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
    final XmlTag tag = PsiTreeUtil.getParentOfType(element, XmlTag.class);
    final BrowseCssStylesManager browseCssStylesManager = BrowseCssStylesManager.getInstance(project);
    if (browseCssStylesManager != null && tag != null) {
      browseCssStylesManager.addStylesTab(tag);
    }
  }

  public void update(@NotNull AnActionEvent e) {
    Project project = e.getData(CommonDataKeys.PROJECT);
    PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
    boolean enabled = (project != null) && (file != null && CssSupportLoader.isInFileThatSupportsEmbeddedCss(file));
    if (enabled) {
      enabled = false;
      Editor editor = e.getData(CommonDataKeys.EDITOR);
      if (editor != null) {
        int offset = editor.getCaretModel().getOffset();
        // Injected-language content is searched first, and the host file is used when nothing is
        // found there.
        PsiElement element = InjectedLanguageManager.getInstance(project).findInjectedElementAt(file, offset);
        if (element == null) element = file.findElementAt(offset);
        final XmlTag tag = PsiTreeUtil.getParentOfType(element, XmlTag.class);
        if (tag != null && tag.getContainingFile() instanceof XmlFile) {
          TextRange textRange = tag.getValue().getTextRange();
          // A caret on the tag name or its attributes enables the action, while a caret between
          // the opening and closing tags falls inside the value range and disables it.
          enabled = !textRange.contains(offset);
        }
      }
    }
    e.getPresentation().setEnabledAndVisible(enabled);
    // The text is set on every update, whether the action ends up enabled or not.
    e.getPresentation().setText(CssBundle.message("show.applied.styles.for.tag.action.name"));
  }
}
