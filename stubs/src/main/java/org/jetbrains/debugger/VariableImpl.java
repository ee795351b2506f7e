// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.values.Value;

public class VariableImpl implements Variable {
  private final String myName;
  private final Value myValue;
  /**
   * Stored only; the host's variables expose it by a getter, this stub doesn't.
   */
  private final ValueModifier myValueModifier;

  public VariableImpl(@NotNull String name, @Nullable Value value, @Nullable ValueModifier valueModifier) {
    myName = name;
    myValue = value;
    myValueModifier = valueModifier;
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  @Nullable
  @Override
  public Value getValue() {
    return myValue;
  }

  @Override
  public String toString() {
    return "[Variable: name=" + myName + ", value=" + myValue + "]";
  }
}
