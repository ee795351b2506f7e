package com.intellij.psi.css.descriptor.value;

import com.intellij.psi.css.descriptor.CssElementDescriptor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a value grammar (CSS value definition syntax): a keyword, a value type such as
 * &lt;length&gt;, a function, or a group of nodes.
 */
public interface CssValueDescriptor {
  /**
   * Shared zero-length array for toArray calls.
   */
  CssValueDescriptor[] EMPTY_ARRAY = new CssValueDescriptor[0];

  @NonNls
  @NotNull
  String getId();

  /**
   * The node as the grammar writes it: "auto", "&lt;length&gt;", "rgb()"; empty for unnamed groups.
   */
  @NotNull
  String getPresentableName();

  @NotNull
  String getDescription();

  /**
   * The enclosing group, null for the root of a grammar.
   */
  @Nullable
  CssValueDescriptor getParent();

  /**
   * The least number of times the node occurs; 0 for an optional node.
   */
  int getMinOccur();

  /**
   * The most times the node occurs; a value below 1 means unbounded.
   */
  int getMaxOccur();

  /**
   * Whether repeated occurrences are separated by commas ("#" in the grammar).
   */
  boolean isCommaSeparated();

  /**
   * False for nodes that completion should not offer.
   */
  boolean isShowInCompletion();

  /**
   * The CSS level from which the value is obsolete, null when it is current.
   */
  @Nullable
  CssElementDescriptor.CssVersion getObsoleteVersion();

  /**
   * Each kind of node calls the visitor method for its own kind, as CssAnyValue and CssNullValue
   * do.
   */
  void accept(@NotNull CssValueDescriptorVisitor visitor);
}
