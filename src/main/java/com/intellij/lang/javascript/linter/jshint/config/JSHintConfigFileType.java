package com.intellij.lang.javascript.linter.jshint.config;

import com.intellij.icons.AllIcons;
import com.intellij.json.JsonFileType;
import com.intellij.json.JsonLanguage;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The configuration files of JSHint (.jshintrc, jshint.json): JSON with comments, apart from plain JSON so
 * that the JSHint options are completed in them.
 */
public class JSHintConfigFileType extends JsonFileType {
  /**
   * The only instance, because the constructor is private.
   */
  public static final JSHintConfigFileType INSTANCE = new JSHintConfigFileType();

  private JSHintConfigFileType() {
    // Parsed by the JSON language. Only the name, description, extension and icon set this type
    // apart from plain JSON.
    super(JsonLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public String getName() {
    // The file type name serves as its identifier, so it must stay distinct from the other
    // registered file types.
    return "JSHint";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "JSHint configuration";
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "jshintrc";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.Json;
  }
}
