// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.jsonSchema.remote;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface JsonSchemaCatalogExclusion {
  boolean isExcluded(@NotNull VirtualFile file);
}
