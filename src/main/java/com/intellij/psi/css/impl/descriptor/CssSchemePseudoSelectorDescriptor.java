/*
 * Gives the scheme's pseudo-classes and pseudo-elements the common descriptor behaviour through
 * two nested subclasses. They differ only in the kind name they report and the interface they
 * implement. Because equality checks the concrete class, a pseudo-class and a pseudo-element with
 * the same data are not equal.
 */
package com.intellij.psi.css.impl.descriptor;

import com.intellij.psi.css.descriptor.CssPseudoClassDescriptor;
import com.intellij.psi.css.descriptor.CssPseudoElementDescriptor;
import com.intellij.psi.css.descriptor.CssPseudoSelectorDescriptor;

import org.jetbrains.annotations.NotNull;

/**
 * A pseudo-class or pseudo-element of the CSS scheme.
 */
public abstract class CssSchemePseudoSelectorDescriptor extends CssElementDescriptorBase implements CssPseudoSelectorDescriptor {
  protected CssSchemePseudoSelectorDescriptor(@NotNull CssCommonDescriptorData commonDescriptorData) {
    super(commonDescriptorData);
  }

  /**
   * Reports its kind as pseudo-class and marks itself through CssPseudoClassDescriptor.
   */
  public static class PseudoClass extends CssSchemePseudoSelectorDescriptor implements CssPseudoClassDescriptor {
    public PseudoClass(@NotNull CssCommonDescriptorData commonDescriptorData) {
      super(commonDescriptorData);
    }

    @NotNull
    @Override
    public String getElementTypeName() {
      return "pseudo-class";
    }
  }

  /**
   * Reports its kind as pseudo-element and marks itself through CssPseudoElementDescriptor.
   */
  public static class PseudoElement extends CssSchemePseudoSelectorDescriptor implements CssPseudoElementDescriptor {
    public PseudoElement(@NotNull CssCommonDescriptorData commonDescriptorData) {
      super(commonDescriptorData);
    }

    @NotNull
    @Override
    public String getElementTypeName() {
      return "pseudo-element";
    }
  }
}
