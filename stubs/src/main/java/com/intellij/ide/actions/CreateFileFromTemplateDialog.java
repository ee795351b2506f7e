// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.actions;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateFileFromTemplateDialog {
  public interface Builder {
    @NotNull
    Builder setTitle(@NotNull String title);

    @NotNull
    Builder addKind(@NotNull String kind, @Nullable Icon icon, @NotNull String templateName);
  }
}
