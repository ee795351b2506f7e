package com.intellij.lang.javascript.refactoring.extractSuper;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * Takes over Extract Interface where the caret is not in a class, e.g. on a TypeScript object
 * type or an object literal. The first available handler wins.
 */
public interface JSCustomExtractInterfaceHandler {
  /**
   * Implementations are registered under this extension point name.
   */
  ExtensionPointName<JSCustomExtractInterfaceHandler> EP_NAME = ExtensionPointName.create("JavaScript.customExtractInterfaceHandler");

  /**
   * Decides whether this handler takes the refactoring for this editor and file; false leaves it
   * to the next handler.
   */
  boolean isAvailableOnEditorAndFile(@NotNull Editor editor, @NotNull PsiFile file);

  void invoke(@NotNull Editor editor, @NotNull PsiFile file);
}
