// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.jsonSchema.extension;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JsonSchemaFileProvider {
  boolean isAvailable(@NotNull VirtualFile file);

  @NotNull
  String getName();

  @Nullable
  VirtualFile getSchemaFile();

  @NotNull
  SchemaType getSchemaType();

  @NotNull
  default String getPresentableName() {
    return getName();
  }

  default boolean isUserVisible() {
    return false;
  }

  @Nullable
  default String getRemoteSource() {
    return null;
  }
}
