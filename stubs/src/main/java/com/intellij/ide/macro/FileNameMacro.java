// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.macro;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileNameMacro extends Macro {
  @NotNull
  @Override
  public String getName() {
    return "FileName";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "File name";
  }

  @Nullable
  @Override
  public String expand(@NotNull DataContext dataContext) {
    VirtualFile file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext);
    return file == null ? null : file.getName();
  }
}
