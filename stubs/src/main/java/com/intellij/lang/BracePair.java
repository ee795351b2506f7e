// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * An opening and a closing brace token; a structural pair delimits code blocks.
 */
public class BracePair {
  private final IElementType myLeftBrace;
  private final IElementType myRightBrace;
  private final boolean myStructural;

  public BracePair(@NotNull IElementType leftBrace, @NotNull IElementType rightBrace, boolean structural) {
    myLeftBrace = leftBrace;
    myRightBrace = rightBrace;
    myStructural = structural;
  }

  public IElementType getLeftBraceType() {
    return myLeftBrace;
  }

  public IElementType getRightBraceType() {
    return myRightBrace;
  }

  public boolean isStructural() {
    return myStructural;
  }

  @Override
  public String toString() {
    return "BracePair{" + myLeftBrace + ", " + myRightBrace + ", " + myStructural + "}";
  }
}
