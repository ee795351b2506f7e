package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.psi.css.descriptor.value.CssValueDescriptorVisitor;
import com.intellij.psi.css.impl.descriptor.CssCommonDescriptorData;

import org.jetbrains.annotations.NotNull;

/**
 * "&lt;color&gt;": a hex color, a color function or a color keyword.
 */
public class CssColorValue extends CssValueDescriptorBase {
  /**
   * Fixed at construction; the class itself never changes it.
   */
  private final boolean myAllColorKeywordsKnown;

  public CssColorValue(@NotNull CssCommonDescriptorData commonDescriptorData,
                       @NotNull CssValueDescriptorData valueDescriptorData,
                       boolean allColorKeywordsKnown) {
    super(commonDescriptorData, valueDescriptorData);
    myAllColorKeywordsKnown = allColorKeywordsKnown;
  }

  /**
   * Whether every named color keyword is accepted, not only the basic ones.
   */
  public boolean isAllColorKeywordsKnown() {
    return myAllColorKeywordsKnown;
  }

  @Override
  public void accept(@NotNull CssValueDescriptorVisitor visitor) {
    // Overrides the base dispatch to visitValue, so visitors reach colors through visitColorValue.
    visitor.visitColorValue(this);
  }
}
