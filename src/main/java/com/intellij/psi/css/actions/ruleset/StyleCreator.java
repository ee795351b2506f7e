package com.intellij.psi.css.actions.ruleset;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssRuleset;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes a ruleset out of declarations somewhere (this file, another stylesheet, a new one), with a
 * selector the user confirms.
 */
public abstract class StyleCreator {
  /**
   * The creator tests choose in place of the popup.
   */
  public static final Key<StyleCreator> EXPLICITLY_CHOSEN_STYLE_CREATOR = Key.create("css.explicitly.chosen.style.creator");

  /**
   * What the creator offers, as shown in the popup.
   */
  @NotNull
  public abstract String getName();

  /**
   * Makes the ruleset "selector { declarations }" in the target; null when there is no target.
   */
  @Nullable
  protected abstract CssRuleset createRuleset(@NotNull Project project, @NotNull String selector, @NotNull CssDeclaration[] declarations);

  /**
   * Asks the user for what else the creator needs. Called before the write action, as no dialog
   * may be open while the ruleset is written.
   */
  protected void askBeforeCreating(@NotNull Project project) {
  }

  /**
   * Asks for the selector (the default first, the candidates as a hint), creates the ruleset and
   * tells the callback. In unit tests the default selector is taken as it is.
   */
  public void createStyleDeclarationInteractively(@NotNull Editor editor,
                                                  @NotNull String defaultSelector,
                                                  @NotNull List<String> selectorCandidates,
                                                  @NotNull CreateStyleCallback callback,
                                                  @NotNull CssDeclaration... declarations) {
    Project project = editor.getProject();
    if (project == null) return;
    String selector = defaultSelector;
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      selector = Messages.showInputDialog(project, "Selector (" + StringUtil.join(selectorCandidates, ", ") + "):", getName(),
                                          null, defaultSelector, null);
      if (StringUtil.isEmptyOrSpaces(selector)) return;
    }
    String chosen = selector.trim();
    askBeforeCreating(project);
    CssRuleset[] created = new CssRuleset[1];
    ApplicationManager.getApplication().runWriteAction(() -> {
      created[0] = createRuleset(project, chosen, declarations);
    });
    callback.after(chosen, created[0]);
  }

  /**
   * The text of the declarations as a block body, one per line.
   */
  @NotNull
  protected static String declarationsText(@NotNull CssDeclaration[] declarations) {
    StringBuilder builder = new StringBuilder();
    for (CssDeclaration declaration : declarations) {
      builder.append('\n').append(StringUtil.trimEnd(declaration.getText().trim(), ";")).append(';');
    }
    return builder.append('\n').toString();
  }

  @Override
  public String toString() {
    return getName();
  }
}
