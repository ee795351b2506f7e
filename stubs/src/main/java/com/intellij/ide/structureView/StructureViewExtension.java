// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StructureViewExtension {
  @NotNull
  Class<? extends PsiElement> getType();

  StructureViewTreeElement @Nullable [] getChildren(@NotNull PsiElement parent);

  @Nullable
  Object getCurrentEditorElement(@Nullable Editor editor, @Nullable PsiElement parent);

  default void filterChildren(@NotNull Collection<StructureViewTreeElement> baseChildren,
                              StructureViewTreeElement @Nullable [] extensionChildren) {
  }
}
