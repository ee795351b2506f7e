package com.intellij.psi.css;

import com.intellij.psi.css.descriptor.CssElementDescriptor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * An element described by the CSS scheme: a property declaration, a function, a media feature.
 */
public interface CssDescriptorOwner extends CssElement {
  /**
   * Every scheme descriptor that matches the element; never null, empty when none does.
   */
  @NotNull
  Collection<? extends CssElementDescriptor> getDescriptors();
}
