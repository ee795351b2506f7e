/*
 * Describes the JSX file type as one shared instance bound to the JSX Harmony dialect, supplying
 * its name, localized description, default extension "jsx" and icon.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.types.JavaScriptDialectFileType;
import com.intellij.openapi.fileTypes.LanguageFileType;

import icons.JavaScriptPsiIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class JSXHarmonyFileType extends LanguageFileType implements JavaScriptDialectFileType {
  public static final JSXHarmonyFileType INSTANCE = new JSXHarmonyFileType();

  public static final String DEFAULT_EXTENSION = "jsx";

  /**
   * Private so that INSTANCE stays the only instance; the dialect handed to the superclass is the
   * same one getDefaultLanguage returns.
   */
  private JSXHarmonyFileType() {
    super(JavaScriptSupportLoader.JSX_HARMONY);
  }

  @NotNull
  @Override
  public String getName() {
    return "JSX Harmony";
  }

  @NotNull
  @Override
  public String getDescription() {
    return JSBundle.message("jsx.filetype.description");
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return DEFAULT_EXTENSION;
  }

  @Override
  public Icon getIcon() {
    return JavaScriptPsiIcons.FileTypes.Jsx;
  }

  @NotNull
  @Override
  public JSLanguageDialect getDefaultLanguage() {
    return JavaScriptSupportLoader.JSX_HARMONY;
  }
}
