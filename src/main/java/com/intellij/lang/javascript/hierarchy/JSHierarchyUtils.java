package com.intellij.lang.javascript.hierarchy;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared pieces of the JavaScript hierarchy views.
 */
public final class JSHierarchyUtils {
  private JSHierarchyUtils() {
  }

  /**
   * Finds the element a hierarchy is shown for at an editor position.
   */
  @FunctionalInterface
  public interface TargetElementFinder {
    @Nullable
    JSPsiElementBase find(@NotNull PsiFile file, @NotNull Project project, @NotNull Editor editor, int offset);
  }

  /**
   * The element a hierarchy action is invoked on: found by {@code finder} at the caret when there
   * is an editor, else the element selected (for example in a project tree).
   */
  @Nullable
  public static JSPsiElementBase getElementFromContext(@NotNull DataContext dataContext, @NotNull TargetElementFinder finder) {
    // Without a project there is no target.
    Project project = CommonDataKeys.PROJECT.getData(dataContext);
    if (project == null) return null;
    Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    // An editor takes precedence over any selected element.
    if (editor != null) {
      PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
      // A document without a PSI file gives null; it does not fall back to the selection.
      if (file == null) return null;
      return finder.find(file, project, editor, editor.getCaretModel().getOffset());
    }
    PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
    return element instanceof JSPsiElementBase ? (JSPsiElementBase)element : null;
  }

  /**
   * The declaration referenced or named at the offset, or the function the offset is in.
   */
  @Nullable
  public static JSPsiElementBase getTypeHierarchyTargetElement(@NotNull PsiFile file,
                                                               @NotNull Project project,
                                                               @NotNull Editor editor,
                                                               int offset) {
    // Accepts both the target of a reference and a declaration whose name is at the caret.
    PsiElement target = TargetElementUtil.findTargetElement(editor, TargetElementUtil.REFERENCED_ELEMENT_ACCEPTED |
                                                                    TargetElementUtil.ELEMENT_NAME_ACCEPTED);
    if (target instanceof JSPsiElementBase) return (JSPsiElementBase)target;
    // Otherwise the function around the offset, or null when there is none.
    return PsiTreeUtil.getParentOfType(file.findElementAt(offset), JSFunction.class);
  }

  /**
   * The qualified name the element is known by as a type, or null when it has none.
   */
  @Nullable
  public static String getQName(@Nullable JSPsiElementBase element) {
    // An invalid element gives null, as a missing one does.
    if (element == null || !element.isValid()) return null;
    if (element instanceof JSQualifiedNamedElement) {
      String qName = ((JSQualifiedNamedElement)element).getQualifiedName();
      // The qualified name is preferred; without one the plain name is used.
      if (qName != null) return qName;
    }
    return element.getName();
  }

  /**
   * Hierarchy nodes in alphabetical order of their text.
   */
  @NotNull
  public static Comparator<NodeDescriptor> getComparator(@NotNull Project project) {
    // Compares the descriptors' text case-insensitively: "a" sorts before "B".
    return (d1, d2) -> String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(d1), String.valueOf(d2));
  }
}
