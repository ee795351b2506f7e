// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

import java.util.Collections;
import java.util.List;

public abstract class ModuleRootManager implements ModuleRootModel {
  @NotNull
  public static ModuleRootManager getInstance(@NotNull Module module) {
    // Each call builds a new manager that reports no content, source or exclude roots and depends
    // on no module, unlike the IDE, which answers from the module's real setup.
    return new ModuleRootManager() {
      @NotNull
      @Override
      public Module getModule() {
        return module;
      }
    };
  }

  @Override
  public ContentEntry @NotNull [] getContentEntries() {
    return new ContentEntry[0];
  }

  @Override
  public VirtualFile @NotNull [] getContentRoots() {
    return VirtualFile.EMPTY_ARRAY;
  }

  @Override
  public VirtualFile @NotNull [] getExcludeRoots() {
    return VirtualFile.EMPTY_ARRAY;
  }

  public VirtualFile @NotNull [] getSourceRoots() {
    return VirtualFile.EMPTY_ARRAY;
  }

  @NotNull
  public List<VirtualFile> getSourceRoots(@NotNull JpsModuleSourceRootType<?> rootType) {
    return Collections.emptyList();
  }

  public boolean isDependsOn(@NotNull Module module) {
    return false;
  }

  @NotNull
  public ModifiableRootModel getModifiableModel() {
    Module module = getModule();
    return new ModifiableRootModel() {
      @NotNull
      @Override
      public Module getModule() {
        return module;
      }

      @Override
      public ContentEntry @NotNull [] getContentEntries() {
        return new ContentEntry[0];
      }

      @Override
      public VirtualFile @NotNull [] getContentRoots() {
        return VirtualFile.EMPTY_ARRAY;
      }

      @Override
      public VirtualFile @NotNull [] getExcludeRoots() {
        return VirtualFile.EMPTY_ARRAY;
      }

      // Nothing is applied here, whereas the IDE writes the model's changes to the module.
      @Override
      public void commit() {
      }
    };
  }
}
