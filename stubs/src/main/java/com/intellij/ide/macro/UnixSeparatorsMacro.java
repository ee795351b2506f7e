// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.macro;

import com.intellij.openapi.actionSystem.DataContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnixSeparatorsMacro extends Macro {
  @NotNull
  @Override
  public String getName() {
    return "UnixSeparators";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "Converts the separators of the given macro value to forward slashes";
  }

  @Nullable
  @Override
  public String expand(@NotNull DataContext dataContext) {
    // Only meaningful with a macro argument, which is not given here.
    return null;
  }
}
