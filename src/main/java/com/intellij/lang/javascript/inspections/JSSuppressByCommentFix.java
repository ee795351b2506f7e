package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.actions.SuppressByCommentFix;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSInheritedLanguagesHelper;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiParserFacade;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

public class JSSuppressByCommentFix extends SuppressByCommentFix {
  public JSSuppressByCommentFix(final HighlightDisplayKey key, Class<? extends PsiElement> suppressionHolderClass) {
    super(key, suppressionHolderClass);
  }

  @Override
  protected void createSuppression(@NotNull Project project, @NotNull PsiElement element, @NotNull PsiElement container) throws IncorrectOperationException {
    final String text = getSuppressText();
    suppressByComment(project, element, container, text);
  }


  /**
   * The comment prefix and language come from the element, but the comment goes into the
   * container's parent, just before the container, so the container must have a parent.
   */
  public static void suppressByComment(@NotNull Project project,@NotNull  final PsiElement element, @NotNull final PsiElement container, @NotNull String commentText) {
    final PsiParserFacade parserFacade = PsiParserFacade.SERVICE.getInstance(project);
    final String text = JSCodeStyleSettings.getLineCommentPrefix(element) + commentText;
    final Language language = JSInheritedLanguagesHelper.getLanguage(element);
    final PsiComment comment = parserFacade.createLineOrBlockCommentFromText(language, text);
    container.getParent().addBefore(comment, container);
  }

  @NotNull
  @Override
  protected String getSuppressText() {
    return "noinspection " + myID;
  }
}
