package com.intellij.css.util;

import com.intellij.psi.css.descriptor.CssMediaGroup;

/**
 * Constants shared by the CSS support.
 */
public final class CssConstants {
  /**
   * The media groups of an element the scheme says nothing about: all media.
   */
  public static final CssMediaGroup[] DEFAULT_MEDIA_GROUPS = {CssMediaGroup.ALL};

  /**
   * Only constants; never created.
   */
  private CssConstants() {
  }
}
