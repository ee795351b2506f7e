/*
 * Holds the mutable state behind the CssTableValue getters. Subclasses pick one of two
 * constructors: the group one sets the combining type and leaves the value null, the leaf one sets
 * the value. Children, bounds, prefix and delimiter are set afterwards by whoever builds the tree,
 * with no checks, so the builder keeps them consistent.
 */
package com.intellij.psi.css.impl.util.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The common state of value tree nodes: type, value, children, occurrence bounds and prefix.
 */
public abstract class CssTableValueBase<V extends CssTableValue<V, T>, T> implements CssTableValue<V, T> {
  /**
   * A leaf keeps DEFAULT unless setType changes it.
   */
  @NotNull private Type myType = Type.DEFAULT;
  @Nullable private final T myValue;
  /**
   * Set by the constructor alone and never changed later.
   */
  private final boolean myGroup;
  private final List<V> myChildren = new ArrayList<>();
  /**
   * Both bounds start at -1, meaning unset; the setters take any int unchecked.
   */
  private int myMinCount = -1;
  private int myMaxCount = -1;
  @Nullable private String myPrefix;
  private boolean myHasImmutablePrefix;
  @Nullable private String myValuesDelimiter;

  protected CssTableValueBase(@NotNull Type type) {
    myType = type;
    myValue = null;
    // A group never holds a value.
    myGroup = true;
  }

  protected CssTableValueBase(@NonNls @Nullable T value) {
    myValue = value;
    myGroup = false;
  }

  @NotNull
  @Override
  public Type getType() {
    return myType;
  }

  public void setType(@NotNull Type type) {
    myType = type;
  }

  @Nullable
  @Override
  public T getValue() {
    return myValue;
  }

  /**
   * A node made as a group, or one that has children.
   */
  @Override
  public boolean isGroup() {
    return myGroup || !myChildren.isEmpty();
  }

  @NotNull
  @Override
  public List<V> getChildren() {
    // Callers get a read-only view of the live list, so children added later show through it.
    return Collections.unmodifiableList(myChildren);
  }

  public V addChild(@NotNull V child) {
    // Duplicates are kept; the same node may be added twice.
    myChildren.add(child);
    return child;
  }

  public void removeChild(@NotNull V child) {
    // Removes only the first child equal to the argument.
    myChildren.remove(child);
  }

  protected void removeAllChildren() {
    myChildren.clear();
  }

  @Override
  public int getMinCount() {
    return myMinCount;
  }

  public void setMinCount(int minCount) {
    myMinCount = minCount;
  }

  @Override
  public int getMaxCount() {
    return myMaxCount;
  }

  public void setMaxCount(int maxCount) {
    myMaxCount = maxCount;
  }

  @Nullable
  @Override
  public String getPrefix() {
    return myPrefix;
  }

  public void setPrefix(@Nullable String prefix) {
    myPrefix = prefix;
  }

  @Override
  public boolean hasImmutablePrefix() {
    return myHasImmutablePrefix;
  }

  public void setHasImmutablePrefix(boolean hasImmutablePrefix) {
    myHasImmutablePrefix = hasImmutablePrefix;
  }

  @Nullable
  @Override
  public String getValuesDelimiter() {
    return myValuesDelimiter;
  }

  public void setValuesDelimiter(@Nullable String valuesDelimiter) {
    myValuesDelimiter = valuesDelimiter;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void accept(@NotNull CssTableValueVisitor visitor) {
    // Hands this node to the visitor; the unchecked warning is suppressed because the visitor
    // parameter is a raw type.
    visitor.visit(this);
  }

  @Override
  public String toString() {
    // A group prints its type then its children, e.g. "OR[thin, medium]"; a leaf prints its value,
    // or "null".
    return isGroup() ? myType + String.valueOf(myChildren) : String.valueOf(myValue);
  }
}
