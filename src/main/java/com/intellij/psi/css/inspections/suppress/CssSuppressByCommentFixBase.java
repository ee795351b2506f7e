/*
 * isAvailable and applyFix both ask the subclass's getContainer for the element to suppress.
 * applyFix steps back past whitespace on the same line to find the preceding sibling. A matching
 * suppression comment there is replaced by one with this fix's id appended; otherwise a fresh
 * comment is written. The new token is inserted under the container's parent, just before the
 * container, inside a write command.
 */
package com.intellij.psi.css.inspections.suppress;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.css.CssElementFactory;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suppresses an inspection (or all of them) for a statement, ruleset or at-rule by writing
 * "/* noinspection id *&#47;" before it; an existing suppression comment there gets the id added.
 */
abstract class CssSuppressByCommentFixBase implements SuppressQuickFix {
  /**
   * This one keyword feeds the match pattern, the strip pattern and the written text, so all three
   * stay in step.
   */
  @NonNls private static final String SUPPRESS_TAG = "noinspection";
  /**
   * The id that suppresses every inspection.
   */
  @NonNls static final String ALL_TOOLS = "ALL";

  /**
   * The id that gets written or appended: either a single tool id or ALL.
   */
  @NotNull private final String myToolId;

  protected CssSuppressByCommentFixBase(@NotNull String toolId) {
    myToolId = toolId;
  }

  /**
   * The element the suppression applies to.
   */
  @Nullable
  protected abstract PsiElement getContainer(@Nullable PsiElement context);

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull PsiElement context) {
    // An invalid context, or one without a container, gets no offer.
    return context.isValid() && getContainer(context) != null;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement container = getContainer(descriptor.getPsiElement());
    // With no parent there is no place for addBefore, so nothing is written.
    if (container == null || container.getParent() == null) return;
    WriteCommandAction.writeCommandAction(project, container.getContainingFile()).run(() -> {
      PsiElement prev = container.getPrevSibling();
      while (prev instanceof PsiWhiteSpace && !prev.getText().contains("\n")) prev = prev.getPrevSibling();
      String text;
      // Regex "." skips line breaks, so only a single-line comment matches. There must also be
      // whitespace after the keyword.
      if (prev instanceof PsiComment && prev.getText().matches("/\\*\\s*" + SUPPRESS_TAG + "\\s+.*\\*/")) {
        String ids = prev.getText().replaceFirst("/\\*\\s*" + SUPPRESS_TAG + "\\s+", "").replaceFirst("\\s*\\*/$", "");
        text = "/* " + SUPPRESS_TAG + " " + ids + "," + myToolId + " */";
        // The old comment is deleted so that only the merged one remains.
        prev.delete();
      }
      else {
        text = "/* " + SUPPRESS_TAG + " " + myToolId + " */";
      }
      // The token is built in the container's language, so it fits the file's dialect.
      PsiElement comment = CssElementFactory.getInstance(project).createToken(text, container.getLanguage());
      container.getParent().addBefore(comment, container);
    });
  }
}
