/*
 * Fixes the group type to ALL for the ordered group. Children, separator and whitespace handling
 * all live in CssGroupValue.
 */
package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueDescriptorVisitor;
import com.intellij.psi.css.impl.descriptor.CssCommonDescriptorData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A group that takes all of its children, in the order given ("a b").
 */
public class CssGroupAllValue extends CssGroupValue {
  public CssGroupAllValue(@NotNull CssCommonDescriptorData commonDescriptorData,
                         @NotNull CssValueDescriptorData valueDescriptorData,
                         boolean ignoreWhitespaces,
                         @Nullable CssValueDescriptor valuesSeparator) {
    // The Type constant passed here is the only difference from CssGroupAndValue.
    super(commonDescriptorData, valueDescriptorData, ignoreWhitespaces, valuesSeparator, Type.ALL);
  }

  @Override
  public void accept(@NotNull CssValueDescriptorVisitor visitor) {
    // Uses the same visitGroupValue as other groups, which is how getKeywords in the property
    // descriptor descends into it.
    visitor.visitGroupValue(this);
  }
}
