/*
 * Abstract grammar node that combines child value descriptors under one of four combinator types.
 * It also carries an optional separator descriptor and a whitespace-ignoring flag. The static
 * create method picks the concrete subclass for a given type. Children are added after
 * construction through addChild. Because equals and hashCode read the children, a group's hash
 * changes as children are added, so it should be complete before it is used as a hash key.
 */
package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueDescriptorVisitor;
import com.intellij.psi.css.impl.descriptor.CssCommonDescriptorData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CssGroupValue extends CssValueDescriptorBase {
  private final boolean myIgnoreWhitespaces;
  @Nullable private final CssValueDescriptor mySeparator;
  /**
   * ArrayList keeps insertion order and duplicates, which matters for ALL groups in equals and
   * hashCode.
   */
  @NotNull private final Collection<CssValueDescriptor> myChildren = new ArrayList<>();
  @NotNull private final Type myType;

  protected CssGroupValue(@NotNull CssCommonDescriptorData commonDescriptorData,
                          @NotNull CssValueDescriptorData valueDescriptorData,
                          boolean ignoreWhitespaces, @Nullable CssValueDescriptor valuesSeparator, @NotNull Type type) {
    super(commonDescriptorData, valueDescriptorData);
    myIgnoreWhitespaces = ignoreWhitespaces;
    mySeparator = valuesSeparator;
    myType = type;
  }

  @NotNull
  public Type getType() {
    return myType;
  }

  public enum Type {
    OR,
    AND,
    ANY,
    ALL
  }

  /**
   * Visits only the children, in insertion order, and not the group itself; callers that also want
   * the group must visit it first.
   */
  public void acceptChildren(@NotNull final CssValueDescriptorVisitor visitor) {
    for (CssValueDescriptor child : myChildren) {
      child.accept(visitor);
    }
  }

  @NotNull
  public Collection<CssValueDescriptor> getChildren() {
    // The live list is returned, so changes made through it also change equality and hashing.
    return myChildren;
  }

  @Nullable
  public CssValueDescriptor getValuesSeparator() {
    return mySeparator;
  }

  public void addChild(@NotNull CssValueDescriptor valueDescriptor) {
    myChildren.add(valueDescriptor);
  }

  public boolean isWhitespacesShouldBeIgnored() {
    return myIgnoreWhitespaces;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof CssGroupValue)) return false;
    if (!super.equals(o)) return false;

    CssGroupValue value = (CssGroupValue)o;

    if (myIgnoreWhitespaces != value.myIgnoreWhitespaces) return false;
    if (myType != value.myType) return false;
    // Only ALL groups compare children as ordered lists. The other types compare them as sets, so
    // an OR group with children [a, b] equals one with [b, a], and [a, a, b] equals [a, b].
    if (myType == Type.ALL && !myChildren.equals(value.myChildren)) return false;
    if (myType != Type.ALL && !new HashSet<>(myChildren).equals(new HashSet<>(value.myChildren))) return false;
    // Equal only when both separators are null, or both are non-null and equal.
    if (mySeparator != null ? !mySeparator.equals(value.mySeparator) : value.mySeparator != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (myIgnoreWhitespaces ? 1 : 0);
    result = 31 * result + (mySeparator != null ? mySeparator.hashCode() : 0);
    // order of children matters only for ALL groups, as in equals()
    result = 31 * result + (myType == Type.ALL ? myChildren.hashCode() : new HashSet<>(myChildren).hashCode());
    result = 31 * result + myType.hashCode();
    return result;
  }

  @NotNull
  public static CssGroupValue create(@NotNull CssCommonDescriptorData commonDescriptorData,
                                     @NotNull CssValueDescriptorData valueDescriptorData,
                                     boolean ignoreWhitespaces,
                                     @Nullable CssValueDescriptor valuesSeparator,
                                     @NotNull Type type) {
    // Every current Type has a case. The throw below is therefore reached only if a constant is
    // added without a matching case; a null type fails earlier, in the switch, with
    // NullPointerException.
    switch (type) {
      case OR:
        return new CssGroupOrValue(commonDescriptorData, valueDescriptorData, ignoreWhitespaces, valuesSeparator);
      case AND:
        return new CssGroupAndValue(commonDescriptorData, valueDescriptorData, ignoreWhitespaces, valuesSeparator);
      case ANY:
        return new CssGroupAnyValue(commonDescriptorData, valueDescriptorData, ignoreWhitespaces, valuesSeparator);
      case ALL:
        return new CssGroupAllValue(commonDescriptorData, valueDescriptorData, ignoreWhitespaces, valuesSeparator);
    }

    throw new IllegalArgumentException("Invalid group type");
  }
}
