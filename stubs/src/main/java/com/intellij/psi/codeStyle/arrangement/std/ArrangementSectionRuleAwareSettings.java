// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement.std;

/**
 * Marks a rearranger whose settings may be split into sections.
 */
public interface ArrangementSectionRuleAwareSettings {
}
