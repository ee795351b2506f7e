// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.FoldingGroup;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

/**
 * A range of a file that can be folded, with the text shown in its place.
 */
public class FoldingDescriptor {
  public static final FoldingDescriptor[] EMPTY = new FoldingDescriptor[0];

  private final ASTNode myElement;
  private final TextRange myRange;
  @Nullable private final FoldingGroup myGroup;
  private final String myPlaceholderText;
  private final Boolean myCollapsedByDefault;
  private final Set<Object> myDependencies;
  private boolean myCanBeRemovedWhenCollapsed;

  public FoldingDescriptor(@NotNull ASTNode node, @NotNull TextRange range) {
    this(node, range, null, null, null, java.util.Collections.emptySet());
  }

  public FoldingDescriptor(@NotNull ASTNode node,
                           @NotNull TextRange range,
                           @Nullable FoldingGroup group,
                           @Nullable String placeholderText,
                           @Nullable Boolean collapsedByDefault,
                           @NotNull Set<Object> dependencies) {
    // The platform's constructor asserts that the range is not empty; this stub stores any range,
    // including an empty one, without a check.
    myElement = node;
    myRange = range;
    myGroup = group;
    myPlaceholderText = placeholderText;
    myCollapsedByDefault = collapsedByDefault;
    myDependencies = dependencies;
  }

  @NotNull
  public ASTNode getElement() {
    return myElement;
  }

  @NotNull
  public TextRange getRange() {
    return myRange;
  }

  @Nullable
  public FoldingGroup getGroup() {
    return myGroup;
  }

  @Nullable
  public String getPlaceholderText() {
    return myPlaceholderText;
  }

  @Nullable
  public Boolean isCollapsedByDefault() {
    return myCollapsedByDefault;
  }

  @NotNull
  public Set<Object> getDependencies() {
    return myDependencies;
  }

  public boolean canBeRemovedWhenCollapsed() {
    return myCanBeRemovedWhenCollapsed;
  }

  public void setCanBeRemovedWhenCollapsed(boolean canBeRemovedWhenCollapsed) {
    myCanBeRemovedWhenCollapsed = canBeRemovedWhenCollapsed;
  }

  @Override
  public String toString() {
    return myRange + " for " + myElement;
  }
}
