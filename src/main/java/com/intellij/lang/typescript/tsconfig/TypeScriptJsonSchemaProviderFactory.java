/*
 * Registers one JSON schema, loaded from the bundled tsconfig schema resource under /jsonSchemas/
 * relative to JavaScriptJsonSchemaProviderFactory, and applies it only to files whose type is the
 * TypeScript config file type.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.EmbeddedJsonSchemaFileProvider;
import com.intellij.lang.javascript.JavaScriptJsonSchemaProviderFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider;
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TypeScriptJsonSchemaProviderFactory implements JsonSchemaProviderFactory {

  @SuppressWarnings("SpellCheckingInspection")
  private static final String TSCONFIG_SCHEMA_JSON = "tsconfig-schema.json";

  @Override
  public @NotNull List<JsonSchemaFileProvider> getProviders(@NotNull Project project) {
    // A new provider is created on each call. isAvailable is overridden so that only files of
    // TypeScriptConfigFileType, and no other JSON files, receive this schema.
    return Collections.singletonList(
      new EmbeddedJsonSchemaFileProvider(TSCONFIG_SCHEMA_JSON, "TSConfig", "http://json.schemastore.org/tsconfig",
                                         JavaScriptJsonSchemaProviderFactory.class, "/jsonSchemas/") {
        @Override
        public boolean isAvailable(@NotNull VirtualFile file) {
          return file.getFileType() instanceof TypeScriptConfigFileType;
        }
      });
  }
}
