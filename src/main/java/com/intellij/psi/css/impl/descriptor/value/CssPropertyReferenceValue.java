/*
 * Grammar node that stands for another property's value. The mapper looks up its id through
 * CssElementDescriptorFactory2 and matches the grammar it finds, taking at least one element; when
 * nothing is found, it fits only a VAR term.
 */
package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.psi.css.descriptor.value.CssValueDescriptorVisitor;
import com.intellij.psi.css.impl.descriptor.CssCommonDescriptorData;

import org.jetbrains.annotations.NotNull;

/**
 * "&lt;'property'&gt;": whatever value the named property takes. The id is the property name.
 */
public class CssPropertyReferenceValue extends CssValueDescriptorBase {
  public CssPropertyReferenceValue(@NotNull CssCommonDescriptorData commonDescriptorData,
                                   @NotNull CssValueDescriptorData valueDescriptorData) {
    super(commonDescriptorData, valueDescriptorData);
  }

  @Override
  public void accept(@NotNull CssValueDescriptorVisitor visitor) {
    visitor.visitPropertyReferenceValue(this);
  }
}
