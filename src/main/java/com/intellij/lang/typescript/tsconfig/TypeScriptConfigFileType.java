/*
 * Defines the "tsconfig" file type as a JSON-language type with its own name and description. It
 * keeps the "json" extension and the standard JSON icon. A single shared instance is exposed for
 * registration and for type checks.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.icons.AllIcons;
import com.intellij.json.JsonFileType;
import com.intellij.json.JsonLanguage;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptConfigFileType extends JsonFileType {

  /**
   * Code elsewhere checks the type with instanceof, not by this reference.
   */
  public static final TypeScriptConfigFileType INSTANCE = new TypeScriptConfigFileType();

  /**
   * Protected, so only subclasses or this package create instances.
   */
  protected TypeScriptConfigFileType() {
    super(JsonLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public String getName() {
    return "tsconfig";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "TypeScript config";
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "json";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.Json;
  }
}
