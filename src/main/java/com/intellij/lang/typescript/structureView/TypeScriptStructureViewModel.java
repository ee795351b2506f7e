/*
 * Builds the TypeScript structure view model by reusing the JavaScript model and replacing only
 * its root node.
 */
package com.intellij.lang.typescript.structureView;

import com.intellij.lang.javascript.structureView.JSStructureViewElementBase;
import com.intellij.lang.javascript.structureView.JSStructureViewModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

class TypeScriptStructureViewModel extends JSStructureViewModel {
  TypeScriptStructureViewModel(PsiElement element, Editor editor) {
    super(element, editor);
  }

  @NotNull
  @Override
  protected JSStructureViewElementBase createRoot(PsiElement element) {
    // The root is a TypeScript node, so the whole tree uses TypeScript skip rules, child
    // collection and labels.
    return new TypeScriptStructureViewElement(element);
  }
}
