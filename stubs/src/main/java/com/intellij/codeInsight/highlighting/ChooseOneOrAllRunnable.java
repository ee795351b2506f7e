// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.highlighting;

import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.lang.reflect.Array;
import java.util.List;

/**
 * Lets the user choose one of several elements, or all of them. There is no popup to choose in here, so all are chosen.
 */
public abstract class ChooseOneOrAllRunnable<T extends PsiElement> implements Runnable {
  private final T[] myClasses;
  private final Editor myEditor;
  private final String myTitle;

  @SuppressWarnings("unchecked")
  public ChooseOneOrAllRunnable(@NotNull List<? extends T> classes, @NotNull Editor editor, @NotNull String title, @NotNull Class<T> type) {
    myClasses = classes.toArray((T[])Array.newInstance(type, classes.size()));
    myEditor = editor;
    myTitle = title;
  }

  protected abstract void selected(T @NotNull ... classes);

  protected abstract PsiElementListCellRenderer<T> createRenderer();

  @Override
  public void run() {
    if (myClasses.length > 0) {
      selected(myClasses);
    }
  }
}
