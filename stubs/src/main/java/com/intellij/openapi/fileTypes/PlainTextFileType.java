// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

/**
 * The file type of plain text files.
 */
public final class PlainTextFileType extends LanguageFileType {
  public static final PlainTextFileType INSTANCE = new PlainTextFileType();

  private PlainTextFileType() {
    super(PlainTextLanguage.INSTANCE);
  }

  @Override
  @NotNull
  public String getName() {
    return "PLAIN_TEXT";
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Text";
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    return "txt";
  }

  /**
   * No icon here, unlike the IDE.
   */
  @Override
  public Icon getIcon() {
    return null;
  }
}
