// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement.model;

import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public class ArrangementAtomMatchCondition implements ArrangementMatchCondition {
  @NotNull private final ArrangementSettingsToken myType;
  @NotNull private final Object myValue;

  public ArrangementAtomMatchCondition(@NotNull ArrangementSettingsToken type) {
    this(type, type);
  }

  public ArrangementAtomMatchCondition(@NotNull ArrangementSettingsToken type, @NotNull Object value) {
    myType = type;
    myValue = value;
  }

  @NotNull
  public ArrangementSettingsToken getType() {
    return myType;
  }

  @NotNull
  public Object getValue() {
    return myValue;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ArrangementAtomMatchCondition)) return false;
    ArrangementAtomMatchCondition that = (ArrangementAtomMatchCondition)o;
    return myType.equals(that.myType) && myValue.equals(that.myValue);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myType, myValue);
  }
}
