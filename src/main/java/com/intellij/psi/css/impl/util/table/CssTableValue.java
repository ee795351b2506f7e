package com.intellij.psi.css.impl.util.table;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a property's value tree in the property tables: either a value (text or lookup object)
 * or a group of nodes combined according to its type.
 *
 * @param <V> the node type of the tree
 * @param <T> the type of the values held by leaves
 */
public interface CssTableValue<V extends CssTableValue<V, T>, T> {
  /**
   * How the children of a group combine: DEFAULT takes them in order, OR takes one of them, ANY
   * takes any of them in any order, FULL_ANY like ANY but counting every child.
   */
  enum Type {
    DEFAULT,
    OR,
    ANY,
    FULL_ANY
  }

  @NotNull
  Type getType();

  /**
   * The text or lookup object of a leaf. Groups built through the base class hold none.
   */
  @Nullable
  T getValue();

  /**
   * Groups combine their children according to getType, while leaves match by their value.
   */
  boolean isGroup();

  @NotNull
  List<V> getChildren();

  /**
   * The least number of times the node occurs, -1 when no bounds are set.
   */
  int getMinCount();

  /**
   * The most times the node occurs, -1 when unbounded or when no bounds are set.
   */
  int getMaxCount();

  /**
   * The token that must come before the node's values (such as "/"), or null.
   */
  @Nullable
  String getPrefix();

  /**
   * When true, the prefix is required exactly as written.
   */
  boolean hasImmutablePrefix();

  @Nullable
  String getValuesDelimiter();

  void accept(@NotNull CssTableValueVisitor visitor);
}
