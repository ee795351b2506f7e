// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.ex.EditorEx;

public abstract class EditorImpl implements EditorEx {
  public int getAscent() {
    return 0;
  }
}
