// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AnAction {
  public static final AnAction[] EMPTY_ARRAY = new AnAction[0];

  private final Presentation myTemplatePresentation = new Presentation();
  private ShortcutSet myShortcutSet = CustomShortcutSet.EMPTY;

  public AnAction() {
  }

  public AnAction(@Nullable Icon icon) {
    this(null, null, icon);
  }

  public AnAction(@Nullable String text) {
    this(text, null, null);
  }

  public AnAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    myTemplatePresentation.setText(text);
    myTemplatePresentation.setDescription(description);
    myTemplatePresentation.setIcon(icon);
  }

  public abstract void actionPerformed(@NotNull AnActionEvent e);

  public void update(@NotNull AnActionEvent e) {
  }

  @NotNull
  public Presentation getTemplatePresentation() {
    return myTemplatePresentation;
  }

  @Nullable
  public String getTemplateText() {
    return myTemplatePresentation.getText();
  }

  @NotNull
  public ShortcutSet getShortcutSet() {
    return myShortcutSet;
  }

  public void setShortcutSet(@NotNull ShortcutSet shortcutSet) {
    myShortcutSet = shortcutSet;
  }

  public void registerCustomShortcutSet(@NotNull ShortcutSet shortcutSet, @Nullable JComponent component) {
    // Only stores the set; the host also binds these shortcuts on the given component so they fire
    // while it has focus.
    myShortcutSet = shortcutSet;
  }

  /**
   * An empty body here; the host removes the bindings made on the component.
   */
  public void unregisterCustomShortcutSet(@Nullable JComponent component) {
  }
}
