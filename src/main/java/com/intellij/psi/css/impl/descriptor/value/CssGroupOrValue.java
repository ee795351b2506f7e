/*
 * Marks a group as OR for CssGroupValue. The mapper then lets one child match, trying children in
 * order, so when several children reach the same end the first child's match is kept.
 */
package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueDescriptorVisitor;
import com.intellij.psi.css.impl.descriptor.CssCommonDescriptorData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A group that takes exactly one of its children ("a | b").
 */
public class CssGroupOrValue extends CssGroupValue {
  public CssGroupOrValue(@NotNull CssCommonDescriptorData commonDescriptorData,
                         @NotNull CssValueDescriptorData valueDescriptorData,
                         boolean ignoreWhitespaces,
                         @Nullable CssValueDescriptor valuesSeparator) {
    super(commonDescriptorData, valueDescriptorData, ignoreWhitespaces, valuesSeparator, Type.OR);
  }

  @Override
  public void accept(@NotNull CssValueDescriptorVisitor visitor) {
    // Visits like every group, so a visitor tells OR from the other groups by its type.
    visitor.visitGroupValue(this);
  }
}
