// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.lang.regexp.psi;

import org.jetbrains.annotations.Nullable;

public interface RegExpGroup extends RegExpElement {
  enum Type {
    CAPTURING_GROUP, NAMED_GROUP, QUOTED_NAMED_GROUP, PYTHON_NAMED_GROUP, NON_CAPTURING, ATOMIC, POSITIVE_LOOKAHEAD,
    NEGATIVE_LOOKAHEAD, POSITIVE_LOOKBEHIND, NEGATIVE_LOOKBEHIND, OPTIONS
  }

  Type getType();

  boolean isAnyNamedGroup();

  @Nullable
  String getGroupName();
}
