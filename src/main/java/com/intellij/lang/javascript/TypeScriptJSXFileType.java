/*
 * Declares the TypeScript JSX file type, bound to JavaScriptSupportLoader.TYPESCRIPT_JSX, with the
 * name TypeScript JSX and the default extension tsx.
 */
package com.intellij.lang.javascript;

import com.intellij.openapi.fileTypes.LanguageFileType;

import icons.JavaScriptPsiIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptJSXFileType extends LanguageFileType {
  /**
   * This is the only instance because the constructor is private; CreateTypeScriptFileAction takes
   * the icon for its JSX kind from it.
   */
  public static final LanguageFileType INSTANCE = new TypeScriptJSXFileType();

  private TypeScriptJSXFileType() {
    super(JavaScriptSupportLoader.TYPESCRIPT_JSX);
  }

  @Override
  @NotNull
  public String getName() {
    return "TypeScript JSX";
  }

  @NotNull
  @Override
  public String getDescription() {
    return JSBundle.message("typescript.jsx.filetype.description");
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "tsx";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return JavaScriptPsiIcons.FileTypes.TSX;
  }
}
