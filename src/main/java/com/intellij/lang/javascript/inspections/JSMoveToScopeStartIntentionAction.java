/*
 * Quick fix that hoists the declarations of a var statement to the start of its containing
 * function, leaving any initializers behind as plain assignments. applyFix collects the
 * initialized variables as source text and builds a declaration list from all the names, with type
 * annotations in typed dialects. It then rewrites or deletes the original statement through the
 * document. After committing, it finds the function's first statement again. If single-statement
 * mode is on and that statement is a var statement, the names are appended to it; otherwise a new
 * var statement is inserted before it.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class JSMoveToScopeStartIntentionAction implements LocalQuickFix {
  /**
   * When true, the hoisted names join an existing leading var statement instead of forming a
   * statement of their own.
   */
  private final boolean myMakeSingleVarStatement;

  public JSMoveToScopeStartIntentionAction(boolean makeSingleVarStatement) {
    myMakeSingleVarStatement = makeSingleVarStatement;
  }

  @Override
  public @NotNull String getFamilyName() {
    return JSBundle.message("js.move.to.scope.start");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final JSVarStatement varStatement = (JSVarStatement)descriptor.getPsiElement();
    final PsiFile file = varStatement.getContainingFile();
    StringBuilder assignments = new StringBuilder();

    Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    if (document == null) return;

    JSVariable prev = null;

    // Example: for var a = 1, b, c = 2; this builds a = 1, c = 2. When c is reached, prev is b, so
    // the copied gap is the text between b and c, and b is dropped.
    for (JSVariable jsVariable : varStatement.getVariables()) {
      if (jsVariable.hasInitializer()) {
        if (prev != null && assignments.length() > 0) {
          assignments.append( document.getText(new TextRange(prev.getTextRange().getEndOffset(), jsVariable.getTextRange().getStartOffset())) );
        }
        assignments.append( jsVariable.getText() );
      }
      prev = jsVariable;
    }
    // A semicolon is added only if the original statement had one and some assignment remains to
    // be written.
    if (varStatement.getNode().findChildByType(JSTokenTypes.SEMICOLON) != null && assignments.length() > 0) {
      assignments.append(";");
    }

    JSFunction function = PsiTreeUtil.getParentOfType(varStatement, JSFunction.class);
    // This anchor only chooses the declaration prefix; it is found again after the edits below,
    // because those edits change the tree.
    JSStatement anchor = JSDeclarationsAtScopeStartInspection.findContainingFunctionFirstStatement(varStatement);

    if (anchor == null) return;
    StringBuilder declarations;

    // With the ", " prefix the text continues an existing var list, for example ", a, b";
    // otherwise it reads "var a, b".
    if (myMakeSingleVarStatement && anchor instanceof JSVarStatement) {
      declarations = buildDeclarations(", ", varStatement);
    }
    else {
      declarations = buildDeclarations(VAR_STATEMENT_START, varStatement);
    }

    // Replacing by text keeps the initializers exactly as written, including whatever text sat
    // between them.
    if (assignments.length() > 0) {
      document.replaceString(
        varStatement.getTextRange().getStartOffset(),
        varStatement.getTextRange().getEndOffset(),
        assignments);
    }
    else {
      // The fixer is created while the statement still exists and applied after deletion, to tidy
      // the first line break around the removed statement.
      final FormatFixer ff = FormatFixer.create(varStatement, FormatFixer.Mode.FirstLinebreak);
      varStatement.delete();
      ff.fixFormat();
    }
    // The document edit above leaves the PSI stale, so documents are committed before the tree is
    // queried again.
    PsiDocumentManager.getInstance(project).commitAllDocuments();

    anchor = JSDeclarationsAtScopeStartInspection.findContainingFunctionFirstStatement(function);

    if (myMakeSingleVarStatement && anchor instanceof JSVarStatement) {
      JSVarStatement firstVarStatement = (JSVarStatement)anchor;

      JSVariable [] vars = firstVarStatement.getVariables();
      // The names go in as raw text right after the end of the last variable, which places them
      // before that statement's semicolon.
      JSVariable lastVar = vars[vars.length - 1];

      int offset = lastVar.getTextRange().getEndOffset();
      document.insertString(offset, declarations);
      PsiDocumentManager.getInstance(project).commitAllDocuments();
    }
    else if (anchor != null) {
      // Here the prefix is "var ", so the text forms a full statement such as "var a, b;", which
      // is parsed in the anchor's context and added before it.
      declarations.append(";\n");
      JSStatement varStatementNode = JSPsiElementFactory.createJSStatement(
        declarations.toString(),
        anchor
      );
      anchor.getParent().addBefore(varStatementNode, anchor);
    }
    // Releases the document after the PSI insertion so that the document and the tree agree again.
    PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
  }

  private static StringBuilder buildDeclarations(String prefix, JSVarStatement varStatement) {
    StringBuilder declarations = new StringBuilder(prefix);
    boolean firstVar = true;

    for (JSVariable jsVariable : varStatement.getVariables()) {
      if (!firstVar) declarations.append(", ");
      else firstVar = false;
      declarations.append(jsVariable.getName());

      // Type text is appended only in dialects with the TYPES feature and only when a type text is
      // available, giving entries such as a:T.
      if (DialectDetector.hasFeature(jsVariable, JSLanguageFeature.TYPES)) {
        JSType jsType = jsVariable.getJSType();
        String typeText = jsType == null ? null : jsType.getTypeText(JSType.TypeTextFormat.CODE);
        if (typeText != null) {
          declarations.append(":").append(typeText);
        }
      }
    }
    return declarations;
  }

  @NonNls private static final String VAR_STATEMENT_START = "var ";
}
