/*
 * Supplies the structure view for a TypeScript file. Each builder creates a
 * TypeScriptStructureViewModel over that file and the given editor.
 */
package com.intellij.lang.typescript.structureView;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.lang.PsiStructureViewFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptStructureViewBuilderFactory implements PsiStructureViewFactory {
  @Override
  @Nullable
  public StructureViewBuilder getStructureViewBuilder(@NotNull final PsiFile psiFile) {
    return new TreeBasedStructureViewBuilder() {
      @Override
      @NotNull
      public StructureViewModel createStructureViewModel(@Nullable Editor editor) {
        // A new model is created on each call, tied to the file captured when the builder was
        // made.
        return new TypeScriptStructureViewModel(psiFile, editor);
      }

      @Override
      public boolean isRootNodeShown() {
        // With the root node hidden, the file's top-level members appear directly as the top
        // entries of the tree.
        return false;
      }
    };
  }
}
