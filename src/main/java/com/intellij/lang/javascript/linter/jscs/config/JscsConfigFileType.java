package com.intellij.lang.javascript.linter.jscs.config;

import com.intellij.icons.AllIcons;
import com.intellij.json.JsonFileType;
import com.intellij.json.JsonLanguage;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The configuration files of JSCS (.jscsrc, *.jscs.json): JSON with comments, apart from plain JSON so that
 * the JSCS schema applies to them.
 */
public class JscsConfigFileType extends JsonFileType {
  /**
   * The only instance, because the constructor is private.
   */
  public static final JscsConfigFileType INSTANCE = new JscsConfigFileType();

  private JscsConfigFileType() {
    // Parsed by the JSON language. Only the name, description, extension and icon set this type
    // apart from plain JSON.
    super(JsonLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public String getName() {
    return "JSCS config";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "JSCS configuration";
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "jscsrc";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.Json;
  }
}
