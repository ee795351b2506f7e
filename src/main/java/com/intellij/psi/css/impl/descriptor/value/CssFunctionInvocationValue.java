/*
 * Describes a function-call slot in a value grammar. It holds the called function's name beside
 * the base data and sends visitors to visitFunctionValue.
 */
package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.psi.css.descriptor.value.CssValueDescriptorVisitor;
import com.intellij.psi.css.impl.descriptor.CssCommonDescriptorData;

import org.jetbrains.annotations.NotNull;

/**
 * A call of a function of the scheme: "rgb()", "url()". Its arguments follow the function's own
 * grammar.
 */
public class CssFunctionInvocationValue extends CssValueDescriptorBase {
  /**
   * The called function's name as given at construction; the argument grammar is not stored here.
   */
  @NotNull private final String myFunctionName;

  public CssFunctionInvocationValue(@NotNull CssCommonDescriptorData commonDescriptorData,
                                    @NotNull CssValueDescriptorData valueDescriptorData,
                                    @NotNull String functionName) {
    super(commonDescriptorData, valueDescriptorData);
    myFunctionName = functionName;
  }

  @NotNull
  public String getFunctionName() {
    return myFunctionName;
  }

  @Override
  public void accept(@NotNull CssValueDescriptorVisitor visitor) {
    visitor.visitFunctionValue(this);
  }
}
