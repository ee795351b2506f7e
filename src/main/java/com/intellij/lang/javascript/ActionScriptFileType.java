/*
 * ActionScript file type with the name "ActionScript", default extension "as" and a localized
 * description. It is bound to the ECMAScript 4 language from JavaScriptSupportLoader, and one
 * shared instance is used.
 */
package com.intellij.lang.javascript;

import com.intellij.openapi.fileTypes.LanguageFileType;

import icons.JavaScriptPsiIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ".as" file type of ActionScript sources, parsed as ECMAScript 4.
 */
public class ActionScriptFileType extends LanguageFileType {
  /**
   * The constructor is private, so INSTANCE is the only instance.
   */
  public static final ActionScriptFileType INSTANCE = new ActionScriptFileType();

  private ActionScriptFileType() {
    super(JavaScriptSupportLoader.ECMA_SCRIPT_L4);
  }

  @Override
  @NotNull
  public String getName() {
    return "ActionScript";
  }

  @Override
  @NotNull
  public String getDescription() {
    // The text comes from the bundle key, so it follows the IDE's locale.
    return JSBundle.message("actionscript.filetype.description");
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    return "as";
  }

  @Override
  @Nullable
  public Icon getIcon() {
    return JavaScriptPsiIcons.FileTypes.ActionScriptFile;
  }
}
