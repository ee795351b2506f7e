package com.intellij.psi.css.descriptor.value;

import com.intellij.psi.css.impl.descriptor.CssCommonDescriptorData;
import com.intellij.psi.css.impl.descriptor.value.CssValueDescriptorBase;
import com.intellij.psi.css.impl.descriptor.value.CssValueDescriptorData;

import org.jetbrains.annotations.NotNull;

/**
 * A node that takes any term; used where the scheme knows nothing about a value (such as a custom
 * property's, or what var() stands for).
 */
public class CssAnyValue extends CssValueDescriptorBase {
  public CssAnyValue(@NotNull CssCommonDescriptorData commonDescriptorData, @NotNull CssValueDescriptorData valueDescriptorData) {
    super(commonDescriptorData, valueDescriptorData);
  }

  @Override
  public void accept(@NotNull CssValueDescriptorVisitor visitor) {
    // Visitors reach this node through visitAnyValue, so they can treat it apart from nodes with a
    // real grammar.
    visitor.visitAnyValue(this);
  }
}
