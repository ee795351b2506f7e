/*
 * Holds the two data objects of a grammar node and answers every descriptor getter from them. Id,
 * name and description come from the common data; parent, occurrence bounds, comma separation,
 * completion flag and obsolete level come from the value data. Equality and hashing use both data
 * objects. Value data equality leaves the parent out, so nodes at different places in the grammar
 * can compare equal.
 */
package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.psi.css.descriptor.CssElementDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueDescriptorVisitor;
import com.intellij.psi.css.impl.descriptor.CssCommonDescriptorData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A grammar node built from its common and value data.
 */
public abstract class CssValueDescriptorBase implements CssValueDescriptor {
  @NotNull private final CssCommonDescriptorData myCommonDescriptorData;
  @NotNull private final CssValueDescriptorData myValueDescriptorData;

  protected CssValueDescriptorBase(@NotNull CssCommonDescriptorData commonDescriptorData,
                                   @NotNull CssValueDescriptorData valueDescriptorData) {
    myCommonDescriptorData = commonDescriptorData;
    myValueDescriptorData = valueDescriptorData;
  }

  @NotNull
  public CssCommonDescriptorData getCommonDescriptorData() {
    return myCommonDescriptorData;
  }

  @NotNull
  public CssValueDescriptorData getValueDescriptorData() {
    return myValueDescriptorData;
  }

  @NotNull
  @Override
  public String getId() {
    return myCommonDescriptorData.id;
  }

  @NotNull
  @Override
  public String getPresentableName() {
    return myCommonDescriptorData.presentableName;
  }

  @NotNull
  @Override
  public String getDescription() {
    return myCommonDescriptorData.description;
  }

  @Nullable
  @Override
  public CssValueDescriptor getParent() {
    return myValueDescriptorData.parent;
  }

  @Override
  public int getMinOccur() {
    return myValueDescriptorData.minOccur;
  }

  @Override
  public int getMaxOccur() {
    return myValueDescriptorData.maxOccur;
  }

  @Override
  public boolean isCommaSeparated() {
    return myValueDescriptorData.commaSeparated;
  }

  @Override
  public boolean isShowInCompletion() {
    return myValueDescriptorData.showInCompletion;
  }

  @Nullable
  @Override
  public CssElementDescriptor.CssVersion getObsoleteVersion() {
    return myValueDescriptorData.obsoleteVersion;
  }

  @Override
  public void accept(@NotNull CssValueDescriptorVisitor visitor) {
    // Default for kinds with no visit method of their own; each subclass shown here overrides it
    // with its specific visit method.
    visitor.visitValue(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The exact class is required, so nodes of different kinds never compare equal even when their
    // data is equal.
    if (o == null || getClass() != o.getClass()) return false;
    CssValueDescriptorBase base = (CssValueDescriptorBase)o;
    return myCommonDescriptorData.equals(base.myCommonDescriptorData) && myValueDescriptorData.equals(base.myValueDescriptorData);
  }

  @Override
  public int hashCode() {
    // Combines the two hashes as 31 * a + b, over the same two objects that equals compares.
    return 31 * myCommonDescriptorData.hashCode() + myValueDescriptorData.hashCode();
  }

  @Override
  public String toString() {
    return getPresentableName();
  }
}
