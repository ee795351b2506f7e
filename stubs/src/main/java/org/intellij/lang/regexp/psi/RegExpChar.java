// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.lang.regexp.psi;

public interface RegExpChar extends RegExpElement {
}
