// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public class JsonFileType extends LanguageFileType {
  public static final JsonFileType INSTANCE = new JsonFileType();
  public static final String DEFAULT_EXTENSION = "json";

  protected JsonFileType(@NotNull Language language) {
    super(language);
  }

  public JsonFileType() {
    super(JsonLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public String getName() {
    return "JSON";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "JSON";
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return DEFAULT_EXTENSION;
  }

  /**
   * Null here, whereas the IDE's JSON file type shows its JSON file icon.
   */
  @Nullable
  @Override
  public Icon getIcon() {
    return null;
  }
}
