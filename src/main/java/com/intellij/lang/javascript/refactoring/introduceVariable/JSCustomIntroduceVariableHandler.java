package com.intellij.lang.javascript.refactoring.introduceVariable;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * Takes over Introduce Variable where something other than an expression is selected, e.g. a
 * TypeScript type turned into a type alias. The first available handler wins.
 */
public interface JSCustomIntroduceVariableHandler {
  /**
   * Handlers are registered under this extension point name.
   */
  ExtensionPointName<JSCustomIntroduceVariableHandler> EP_NAME = ExtensionPointName.create("JavaScript.customIntroduceVariableHandler");

  /**
   * The first handler that answers true takes over Introduce Variable; false leaves the selection
   * to the other handlers.
   */
  boolean isAvailableOnEditorAndFile(@NotNull Editor editor, @NotNull PsiFile file);

  void invoke(@NotNull Editor editor, @NotNull PsiFile file);
}
