// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates documents, and editors over them without a window, for real.
 */
public class EditorFactory {
  private static final EditorFactory INSTANCE = new EditorFactory();

  @NotNull
  public static EditorFactory getInstance() {
    return INSTANCE;
  }

  @NotNull
  public Document createDocument(@NotNull CharSequence text) {
    return new DocumentImpl(text);
  }

  public Editor @NotNull [] getAllEditors() {
    return Editor.EMPTY_ARRAY;
  }

  @Nullable
  public Editor createEditor(@NotNull Document document, @Nullable Project project) {
    return new EditorImpl(document, project);
  }

  @NotNull
  public EditorEventMulticaster getEventMulticaster() {
    return new EditorEventMulticaster() {
      @Override
      public void addDocumentListener(@NotNull DocumentListener listener, @NotNull Disposable parentDisposable) {
      }
    };
  }
}
