package com.intellij.lang.javascript.flow.flowconfig;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p> Service to manage {@link FlowJSConfig}
 */
public interface FlowJSConfigService {

  /**
   * Returns the per-project instance registered for this interface.
   */
  @NotNull
  static FlowJSConfigService getService(@NotNull Project project) {
    return ServiceManager.getService(project, FlowJSConfigService.class);
  }

  /**
   * Returns every config that applies to the file; the result can be empty but never null.
   */
  @NotNull
  Collection<FlowJSConfig> getConfigOfFile(@NotNull final VirtualFile file);

  /**
   * @param file - virtual file
   * @return  {@link FlowJSConfig} corresponding to virtual file or null.
   * The closest config to the file in directories hierarchy will be returned.
   */
  @Nullable
  FlowJSConfig getNearestConfig(@NotNull VirtualFile file);

  /**
   * Returns the closest config to the file in directories hierarchy.
   *
   * @param file - virtual file
   * @param projectConfig - true if we want .flowconfig config
   * @return  {@link FlowJSConfig} for the file.
   */
  @Nullable
  FlowJSConfig getNearestConfig(@NotNull VirtualFile file, boolean projectConfig);

}
