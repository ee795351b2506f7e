/*
 * Flags ES6 import declarations and TypeScript import statements whose imported names are unused,
 * and offers quick fixes that remove them. ES6UnusedImportsHelper decides what is unused; the
 * visitor only maps its answer onto problems. A TypeScript import statement is reported only as a
 * whole. An ES6 declaration is reported once as a whole, with a quick fix that removes the node,
 * when all of it is unused and it has no syntax errors. Otherwise each unused binding and
 * specifier is reported separately with DeleteImportPartFix, which deletes just that part.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.typescript.imports.ES6UnusedImportsHelper;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6UnusedImportsInspection extends JSInspection {

  /**
   * Computed once, when the class loads, from this class by the inherited calcShortNameFromClass.
   */
  public static final String SHORT_NAME = calcShortNameFromClass(ES6UnusedImportsInspection.class);

  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.unused.es6.import.inspection.name");
  }

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {

      @Override
      public void visitTypeScriptImportStatement(@NotNull TypeScriptImportStatement importStatement) {
        // The whole statement is highlighted, and its quick fix removes the statement node using
        // the same message key as the ES6 removal.
        if (ES6UnusedImportsHelper.isUnusedTypeScriptImport(importStatement)) {
          LocalQuickFixAndIntentionActionOnPsiElement deleteFix =
            JSFixFactory.getInstance().removeASTNodeFix("javascript.unused.import.remove", importStatement);
          holder.registerProblem(
            importStatement,
            JSUnusedLocalSymbolsInspection.unusedMessage(importStatement),
            ProblemHighlightType.LIKE_UNUSED_SYMBOL,
            new LocalQuickFix[]{deleteFix}
          );
        }
      }

      @Override
      public void visitES6ImportDeclaration(ES6ImportDeclaration importDeclaration) {
        ES6UnusedImportsHelper.UnusedInfo unusedInfo = ES6UnusedImportsHelper.getInfo(importDeclaration);
        // A fully unused declaration that contains error elements is not reported as a whole. It
        // falls through to the per-part reports below.
        if (unusedInfo.isAllUnused() && !PsiTreeUtil.hasErrorElements(importDeclaration)) {
          // The message embeds the whole declaration's source text.
          String message = JSBundle.message("js.unused.symbol.full", importDeclaration.getText());
          LocalQuickFixAndIntentionActionOnPsiElement deleteFix = createRemoveImportFix(importDeclaration);
          // When the info reports empty, only the named-imports part is highlighted. A null range,
          // including when there are no named imports, highlights the whole declaration.
          TextRange highlightedRange = unusedInfo.isEmpty() ? getSpecifiersRange(importDeclaration) : null;
          holder.registerProblem(
            importDeclaration,
            message,
            ProblemHighlightType.LIKE_UNUSED_SYMBOL,
            highlightedRange,
            new LocalQuickFix[]{deleteFix}
          );
        }
        else {
          // Bindings and specifiers are reported in two separate passes, each problem with its own
          // part-deleting quick fix.
          for (ES6ImportedBinding unusedBinding : unusedInfo.getUnusedBindings()) {
            holder.registerProblem(
              unusedBinding,
              JSUnusedLocalSymbolsInspection.unusedMessage(unusedBinding),
              ProblemHighlightType.LIKE_UNUSED_SYMBOL,
              new LocalQuickFix[]{new DeleteImportPartFix(unusedBinding)}
            );
          }
          for (ES6ImportSpecifier unusedSpecifier : unusedInfo.getUnusedSpecifiers()) {
            holder.registerProblem(
              unusedSpecifier,
              JSUnusedLocalSymbolsInspection.unusedMessage(unusedSpecifier),
              ProblemHighlightType.LIKE_UNUSED_SYMBOL,
              new LocalQuickFix[]{new DeleteImportPartFix(unusedSpecifier)}
            );
          }
        }
      }
    };
  }

  @Nullable
  private static TextRange getSpecifiersRange(@NotNull ES6ImportDeclaration es6ImportDeclaration) {
    // Returns null when there are no named imports. Otherwise it returns their span relative to
    // their parent, for example start 7 and length 10 giving [7,17).
    ES6NamedImports namedImports = es6ImportDeclaration.getNamedImports();
    if (namedImports == null) return null;
    TextRange textRange = namedImports.getTextRange();
    int namedImportsStart = namedImports.getStartOffsetInParent();
    return new TextRange(namedImportsStart, namedImportsStart + textRange.getLength());
  }

  @NotNull
  private static LocalQuickFixAndIntentionActionOnPsiElement createRemoveImportFix(@NotNull ES6ImportDeclaration importDeclaration) {
    // Removes the whole declaration node.
    return JSFixFactory.getInstance().removeASTNodeFix("javascript.unused.import.remove", importDeclaration);
  }


  /**
   * Deletes one binding or specifier while leaving the rest of the declaration in place.
   */
  private static class DeleteImportPartFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    protected DeleteImportPartFix(@Nullable PsiElement element) {
      super(element);
    }

    @Override
    @NotNull
    public String getText() {
      return JSBundle.message("javascript.unused.import.remove.specifier");
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // Only an import or export declaration part is deleted. Any other start element is left
      // untouched.
      if (startElement instanceof ES6ImportExportDeclarationPart) {
        startElement.delete();
      }
    }

    @Override
    @Nls
    @NotNull
    public String getFamilyName() {
      // The family name is the same text as the quick fix's own text.
      return getText();
    }
  }
}
