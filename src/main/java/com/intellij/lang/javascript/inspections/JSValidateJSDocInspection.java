/*
 * Checks JSDoc comments, tags and tag values, reporting each reference that fails to resolve,
 * except parameter references. It also turns parse errors found inside JSDoc into problems placed
 * on the error's parent element. All three JSDoc visits share checkReferences.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.daemon.impl.analysis.XmlHighlightVisitor;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.parsing.JSDocParsing;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocParamReference;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiReference;

import org.jetbrains.annotations.NotNull;

public class JSValidateJSDocInspection extends JSInspection {
  @NotNull
  @Override
  public String getDisplayName() {
    return JSBundle.message("js.validate.jsdoc.inspection.name");
  }

  @NotNull
  @Override
  protected JSElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    final JSElementVisitor result = new JSElementVisitor() {
      @Override public void visitJSDocTagValue(JSDocTagValue tagValue) {
        checkReferences(tagValue, holder);
      }

      @Override public void visitJSDocTag(JSDocTag tagValue) {
        checkReferences(tagValue, holder);
      }

      @Override public void visitJSDocComment(JSDocComment docComment) {
        checkReferences(docComment, holder);
      }

      @Override
      public void visitErrorElement(PsiErrorElement element) {
        // Parse errors outside JSDoc are ignored by this inspection.
        if (JSDocParsing.isInsideJSDoc(element)) {
          PsiElement parent = element.getParent();
          int offset = element.getStartOffsetInParent();
          TextRange expected = parent.getTextRange();
          // The range is relative to the parent and normally one character wide; when the error
          // sits at the parent's very end it is empty. With a parent of length 10, an error at
          // offset 4 gives 4..5, while one at offset 10 gives 10..10.
          final TextRange range = new TextRange(offset, offset + (offset == expected.getLength() ? 0:1));
          // The problem is registered on the parent with the parser's own error text.
          holder.registerProblem(parent, range, element.getErrorDescription());
        }
      }
    };
    return result;
  }

  private static void checkReferences(PsiElement tagValue, ProblemsHolder holder) {
    final PsiReference[] references = tagValue.getReferences();
    for(PsiReference ref:references) {
      // Parameter-name references are skipped entirely and never reported here.
      if (!(ref instanceof JSDocParamReference)) {
        // Only references that hasBadResolve rejects are reported, using the standard
        // unresolved-reference message.
        if (XmlHighlightVisitor.hasBadResolve(ref, false)) {
          holder.registerProblem(ref, ProblemsHolder.unresolvedReferenceMessage(ref), ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
        }
      }
    }
  }
}
