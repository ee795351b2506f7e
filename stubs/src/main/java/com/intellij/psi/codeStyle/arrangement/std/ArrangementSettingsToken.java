// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement.std;

import org.jetbrains.annotations.NotNull;

/**
 * A word of the arrangement settings: an entry type, a modifier, a grouping, an order...
 */
public class ArrangementSettingsToken implements Comparable<ArrangementSettingsToken> {
  @NotNull protected final String myId;
  @NotNull protected final String myRepresentationName;

  public ArrangementSettingsToken(@NotNull String id, @NotNull String representationName) {
    myId = id;
    myRepresentationName = representationName;
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @Override
  public int compareTo(@NotNull ArrangementSettingsToken that) {
    return myId.compareTo(that.myId);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ArrangementSettingsToken && myId.equals(((ArrangementSettingsToken)o).myId);
  }

  @Override
  public int hashCode() {
    return myId.hashCode();
  }

  @Override
  public String toString() {
    return myRepresentationName;
  }
}
