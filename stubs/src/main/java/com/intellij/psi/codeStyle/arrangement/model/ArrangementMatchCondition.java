// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement.model;

/**
 * A condition on arrangement entries: an atom (one token) or a composite (all of its operands).
 */
public interface ArrangementMatchCondition {
}
