/*
 * Hands the structure view a builder for each file, whose model is made from that file and the
 * current editor.
 */
package com.intellij.lang.javascript.structureView;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.lang.PsiStructureViewFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supplies a tree-based structure view for JavaScript files.
 */
public class JSStructureViewBuilderFactory implements PsiStructureViewFactory {
  @Override
  @Nullable
  public StructureViewBuilder getStructureViewBuilder(@NotNull final PsiFile psiFile) {
    return new TreeBasedStructureViewBuilder() {
      @Override
      @NotNull
      public StructureViewModel createStructureViewModel(@Nullable Editor editor) {
        // A new model on each call; the editor may be null.
        return new JSStructureViewModel(psiFile, editor);
      }

      @Override
      public boolean isRootNodeShown() {
        // Hiding the file's root node makes its top-level declarations the first visible level of
        // the tree.
        return false;
      }
    };
  }
}
