// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

public interface TextAccessor {
  void setText(String text);

  String getText();
}
