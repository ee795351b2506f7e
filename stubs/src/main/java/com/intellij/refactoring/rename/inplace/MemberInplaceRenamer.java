// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.rename.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renames a member right in the editor. In-place editing needs a running editor, so it is never
 * started here.
 */
public class MemberInplaceRenamer {
  protected final PsiNamedElement myElementToRename;
  protected final PsiElement mySubstituted;
  protected final Editor myEditor;

  public MemberInplaceRenamer(@NotNull PsiNamedElement elementToRename, @Nullable PsiElement substituted, @NotNull Editor editor) {
    myElementToRename = elementToRename;
    mySubstituted = substituted;
    myEditor = editor;
  }

  protected boolean acceptReference(PsiReference reference) {
    return true;
  }

  public boolean performInplaceRename() {
    return false;
  }

  @NotNull
  protected TextRange getRangeToRename(@NotNull PsiElement element) {
    return new TextRange(0, element.getTextLength());
  }

  @NotNull
  protected TextRange getRangeToRename(@NotNull PsiReference reference) {
    return reference.getRangeInElement();
  }
}
