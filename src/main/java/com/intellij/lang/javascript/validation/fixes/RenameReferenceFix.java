/*
 * Starts an in-place template over the name of the reference the problem is reported on, seeded
 * with the current name, so the user retypes it in the editor. It runs only when the selected
 * editor shows the file that holds that name.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.template.TemplateBuilder;
import com.intellij.codeInsight.template.TemplateBuilderFactory;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Lets the user retype the name of an unresolved reference in place.
 */
public class RenameReferenceFix implements LocalQuickFix {
  @NotNull
  @Override
  public String getFamilyName() {
    return "Rename reference";
  }

  @Override
  public boolean startInWriteAction() {
    // Returning false keeps the platform from running applyFix in a write action; the template
    // session is started from here instead.
    return false;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    if (element == null) return;
    // Non-strict lookup, so the reported element itself counts when it is the reference.
    final JSReferenceExpression reference = PsiTreeUtil.getParentOfType(element, JSReferenceExpression.class, false);
    final PsiElement nameElement = reference != null ? reference.getReferenceNameElement() : null;
    if (nameElement == null) return;
    final Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
    // The template must run in the editor showing this file's document; if the selected editor
    // shows another file, nothing happens.
    if (editor == null || PsiDocumentManager.getInstance(project).getDocument(nameElement.getContainingFile()) != editor.getDocument()) return;
    final TemplateBuilder builder = TemplateBuilderFactory.getInstance().createTemplateBuilder(nameElement);
    // The field starts out holding the current name, which the user then edits.
    builder.replaceElement(nameElement, new ConstantNode(nameElement.getText()));
    // True runs the template inline, editing the name where it stands.
    builder.run(editor, true);
  }
}
