// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.formatting;

import org.jetbrains.annotations.Nullable;

/**
 * The indent and alignment that a new child of a block gets.
 */
public class ChildAttributes {
  private final Indent myChildIndent;
  private final Alignment myAlignment;

  public ChildAttributes(@Nullable Indent childIndent, @Nullable Alignment alignment) {
    myChildIndent = childIndent;
    myAlignment = alignment;
  }

  @Nullable
  public Indent getChildIndent() {
    return myChildIndent;
  }

  @Nullable
  public Alignment getAlignment() {
    return myAlignment;
  }
}
