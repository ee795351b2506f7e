package com.intellij.psi.css;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.descriptor.CssMediaType;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * An @import rule.
 */
public interface CssImport extends CssOneLineStatement {
  /**
   * Shared empty array for returns with no imports.
   */
  CssImport[] EMPTY_ARRAY = new CssImport[0];

  /**
   * The imported addresses as written, unquoted.
   */
  @NotNull
  String[] getUriStrings();

  /**
   * The string or url() value elements that hold the addresses.
   */
  @NotNull
  PsiElement[] getUriElements();

  /**
   * Whether the import applies to screen (the default without a medium list).
   */
  boolean isScreen();

  /**
   * Never null; isScreen covers the default when no medium list is written.
   */
  @NotNull
  Set<CssMediaType> getMediaTypes();

  /**
   * The imported files.
   */
  @NotNull
  PsiFile[] resolve();
}
