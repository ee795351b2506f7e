package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.psi.css.descriptor.value.CssValueDescriptorVisitor;
import com.intellij.psi.css.impl.descriptor.CssCommonDescriptorData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A quoted string: any string for "&lt;string&gt;", or the given text for a fixed string.
 */
public class CssStringValue extends CssValueDescriptorBase {
  @Nullable private final String myValue;

  public CssStringValue(@NotNull CssCommonDescriptorData commonDescriptorData,
                        @NotNull CssValueDescriptorData valueDescriptorData,
                        @Nullable String value) {
    super(commonDescriptorData, valueDescriptorData);
    myValue = value;
  }

  /**
   * The text a fixed string must have, null when any string goes.
   */
  @Nullable
  public String getValue() {
    return myValue;
  }

  @Override
  public void accept(@NotNull CssValueDescriptorVisitor visitor) {
    // Fixed and free strings share visitStringValue; a null getValue() tells the free kind.
    visitor.visitStringValue(this);
  }
}
