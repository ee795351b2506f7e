/*
 * Fixes the group type to AND for the any-order group. Children, separator and whitespace handling
 * all live in CssGroupValue.
 */
package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueDescriptorVisitor;
import com.intellij.psi.css.impl.descriptor.CssCommonDescriptorData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A group that takes all of its children, in any order ("a && b").
 */
public class CssGroupAndValue extends CssGroupValue {
  public CssGroupAndValue(@NotNull CssCommonDescriptorData commonDescriptorData,
                         @NotNull CssValueDescriptorData valueDescriptorData,
                         boolean ignoreWhitespaces,
                         @Nullable CssValueDescriptor valuesSeparator) {
    // The Type constant passed here is the only difference from CssGroupAllValue.
    super(commonDescriptorData, valueDescriptorData, ignoreWhitespaces, valuesSeparator, Type.AND);
  }

  @Override
  public void accept(@NotNull CssValueDescriptorVisitor visitor) {
    // Uses the shared visitGroupValue, so visitors that enter groups reach these children too.
    visitor.visitGroupValue(this);
  }
}
