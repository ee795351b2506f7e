/*
 * Gives each project access to the global root folders for node_modules and a way to drop their
 * cache. getInstance() looks up the registered service and, when none is registered, returns an
 * implementation with no folders whose cache drop does nothing. Callers therefore never receive
 * null.
 */
package com.intellij.javascript.nodejs.reference;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class NodePathManager {

  /**
   * Returns a list of global root folders for node_modules.
   */
  @NotNull
  public abstract List<VirtualFile> getNodePaths();

  public abstract void dropCache();

  @NotNull
  public static NodePathManager getInstance(@NotNull Project project) {
    NodePathManager nodePathManager = ServiceManager.getService(project, NodePathManager.class);
    if (nodePathManager == null) {
      // no registered service: fall back to an empty implementation
      nodePathManager = new NodePathManager() {
        @NotNull
        @Override
        public List<VirtualFile> getNodePaths() {
          return Collections.emptyList();
        }

        @Override
        public void dropCache() {
        }
      };
    }
    return nodePathManager;
  }

}
