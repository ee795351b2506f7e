/*
 * Computes the name copied for a reference to a script symbol, looks a class up by such a name,
 * and inserts a name at the caret. The element's own qualified name is preferred; otherwise its
 * plain name is qualified with the name of its containing class.
 */
package com.intellij.lang.javascript.findUsages;

import com.intellij.ide.actions.QualifiedNameProvider;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The qualified name of a script symbol for copying a reference to it: a.b.C for a class, a.b.C.m
 * for a member of it.
 */
public class JSQualifiedNameProvider implements QualifiedNameProvider {
  @Nullable
  @Override
  public PsiElement adjustElementToCopy(@NotNull PsiElement element) {
    // The element is never swapped for another one before copying.
    return null;
  }

  @Nullable
  @Override
  public String getQualifiedName(@Nullable PsiElement element) {
    // A whole file has no name to copy.
    if (element == null || element instanceof JSFile) return null;
    if (element instanceof JSQualifiedNamedElement) {
      String qualifiedName = ((JSQualifiedNamedElement)element).getQualifiedName();
      // A null qualified name falls through to the member-based naming below.
      if (qualifiedName != null) return qualifiedName;
    }
    if (element instanceof JSElementBase) {
      String name = ((JSElementBase)element).getName();
      if (name == null) return null;
      PsiElement memberClass = JSUtils.getMemberContainingClass(element);
      if (memberClass instanceof JSQualifiedNamedElement) {
        String classQualifiedName = ((JSQualifiedNamedElement)memberClass).getQualifiedName();
        // For example, method m in class a.b.C gives a.b.C.m.
        if (classQualifiedName != null) return classQualifiedName + "." + name;
      }
      // Without a named containing class, the plain name is returned, e.g. m.
      return name;
    }
    // Elements that are not script elements get no name.
    return null;
  }

  @Nullable
  @Override
  public PsiElement qualifiedNameToElement(@NotNull String fqn, @NotNull Project project) {
    // Only classes are looked up, and only in project files, so a member name such as a.b.C.m does
    // not resolve here.
    return JSClassResolver.getInstance().findClassByQName(fqn, GlobalSearchScope.projectScope(project));
  }

  @Override
  public void insertQualifiedName(@NotNull String fqn, @NotNull PsiElement element, @NotNull Editor editor, @NotNull Project project) {
    // The name is inserted as plain text, with no import added.
    EditorModificationUtil.insertStringAtCaret(editor, fqn);
  }
}
