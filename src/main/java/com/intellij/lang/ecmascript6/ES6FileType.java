/*
 * Defines the single file type for the ES6 dialect, bound to the
 * JavaScriptSupportLoader.ECMA_SCRIPT_6 language, with a fixed name, a bundle-backed description,
 * the es6 default extension and the general JavaScript icon.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.types.JavaScriptDialectFileType;
import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class ES6FileType extends LanguageFileType implements JavaScriptDialectFileType {
  public static final ES6FileType INSTANCE = new ES6FileType();
  public static final String DEFAULT_EXTENSION = "es6";

  /**
   * The private constructor leaves INSTANCE as the only object, so this file type can be compared
   * by identity.
   */
  private ES6FileType() {
    super(JavaScriptSupportLoader.ECMA_SCRIPT_6);
  }

  @Override
  public @NotNull String getName() {
    // The name is a fixed, unlocalized string, unlike the description, which is read from
    // JSBundle.
    return "ECMAScript 6";
  }

  @Override
  public @NotNull String getDescription() {
    return JSBundle.message("ecmascript6.filetype.description");
  }

  @Override
  public @NotNull String getDefaultExtension() {
    // This returns a literal rather than DEFAULT_EXTENSION, so the two must be kept equal by hand.
    return "es6";
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.JavaScript;
  }

  @Override
  public @NotNull JSLanguageDialect getDefaultLanguage() {
    return JavaScriptSupportLoader.ECMA_SCRIPT_6;
  }
}
