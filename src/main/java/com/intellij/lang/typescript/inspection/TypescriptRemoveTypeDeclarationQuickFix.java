/*
 * Deletes a type annotation that the inspection flagged. The problem element is the type itself,
 * so its parent's node is searched for the colon token; the colon is removed first, then the type
 * element together with a line break. If the parent has no colon child, the fix returns without
 * changing anything.
 */
package com.intellij.lang.typescript.inspection;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class TypescriptRemoveTypeDeclarationQuickFix implements LocalQuickFix {

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("typescript.remove.type.declaration");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    final ASTNode variableNode = element.getParent().getNode();
    final ASTNode colonNode = variableNode.findChildByType(JSTokenTypes.COLON);
    if (colonNode == null) return;
    variableNode.removeChild(colonNode);
    JSRefactoringUtil.removeElementWithLinebreak(element);
  }
}
