package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.psi.css.descriptor.value.CssValueDescriptorVisitor;
import com.intellij.psi.css.impl.descriptor.CssCommonDescriptorData;

import org.jetbrains.annotations.NotNull;

/**
 * A named grammar of the scheme used in place (such as "&lt;family-name&gt;"), taken from the value of
 * the element its ref id names.
 */
public class CssInlineValue extends CssValueDescriptorBase {
  /**
   * The mapper looks the grammar up by this id rather than getId(); when nothing is found, the
   * node is matched as a single term.
   */
  @NotNull private final String myRefId;

  public CssInlineValue(@NotNull CssCommonDescriptorData commonDescriptorData,
                        @NotNull CssValueDescriptorData valueDescriptorData,
                        @NotNull String refId) {
    super(commonDescriptorData, valueDescriptorData);
    myRefId = refId;
  }

  @NotNull
  public String getRefId() {
    return myRefId;
  }

  @Override
  public void accept(@NotNull CssValueDescriptorVisitor visitor) {
    visitor.visitInlineValue(this);
  }
}
