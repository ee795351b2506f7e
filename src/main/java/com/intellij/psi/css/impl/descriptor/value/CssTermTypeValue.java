/*
 * Grammar node for a set of term types. The validator accepts a term whose type is in the list,
 * and, when INTEGER is listed, also a NUMBER or NEGATIVE_NUMBER term written without '.'.
 */
package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.psi.css.CssTermType;
import com.intellij.psi.css.descriptor.value.CssValueDescriptorVisitor;
import com.intellij.psi.css.impl.descriptor.CssCommonDescriptorData;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A value type that is a set of term types: "&lt;number&gt;", "&lt;percentage&gt;", "&lt;time&gt;"...
 */
public class CssTermTypeValue extends CssValueDescriptorBase {
  @NotNull private final List<CssTermType> myTermTypes;

  public CssTermTypeValue(@NotNull CssCommonDescriptorData commonDescriptorData,
                          @NotNull CssValueDescriptorData valueDescriptorData,
                          @NotNull CssTermType... termTypes) {
    super(commonDescriptorData, valueDescriptorData);
    // Arrays.asList wraps the varargs array without copying, so the list is fixed-size; with no
    // types given, the node fits only a VAR term.
    myTermTypes = Arrays.asList(termTypes);
  }

  @NotNull
  public List<CssTermType> getTermTypes() {
    return myTermTypes;
  }

  @Override
  public void accept(@NotNull CssValueDescriptorVisitor visitor) {
    visitor.visitTermTypeValue(this);
  }
}
