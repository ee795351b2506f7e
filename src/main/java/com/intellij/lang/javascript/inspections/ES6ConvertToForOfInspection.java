/*
 * Flags for-in loops over values whose type is an iterable collection and offers a quick fix
 * converting them to for-of. The visitor skips for-each forms, non-ES6 contexts and loops without
 * a loop variable name, then infers the collection's type, resolving a plain reference to its
 * declaration first. The problem is registered only when the fix is available, with the highlight
 * clipped to the loop header.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.intentions.ES6CoolRefactoring;
import com.intellij.lang.javascript.intentions.JSConvertToForEachIntention;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class ES6ConvertToForOfInspection extends JSInspection implements ES6CoolRefactoring {
  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSForInStatement(final JSForInStatement node) {
        if (node.isForEach()) return;
        if(!ES6CoolRefactoring.isEs6Compatible(node)) return;

        // The first part of the pair is the loop variable name; null means there is nothing to
        // convert.
        final String iteratorName = JSConvertToForEachIntention.getForInVarName(node).getFirst();
        if (iteratorName == null) return;

        final JSExpression collectionExpression = node.getCollectionExpression();
        PsiElement elementToBeResolved = null;
        // A reference is typed through its resolved declaration, used only if valid and named; an
        // unresolved name ends the check, while any other expression is typed directly.
        if (collectionExpression instanceof JSReferenceExpression) {
          final PsiElement resolved = ((JSReferenceExpression)collectionExpression).resolve();
          if (resolved != null && resolved.isValid() && resolved instanceof JSNamedElement) {
            elementToBeResolved = resolved;
          }
        }
        else {
          elementToBeResolved = collectionExpression;
        }
        if (elementToBeResolved == null) return;
        final JSType jsType = JSResolveUtil.getElementJSType(elementToBeResolved);

        if (jsType == null || !JSTypeUtils.isIterableCollectionType(jsType)) return;

        final ES6ConvertForInToForOfQuickFix fix = new ES6ConvertForInToForOfQuickFix(node);
        if (fix.isAvailable(node.getProject(), null, node.getContainingFile())) {
          JSStatement body = node.getBody();
          // Without a body, the first nested statement stands in; with neither, range stays null
          // and the whole statement is highlighted.
          if (body == null) {
            body = PsiTreeUtil.findChildOfType(node, JSStatement.class);
          }
          // Highlight only the loop header; if the body starts on a later line, stop at the end of the preceding line
          TextRange range = body == null ? null : new TextRange(
            0, body.getStartOffsetInParent() - 1
          );
          if (body != null) {
            final Document document = PsiDocumentManager.getInstance(holder.getProject()).getDocument(session.getFile());
            if (document != null) {
              int startLine = document.getLineNumber(body.getTextRange().getStartOffset() - 1);
              int statementStart = node.getTextRange().getStartOffset();
              if (startLine > document.getLineNumber(statementStart) && startLine > 0) {
                // Made relative to the statement start because registerProblem takes a range
                // within the element.
                int lineEnd = document.getLineEndOffset(startLine - 1) - statementStart;
                range = new TextRange(0, lineEnd);
              }
            }
          }

          holder.registerProblem(
            node,
            range,
            JSBundle.message("js.convert.for.in.to.for.of.inspection.text"),
            fix
          );
        }
      }
    };
  }
}
