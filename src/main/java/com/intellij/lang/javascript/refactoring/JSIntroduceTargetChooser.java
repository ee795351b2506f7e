package com.intellij.lang.javascript.refactoring;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pass;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Picks one of several candidate elements (expressions, scopes, types) for an introduce
 * refactoring and passes it to the callback. The default is a popup; tests pass a chooser that
 * answers at once.
 */
@FunctionalInterface
public interface JSIntroduceTargetChooser<T extends PsiElement> {
  /**
   * The presenter gives the text shown for each candidate; the chosen one is handed to the
   * callback.
   */
  void invoke(@NotNull Editor editor,
              @NotNull List<? extends T> elements,
              @NotNull Pass<? super T> callback,
              @NotNull Function<? super T, String> presenter);
}
