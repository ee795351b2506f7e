package com.intellij.psi.css;

import com.intellij.psi.css.descriptor.CssElementDescriptor;
import com.intellij.psi.css.descriptor.CssMediaGroup;

import org.jetbrains.annotations.NotNull;

/**
 * A descriptor of an element that is meaningful only for some media groups.
 */
public interface CssMediaGroupAwareDescriptor extends CssElementDescriptor {
  /**
   * The media groups the element is meaningful for; never null.
   */
  @NotNull
  CssMediaGroup[] getMediaGroups();
}
