// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.TailType;
import org.jetbrains.annotations.Nullable;

/**
 * The older kind of completion item.
 */
public abstract class LookupItem<T> extends MutableLookupElement {
  /**
   * The tail that the character that chose an item adds: "." a dot, "," a comma; other characters none.
   */
  @Nullable
  public static TailType getDefaultTailType(char completionChar) {
    // Only dot and comma here; IntelliJ maps more, such as space.
    switch (completionChar) {
      case '.':
        return TailType.DOT;
      case ',':
        return TailType.COMMA;
      default:
        return null;
    }
  }
}
