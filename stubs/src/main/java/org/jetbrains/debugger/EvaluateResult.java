// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.values.Value;

/**
 * The value an evaluation gave, or the exception it threw.
 */
public final class EvaluateResult {
  private final Value myValue;
  private final boolean myWasThrown;

  public EvaluateResult(@NotNull Value value, boolean wasThrown) {
    myValue = value;
    myWasThrown = wasThrown;
  }

  @NotNull
  public Value getValue() {
    return myValue;
  }

  public boolean getWasThrown() {
    return myWasThrown;
  }
}
