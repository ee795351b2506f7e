package com.intellij.psi.css;

import com.intellij.psi.css.descriptor.CssPseudoSelectorDescriptor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A pseudo-class (":hover") or pseudo-element ("::before") suffix.
 */
public interface CssPseudoSelector extends CssSelectorSuffix {
  /**
   * The arguments of a functional pseudo selector such as ":nth-child(2n)".
   */
  @Nullable
  CssTermList getArguments();

  /**
   * Never null: a selector with no known descriptor yields an empty collection.
   */
  @NotNull
  Collection<? extends CssPseudoSelectorDescriptor> getDescriptors();
}
