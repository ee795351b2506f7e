/*
 * Reports comments holding "@flow" that are not the file's Flow flag comment, as judged by
 * FlowJSAnnotation.findFlowFlagComment, and highlights the first "@flow" inside each. The quick
 * fix inserts a fresh "// @flow" line comment at the top of the file. That line goes after any
 * leading whitespace and directive statements. The fix then strips the flag from the reported
 * comment, or deletes the comment when nothing else remains. Insertion happens before the original
 * comment is rewritten.
 */
package com.intellij.lang.javascript.flow.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.flow.FlowJSAnnotation;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.text.CharArrayUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSFlagCommentPlacementInspection extends JSInspection {
  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitComment(final PsiComment comment) {
        // The offset is relative to the comment's own text, which is the frame TextRange.from
        // needs for a range inside the problem element.
        final int flagStart = CharArrayUtil.indexOf(comment.getNode().getChars(), "@flow", 0);
        if (flagStart >= 0 && FlowJSAnnotation.findFlowFlagComment(comment.getContainingFile()) != comment) {
          String message = JSBundle.message("js.flowjs.flag.comment.placement.inspection.error");
          final MoveCommentFix fix = new MoveCommentFix(comment);
          holder.registerProblem(comment,
                                 TextRange.from(flagStart, "@flow".length()),
                                 message,
                                 fix);
        }
      }
    };
  }

  private static class MoveCommentFix extends LocalQuickFixOnPsiElement {

    protected MoveCommentFix(@NotNull PsiElement element) {
      super(element);
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      return JSBundle.message("js.flowjs.flag.comment.placement.inspection.fix");
    }

    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // The anchor starts at the very first child, so with no directives the new comment lands
      // before any leading whitespace.
      PsiElement anchor = file.getFirstChild();
      PsiElement nonSpaceFirstChild = anchor;
      while (nonSpaceFirstChild instanceof PsiWhiteSpace) {
        nonSpaceFirstChild = nonSpaceFirstChild.getNextSibling();
      }

      // Each directive statement, such as 'use strict', is skipped together with the whitespace
      // after it. The anchor then ends on the first non-whitespace element after the last
      // directive, so the flag is placed below the directives.
      while (nonSpaceFirstChild != null && JSPsiImplUtils.isCompilerDirectiveStatement(nonSpaceFirstChild)) {
        nonSpaceFirstChild = nonSpaceFirstChild.getNextSibling();
        while (nonSpaceFirstChild instanceof PsiWhiteSpace) {
          nonSpaceFirstChild = nonSpaceFirstChild.getNextSibling();
        }
        anchor = nonSpaceFirstChild;
      }

      // startElement is the reported comment. The new flag is inserted first, and only then is the
      // old one edited or deleted.
      file.addBefore(getSimpleComment(file.getProject()), anchor);
      updateComment((PsiComment)startElement);
    }

    /**
     * Parses fixed comment text in the Flow dialect. The assert relies on that text always
     * yielding a tree.
     */
    private static PsiElement getSimpleComment(@NotNull Project project) {
      //creates the comment "// @flow"
      ASTNode node = JSChangeUtil.createJSTreeFromText(
        project, "// @flow", JavaScriptSupportLoader.FLOW_JS
      );
      assert node != null;
      return node.getPsi();
    }

    @Nullable
    private static PsiElement createNewComment(@NotNull Project project, @NotNull String newText) {
      ASTNode node = JSChangeUtil.createJSTreeFromText(
        project, newText, JavaScriptSupportLoader.FLOW_JS
      );
      return node != null ? node.getPsi() : null;
    }

    private static void updateComment(@NotNull PsiComment comment) {
      //deletes the comment if it holds nothing but '@flow', otherwise removes '@flow' from it
      String commentText = comment.getText();
      commentText = commentText.replace("@flow", "");
      commentText = commentText.replaceAll("[/* \n]", "");
      if (commentText.isEmpty()) {
         comment.delete();
      }
      else {
        String[] elements = comment.getText().split("\n");
        StringBuilder newElement = new StringBuilder();
        for (int i = 0; i < elements.length; i++) {
          String element = elements[i];
          boolean isFlow = false;
          if (element.contains("@flow")) {
            element = element.replace("@flow", "");
            isFlow = true;
          }
          // A line that held the flag is kept only if it holds a block comment opener or closer,
          // or something other than comment markers remains, so e.g. " * @flow" lines vanish
          // from block comments.
          if (!isFlow || element.contains("/*") || element.contains("*/") ||
              !element.replaceAll("[/* ]", "").isEmpty()) {
            newElement.append(element);
            // A newline is appended only after kept lines that are not the last one, so the
            // original line breaks between them are preserved.
            if (i < elements.length - 1) {
              newElement.append("\n");
            }
          }
        }
        PsiElement newComment = createNewComment(comment.getProject(), newElement.toString());
        if (newComment != null) {
          comment.replace(newComment);
        }
      }
    }
  }
}
