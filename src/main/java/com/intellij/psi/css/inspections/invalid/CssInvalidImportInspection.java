/*
 * Flags @import rules that sit outside an import list and offers two fixes: delete the import, or
 * move it into the stylesheet's import list. The visitor registers each misplaced import with both
 * fixes. Each fix acts only when the descriptor's element is still a CssImport, and its edits run
 * inside write commands on the containing file.
 */
package com.intellij.psi.css.inspections.invalid;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixBase;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.css.util.CssPsiUtil;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.CssElementFactory;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssImport;
import com.intellij.psi.css.CssImportList;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.inspections.CssBaseInspection;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;

public class CssInvalidImportInspection extends CssBaseInspection {

  private static final LocalQuickFix REMOVE_MISPLACED_IMPORT = new LocalQuickFixBase(CssBundle.message("css.invalid.import.remove.fix.name")) {
    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final PsiElement element = descriptor.getPsiElement();
      if (element instanceof CssImport) {
        WriteCommandAction.writeCommandAction(project, element.getContainingFile()).run(() -> element.delete());
      }
    }
  };

  /**
   * Moves an import by first copying it next to the existing imports or into a new import list,
   * and only then deleting the original, because the copy is made from it.
   */
  private static final LocalQuickFix MOVE_IMPORT_TO_IMPORT_LIST_FIX = new LocalQuickFixBase(CssBundle.message("css.invalid.import.fix.name")) {
    @Override
    public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor descriptor) {
      final PsiElement element = descriptor.getPsiElement();
      if (!(element instanceof CssImport)) {
        return;
      }

      final CssImport cssImport = (CssImport)element;
      final CssStylesheet stylesheet = PsiTreeUtil.getParentOfType(cssImport, CssStylesheet.class);

      // Without an enclosing stylesheet there is nowhere to move the import, so the fix does
      // nothing.
      if (stylesheet != null) {
        WriteCommandAction.writeCommandAction(project, element.getContainingFile()).run(() -> {
          // When imports already exist, the copy goes after the last one, in that import's own
          // parent list.
          final CssImport anchorImport = ContainerUtil.getLastItem(stylesheet.getImports());
          if (anchorImport != null) {
            PsiElement importList = anchorImport.getParent();
            if (importList != null) {
              importList.addAfter(cssImport, anchorImport);
            }
          }
          else {
            // When there are no imports yet, a new list is built from the import's text in the
            // stylesheet's language and placed before the ruleset list.
            final CssElementFactory factory = CssElementFactory.getInstance(project);
            CssImportList importList = factory
              .createImportList(CssPsiUtil.getStylesheetLanguage(cssImport), cssImport.getText());

            stylesheet.addBefore(importList, stylesheet.getRulesetList());
          }

          cssImport.delete();
        });
      }
    }
  };

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new CssElementVisitor() {
      @Override
      public void visitCssImport(CssImport anImport) {
        // Elements that the base inspection rejects are not checked.
        if (!isSuitableElement(anImport)) {
          return;
        }

        final PsiElement parent = anImport.getParent();
        final ASTNode parentNode = parent.getNode();
        // An import whose parent is an import list is already in place; a parent without an AST
        // node is also skipped.
        if (parentNode == null || parentNode.getElementType() == CssElementTypes.CSS_IMPORT_LIST) {
          return;
        }

        holder.registerProblem(
          anImport,
          CssBundle.message("css.inspections.invalid.import"),
          MOVE_IMPORT_TO_IMPORT_LIST_FIX,
          REMOVE_MISPLACED_IMPORT
        );
      }
    };
  }
}
