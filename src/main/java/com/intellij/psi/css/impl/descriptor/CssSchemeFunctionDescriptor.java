/*
 * Describes a scheme function. The common data and the argument grammar go to
 * CssValueOwnerDescriptorImpl, while this class keeps the term type a call produces and reports
 * its kind as function.
 */
package com.intellij.psi.css.impl.descriptor;

import com.intellij.psi.css.CssTermType;
import com.intellij.psi.css.descriptor.CssFunctionDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;

import org.jetbrains.annotations.NotNull;

/**
 * A function of the CSS scheme: its argument grammar and the type of value a call gives.
 */
public class CssSchemeFunctionDescriptor extends CssValueOwnerDescriptorImpl implements CssFunctionDescriptor {
  /**
   * The type of value a call yields, fixed at construction.
   */
  @NotNull private final CssTermType myType;

  public CssSchemeFunctionDescriptor(@NotNull CssCommonDescriptorData commonDescriptorData,
                                     @NotNull CssValueDescriptor valueDescriptor,
                                     @NotNull CssTermType type) {
    super(commonDescriptorData, valueDescriptor);
    myType = type;
  }

  @NotNull
  @Override
  public CssTermType getType() {
    return myType;
  }

  @NotNull
  @Override
  public String getElementTypeName() {
    return "function";
  }
}
