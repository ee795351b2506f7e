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

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Creates documents, and editors over them without a window, for real; the editors are there while they are in use.
 */
public class EditorFactory {
  private static final EditorFactory INSTANCE = new EditorFactory();
  private final Map<Editor, Boolean> myEditors = Collections.synchronizedMap(new WeakHashMap<>());

  @NotNull
  public static EditorFactory getInstance() {
    return INSTANCE;
  }

  @NotNull
  public Document createDocument(@NotNull CharSequence text) {
    return new DocumentImpl(text);
  }

  public Editor @NotNull [] getAllEditors() {
    synchronized (myEditors) {
      return myEditors.keySet().toArray(Editor.EMPTY_ARRAY);
    }
  }

  @Nullable
  public Editor createEditor(@NotNull Document document, @Nullable Project project) {
    Editor editor = new EditorImpl(document, project);
    myEditors.put(editor, Boolean.TRUE);
    return editor;
  }

  @NotNull
  public EditorEventMulticaster getEventMulticaster() {
    // Listeners added here are dropped in this stub, while IntelliJ's multicaster hears changes in
    // every document.
    return new EditorEventMulticaster() {
      @Override
      public void addDocumentListener(@NotNull DocumentListener listener, @NotNull Disposable parentDisposable) {
      }
    };
  }
}
