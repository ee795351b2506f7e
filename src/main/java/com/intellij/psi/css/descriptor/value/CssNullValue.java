package com.intellij.psi.css.descriptor.value;

import com.intellij.psi.css.impl.descriptor.CssCommonDescriptorData;
import com.intellij.psi.css.impl.descriptor.value.CssValueDescriptorBase;
import com.intellij.psi.css.impl.descriptor.value.CssValueDescriptorData;

import org.jetbrains.annotations.NotNull;

/**
 * The grammar of an element described only by the old property tables: no grammar at all, so any
 * sequence of terms, empty included, is taken and nothing is offered.
 */
public class CssNullValue extends CssValueDescriptorBase {
  public CssNullValue() {
    // Needs no scheme data, so the node can be made wherever an element has no grammar.
    super(CssCommonDescriptorData.simple("null", ""), new CssValueDescriptorData(0, -1, false, false, null, null));
  }

  @Override
  public void accept(@NotNull CssValueDescriptorVisitor visitor) {
    // Visitors reach it through visitNullValue.
    visitor.visitNullValue(this);
  }
}
