/*
 * Declares the TypeScript file type, bound to the JavaScriptSupportLoader.TYPESCRIPT language,
 * with the name TypeScript, the default extension ts and a description taken from JSBundle.
 */
package com.intellij.lang.javascript;

import com.intellij.openapi.fileTypes.LanguageFileType;

import icons.JavaScriptPsiIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptFileType extends LanguageFileType {
  /**
   * This is the only instance because the constructor is private; the create-file action reads its
   * icon from here.
   */
  public static final LanguageFileType INSTANCE = new TypeScriptFileType();

  private TypeScriptFileType() {
    super(JavaScriptSupportLoader.TYPESCRIPT);
  }

  @Override
  @NotNull
  public String getName() {
    return "TypeScript";
  }

  @NotNull
  @Override
  public String getDescription() {
    return JSBundle.message("typescript.filetype.description");
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "ts";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return JavaScriptPsiIcons.FileTypes.TypeScriptFile;
  }
}
