/*
 * Registers the ".js" file type as one shared instance, tied to the base JavaScript language, and
 * gives the platform its name, localized description, default extension and icon.
 */
package com.intellij.lang.javascript;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ".js" file type; which dialect a file is parsed in follows the configured language level.
 */
public class JavaScriptFileType extends LanguageFileType {
  public static final JavaScriptFileType INSTANCE = new JavaScriptFileType();

  /**
   * The constructor is private, so INSTANCE is the only object outside code can reach.
   */
  private JavaScriptFileType() {
    super(JavascriptLanguage.INSTANCE);
  }

  @Override
  @NotNull
  public String getName() {
    return "JavaScript";
  }

  @Override
  @NotNull
  public String getDescription() {
    return JSBundle.message("javascript.filetype.description");
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    return "js";
  }

  @Override
  @Nullable
  public Icon getIcon() {
    return AllIcons.FileTypes.JavaScript;
  }
}
