// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.jsonSchema.ide;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.jsonSchema.impl.JsonSchemaObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * No schemas are read in the stand-in: no file is covered.
 */
public interface JsonSchemaService {
  final class Impl {
    private Impl() {
    }

    @NotNull
    public static JsonSchemaService get(@NotNull Project project) {
      // A new object on each call, where the host gives back the project's one service.
      return new JsonSchemaService() {
      };
    }
  }

  default boolean isApplicableToFile(@Nullable VirtualFile file) {
    return false;
  }

  @Nullable
  default JsonSchemaObject getSchemaObjectForSchemaFile(@NotNull VirtualFile schemaFile) {
    return null;
  }
}
