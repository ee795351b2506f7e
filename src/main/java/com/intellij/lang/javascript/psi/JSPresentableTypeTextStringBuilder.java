package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the text shown to the user: a long text is cut and ends with an ellipsis.
 */
public class JSPresentableTypeTextStringBuilder extends JSTypeTextStringBuilder {
  private static final int MAX_LENGTH = 1000;
  private static final String ELLIPSIS = "...";
  private boolean myLimitReached;

  /**
   * False once the text is long enough; the types that follow are not written then.
   */
  protected boolean checkLimit() {
    if (myLimitReached) return false;
    // The check runs only before each type, so one type may still push the text past 1000
    // characters: a text of 990 characters takes a whole long type before the ellipsis is added.
    if (myStringBuilder.length() > MAX_LENGTH) {
      myLimitReached = true;
      myStringBuilder.append(ELLIPSIS);
      return false;
    }
    return true;
  }

  @Override
  public boolean startProcessType(@NotNull JSType type) {
    return checkLimit();
  }

  @Override
  @NotNull
  public JSTypeTextBuilder append(@Nullable String text) {
    // Once the limit is reached, every append is dropped, so the ellipsis stays the last text.
    if (myLimitReached) return this;
    return super.append(text);
  }
}
