/*
 * Turns each registered JavaScript schema provider that has a schema file into an embedded schema
 * file provider for the JSON schema machinery.
 */
package com.intellij.lang.javascript.json;

import com.intellij.lang.javascript.EmbeddedJsonSchemaFileProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider;
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see EmbeddedJsonSchemaFileProvider
 */
public class JsonInJavaScriptSchemaFactory implements JsonSchemaProviderFactory {
  @NotNull
  @Override
  public List<JsonSchemaFileProvider> getProviders(@NotNull Project project) {
    // mapNotNull drops providers whose schema file is null, so the list holds no null entries and
    // may be empty.
    return ContainerUtil.mapNotNull(JsonSchemaInJavaScriptProvider.EP_NAME.getExtensionList(), JsonInJavaScriptSchemaFactory::getFileProviderOrNull);
  }

  @Nullable
  private static JsonSchemaFileProvider getFileProviderOrNull(JsonSchemaInJavaScriptProvider it) {
    VirtualFile schemaFile = it.getSchemaFile();
    return schemaFile == null ? null : new EmbeddedJsonSchemaFileProvider(schemaFile);
  }
}
