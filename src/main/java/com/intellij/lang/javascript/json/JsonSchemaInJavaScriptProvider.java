package com.intellij.lang.javascript.json;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A JSON schema that describes objects written in JavaScript code, like the configuration object a
 * build tool reads from a JavaScript file: completion and documentation use the schema where the
 * provider is available.
 */
public interface JsonSchemaInJavaScriptProvider {
  /**
   * Implementations are registered under this extension point name.
   */
  ExtensionPointName<JsonSchemaInJavaScriptProvider> EP_NAME = ExtensionPointName.create("JavaScript.JsonSchema.InJavaScriptProvider");

  /**
   * The schema file, or null when it cannot be loaded.
   */
  @Nullable
  VirtualFile getSchemaFile();

  /**
   * Whether the schema describes the code at the element.
   */
  boolean isAvailable(@NotNull PsiElement element);
}
