// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.introduce.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pass;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Asks whether to replace only the selected occurrence or all of them. There is no popup here:
 * a single occurrence is replaced alone, several are all replaced.
 */
public abstract class OccurrencesChooser<T> {
  public enum ReplaceChoice {
    NO, NO_WRITE, ALL
  }

  protected final Editor myEditor;

  protected OccurrencesChooser(@NotNull Editor editor) {
    myEditor = editor;
  }

  @NotNull
  public static <T extends PsiElement> OccurrencesChooser<T> simpleChooser(@NotNull Editor editor) {
    return new OccurrencesChooser<T>(editor) {
    };
  }

  public void showChooser(T selectedOccurrence, @NotNull List<? extends T> allOccurrences, @NotNull Pass<? super ReplaceChoice> callback) {
    callback.pass(allOccurrences.size() > 1 ? ReplaceChoice.ALL : ReplaceChoice.NO);
  }
}
