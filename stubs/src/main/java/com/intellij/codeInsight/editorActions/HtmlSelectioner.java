// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions;

import com.intellij.codeInsight.editorActions.wordSelection.AbstractWordSelectioner;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Selects in HTML, word by word inside the value of the class attribute.
 */
public class HtmlSelectioner extends AbstractWordSelectioner {
  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    // Selects nothing in this stub, unlike IntelliJ, which selects within HTML.
    return false;
  }

  /**
   * The attribute whose value holds class names.
   */
  @NotNull
  protected String getClassAttributeName() {
    return "class";
  }
}
