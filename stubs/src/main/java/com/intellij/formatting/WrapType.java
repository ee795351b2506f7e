// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.formatting;

public enum WrapType {
  ALWAYS, NORMAL, NONE, CHOP_DOWN_IF_LONG
}
