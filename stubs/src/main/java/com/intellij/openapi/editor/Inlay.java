// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

public interface Inlay<T extends EditorCustomElementRenderer> extends Disposable {
  @NotNull
  Editor getEditor();

  void updateSize();

  void repaint();
}
