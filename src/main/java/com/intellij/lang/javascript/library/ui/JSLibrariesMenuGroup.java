/*
 * Shows the JavaScript libraries menu group only when the current PSI file is HTML or a
 * JavaScript-kind language whose dialect is not ECMA_SCRIPT_L4, and hides it otherwise.
 */
package com.intellij.lang.javascript.library.ui;

import com.intellij.lang.Language;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class JSLibrariesMenuGroup extends DefaultActionGroup implements DumbAware {

  @Override
  public void update(@NotNull final AnActionEvent e) {
    final PsiFile psiFile = e.getData(CommonDataKeys.PSI_FILE);

    boolean isEnabled = false;
    if (psiFile != null) {
      final Language language = psiFile.getLanguage();

      // isKindOf also matches languages derived from JavaScript; among those, only files detected
      // as the ECMA_SCRIPT_L4 dialect stay hidden.
      if (language.isKindOf(JavascriptLanguage.INSTANCE)) {
        isEnabled = DialectDetector.languageDialectOfElement(psiFile) != JavaScriptSupportLoader.ECMA_SCRIPT_L4;
      }
      else if (language.is(HTMLLanguage.INSTANCE)) {
        isEnabled = true;
      }
    }

    // The group is hidden, not just greyed out, when there is no PSI file or the language does not
    // qualify.
    e.getPresentation().setEnabledAndVisible(isEnabled);
  }
}
