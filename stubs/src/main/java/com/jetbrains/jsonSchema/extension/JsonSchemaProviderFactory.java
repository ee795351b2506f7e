// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.jsonSchema.extension;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.net.URL;
import java.util.List;

public interface JsonSchemaProviderFactory {
  @NotNull
  List<JsonSchemaFileProvider> getProviders(@NotNull Project project);

  /**
   * The file of a resource that lies next to the given class.
   */
  @Nullable
  static VirtualFile getResourceFile(@NotNull Class<?> baseClass, @NotNull String resourcePath) {
    URL url = baseClass.getResource(resourcePath);
    return url == null ? null : VfsUtil.findFileByURL(url);
  }
}
