// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentListener;
import org.jetbrains.annotations.NotNull;

public interface EditorEventMulticaster {
  void addDocumentListener(@NotNull DocumentListener listener, @NotNull Disposable parentDisposable);
}
