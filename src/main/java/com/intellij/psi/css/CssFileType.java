/*
 * Declares the CSS file type, tied to the CSS language, named "CSS", with extension css, a
 * localized description and a blank 16-pixel icon. The private constructor keeps INSTANCE the only
 * object.
 */
package com.intellij.psi.css;

import com.intellij.lang.css.CSSLanguage;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ".css" file type.
 */
public class CssFileType extends LanguageFileType {
  public static final CssFileType INSTANCE = new CssFileType();
  @NonNls public static final String DEFAULT_EXTENSION = "css";

  private CssFileType() {
    super(CSSLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public String getName() {
    return "CSS";
  }

  @NotNull
  @Override
  public String getDescription() {
    // The text comes from the css.filetype.description key of the CSS message bundle.
    return CssBundle.message("css.filetype.description");
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return DEFAULT_EXTENSION;
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return EmptyIcon.ICON_16;
  }
}
