/*
 * Grammar node for a length: the validator accepts LENGTH and NEGATIVE_LENGTH terms and a
 * unit-less zero number such as "0", and accept dispatches to visitLengthValue.
 */
package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.psi.css.descriptor.value.CssValueDescriptorVisitor;
import com.intellij.psi.css.impl.descriptor.CssCommonDescriptorData;

import org.jetbrains.annotations.NotNull;

/**
 * "&lt;length&gt;": a number with a length unit, or zero.
 */
public class CssLengthValue extends CssValueDescriptorBase {
  public CssLengthValue(@NotNull CssCommonDescriptorData commonDescriptorData, @NotNull CssValueDescriptorData valueDescriptorData) {
    super(commonDescriptorData, valueDescriptorData);
  }

  @Override
  public void accept(@NotNull CssValueDescriptorVisitor visitor) {
    visitor.visitLengthValue(this);
  }
}
