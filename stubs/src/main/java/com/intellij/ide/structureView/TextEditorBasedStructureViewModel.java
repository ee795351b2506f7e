// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.structureView;

import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.Grouper;
import com.intellij.ide.util.treeView.smartTree.Sorter;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TextEditorBasedStructureViewModel implements StructureViewModel {
  private final Editor myEditor;
  private final PsiFile myPsiFile;

  protected TextEditorBasedStructureViewModel(@Nullable Editor editor, @NotNull PsiFile psiFile) {
    myEditor = editor;
    myPsiFile = psiFile;
  }

  @Nullable
  protected final Editor getEditor() {
    return myEditor;
  }

  protected PsiFile getPsiFile() {
    return myPsiFile;
  }

  @Nullable
  @Override
  public Object getCurrentEditorElement() {
    if (myEditor == null) return null;
    for (PsiElement element = myPsiFile.findElementAt(myEditor.getCaretModel().getOffset());
         element != null && !(element instanceof PsiFile);
         element = element.getParent()) {
      if (isSuitable(element)) return element;
    }
    return null;
  }

  protected boolean isSuitable(PsiElement element) {
    if (element == null) return false;
    for (Class suitableClass : getSuitableClasses()) {
      if (suitableClass.isInstance(element)) return true;
    }
    return false;
  }

  @NotNull
  protected Class[] getSuitableClasses() {
    return new Class[0];
  }

  @NotNull
  @Override
  public Grouper[] getGroupers() {
    return Grouper.EMPTY_ARRAY;
  }

  @NotNull
  @Override
  public Sorter[] getSorters() {
    return Sorter.EMPTY_ARRAY;
  }

  @NotNull
  @Override
  public Filter[] getFilters() {
    return Filter.EMPTY_ARRAY;
  }

  /**
   * Listeners are dropped in this stub, and the three listener methods after it do nothing as
   * well; the platform's model keeps its listeners and notifies them, for example when the caret
   * moves.
   */
  @Override
  public void addEditorPositionListener(@NotNull FileEditorPositionListener listener) {
  }

  @Override
  public void removeEditorPositionListener(@NotNull FileEditorPositionListener listener) {
  }

  @Override
  public void addModelListener(@NotNull ModelListener modelListener) {
  }

  @Override
  public void removeModelListener(@NotNull ModelListener modelListener) {
  }

  @Override
  public boolean shouldEnterElement(Object element) {
    return false;
  }

  @Override
  public void dispose() {
  }
}
