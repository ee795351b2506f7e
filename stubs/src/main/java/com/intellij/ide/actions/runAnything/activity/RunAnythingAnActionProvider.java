// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.actions.runAnything.activity;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RunAnythingAnActionProvider<V extends AnAction> {
  @NotNull
  public abstract Collection<V> getValues(@NotNull DataContext dataContext, @NotNull String pattern);

  @Nullable
  public V findMatchingValue(@NotNull DataContext dataContext, @NotNull String pattern) {
    for (V value : getValues(dataContext, pattern)) {
      if (getCommand(value).equals(pattern)) {
        return value;
      }
    }
    return null;
  }

  @NotNull
  public abstract String getCommand(@NotNull V value);

  @Nullable
  public Icon getIcon(@NotNull V value) {
    return value.getTemplatePresentation().getIcon();
  }

  @Nullable
  public String getCompletionGroupTitle() {
    return null;
  }

  @Nullable
  public String getHelpGroupTitle() {
    return null;
  }

  @Nullable
  public String getHelpCommand() {
    return null;
  }

  @Nullable
  public String getHelpCommandPlaceholder() {
    return getHelpCommand();
  }

  @Nullable
  public Icon getHelpIcon() {
    return null;
  }
}
