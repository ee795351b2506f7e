/*
 * Grammar node for a fixed word or separator. The validator takes a ',' or '/' element only when
 * its text equals the value exactly. It takes an IDENT, COLOR or NUMBER term when the text equals
 * the value ignoring case, or when the provider names this node for that text.
 */
package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.psi.css.descriptor.value.CssValueDescriptorVisitor;
import com.intellij.psi.css.impl.descriptor.CssCommonDescriptorData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A keyword ("auto", "none"), or a literal separator ("/", ",") of a grammar.
 */
public class CssNameValue extends CssValueDescriptorBase {
  /**
   * A null value fits no element but a VAR term.
   */
  @Nullable private final String myValue;

  public CssNameValue(@NotNull CssCommonDescriptorData commonDescriptorData,
                      @NotNull CssValueDescriptorData valueDescriptorData,
                      @Nullable String value) {
    super(commonDescriptorData, valueDescriptorData);
    myValue = value;
  }

  @Nullable
  public String getValue() {
    return myValue;
  }

  @Override
  public void accept(@NotNull CssValueDescriptorVisitor visitor) {
    visitor.visitNameValue(this);
  }
}
