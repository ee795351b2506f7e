// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.diff;

import com.intellij.openapi.util.Ref;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tree whose nodes may be light objects shared while walking it.
 */
public interface FlyweightCapableTreeStructure<T> {
  @NotNull
  T getRoot();

  @Nullable
  T getParent(@NotNull T node);

  /**
   * Puts the children into the array of the ref; gives their count.
   */
  int getChildren(@NotNull T parent, @NotNull Ref<T[]> into);

  void disposeChildren(T[] nodes, int count);

  @NotNull
  CharSequence toString(@NotNull T node);

  int getStartOffset(@NotNull T node);

  int getEndOffset(@NotNull T node);
}
