// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger.stepping;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.Nullable;

/**
 * A call of the current line that "smart step into" offers to step into.
 */
public abstract class XSmartStepIntoVariant {
  public abstract String getText();

  /**
   * The range of the call to highlight in the editor, null for none.
   */
  @Nullable
  public TextRange getHighlightRange() {
    return null;
  }
}
