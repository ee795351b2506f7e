/*
 * Describes an angle slot in a value grammar. It adds no data to CssValueDescriptorBase and
 * differs from other value kinds only in sending visitors to visitAngleValue.
 */
package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.psi.css.descriptor.value.CssValueDescriptorVisitor;
import com.intellij.psi.css.impl.descriptor.CssCommonDescriptorData;

import org.jetbrains.annotations.NotNull;

/**
 * "&lt;angle&gt;": a number with an angle unit, or zero.
 */
public class CssAngleValue extends CssValueDescriptorBase {
  public CssAngleValue(@NotNull CssCommonDescriptorData commonDescriptorData, @NotNull CssValueDescriptorData valueDescriptorData) {
    super(commonDescriptorData, valueDescriptorData);
  }

  @Override
  public void accept(@NotNull CssValueDescriptorVisitor visitor) {
    visitor.visitAngleValue(this);
  }
}
