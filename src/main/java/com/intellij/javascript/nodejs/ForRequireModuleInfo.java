package com.intellij.javascript.nodejs;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Information about node.js module (file)
 */
public class ForRequireModuleInfo {
  @NotNull
  private final VirtualFile myModuleFile;
  /**
   * <code>null</code> if requested file doesn't correspond to the main project file (package.json: name)
   */
  @Nullable
  private final NodeModuleSearchUtil.ModuleMainFiles myMainFile;
  @NotNull
  private final ModuleType myType;

  /**
   * The main files are null when the requested file does not belong to a package's declared entry
   * points.
   */
  public ForRequireModuleInfo(@NotNull VirtualFile moduleFile,
                              @Nullable NodeModuleSearchUtil.ModuleMainFiles mainFile,
                              @NotNull ModuleType type) {
    myModuleFile = moduleFile;
    myMainFile = mainFile;
    myType = type;
  }

  /**
   * True only when the module file is the package's jsnext main or plain main entry; false when no
   * main files are known.
   */
  public boolean isMainFile() {
    if (myMainFile == null) return false;
    return myModuleFile.equals(myMainFile.getJsNextMain()) || myModuleFile.equals(myMainFile.getMain());
  }

  @NotNull
  public ModuleType getType() {
    return myType;
  }

  /**
   * @return <code>null</code> if requested file doesn't correspond to the main project file (package.json: name)
   */
  @Nullable
  public NodeModuleSearchUtil.ModuleMainFiles getMainFile() {
    return myMainFile;
  }
}
