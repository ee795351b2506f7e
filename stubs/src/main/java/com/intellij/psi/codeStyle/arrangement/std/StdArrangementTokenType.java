// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement.std;

public enum StdArrangementTokenType {
  ENTRY_TYPE, MODIFIER, GROUPING, ORDER, REG_EXP, GENERAL, SECTION
}
