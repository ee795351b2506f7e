/*
 * Holds TypeScript-specific code style values as custom settings stored under the name
 * TypeScriptCodeStyleSettings, and getTypeScriptSettings looks them up for a given element's file.
 * The explicit JS extension option is mapped so that GLOBAL reads as false and setting false
 * stores GLOBAL.
 */
package com.intellij.lang.typescript.formatter;

import com.intellij.application.options.CodeStyle;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import org.jetbrains.annotations.NotNull;

public class TypeScriptCodeStyleSettings extends JSCodeStyleSettings {
  @SuppressWarnings("WeakerAccess")
  public boolean JSDOC_INCLUDE_TYPES = false;

  @NotNull
  @Override
  protected Language getLanguage() {
    return JavaScriptSupportLoader.TYPESCRIPT;
  }

  protected TypeScriptCodeStyleSettings(CodeStyleSettings container) {
    super("TypeScriptCodeStyleSettings", container);
  }

  public static TypeScriptCodeStyleSettings getTypeScriptSettings(@NotNull PsiElement context) {
    // Reads the settings that apply to the element's containing file.
    return CodeStyle.getSettings(context.getContainingFile()).getCustomSettings(TypeScriptCodeStyleSettings.class);
  }

  @Override
  public boolean isUseExplicitJSExtension() {
    // GLOBAL counts as false here instead of deferring to an application-level value.
    return USE_EXPLICIT_JS_EXTENSION == BooleanWithGlobalOption.GLOBAL
           ? false
           : USE_EXPLICIT_JS_EXTENSION.toBoolean();
  }

  @Override
  public void setUseExplicitJSExtension(boolean value) {
    // Only true is stored as an explicit value, via convertToBooleanWithGlobalOption; false
    // becomes GLOBAL, which isUseExplicitJSExtension reads back as false.
    USE_EXPLICIT_JS_EXTENSION = value ? convertToBooleanWithGlobalOption(value) : BooleanWithGlobalOption.GLOBAL;
  }
}
