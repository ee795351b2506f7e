/*
 * Keyword-completion insert handlers share this base, which ties an editor template to the keyword
 * just inserted. handleInsert finds the leaf at the start of the completed item and passes it to
 * the subclass's applyAndCreateTemplate. That method may edit the document itself and may return a
 * template, which the base then starts in the editor. The static helpers inspect the tokens around
 * the keyword and insert text at the caret, committing the document after each edit so later PSI
 * lookups see it.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSEmptyStatement;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSKeywordInsertHandlerBase implements InsertHandler<LookupElement> {

  /**
   * When a template is returned it is started at the caret, and the completion character is
   * dropped so a typed space or paren does not land in front of the template's own text.
   */
  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    PsiFile file = context.getFile();
    PsiElement at = file.findElementAt(context.getStartOffset());

    final Template template = applyAndCreateTemplate(context, file, at);

    if (template != null) {
      final TemplateManager templateManager = TemplateManager.getInstance(context.getProject());
      templateManager.startTemplate(context.getEditor(), template);
      context.setAddCompletionChar(false);
    }
  }

  /**
   * Subclasses may insert text through the helpers below before returning; at may be null when no
   * element exists at the start offset, and returning null means no template is started.
   */
  @Nullable
  protected abstract Template applyAndCreateTemplate(InsertionContext context, PsiFile file, PsiElement at);

  /**
   * Looks at the first non-whitespace, non-comment element after at; true when it is an identifier
   * or reference expression, except in the parameter-list case handled below.
   */
  @Contract("null -> false")
  protected static boolean isFollowedByIdentifierOrReferenceName(@Nullable PsiElement at) {
    PsiElement element = PsiTreeUtil.skipWhitespacesAndCommentsForward(at);
    if (element == null) {
      return false;
    }
    final IElementType elementType = element.getNode().getElementType();
    if (elementType != JSTokenTypes.IDENTIFIER && elementType != JSElementTypes.REFERENCE_EXPRESSION) {
      return false;
    }
    final PsiElement nextSibling = element.getNextSibling();
    if (!(nextSibling instanceof JSParameterList)) {
      return true;
    }
    // An identifier followed by a parameter list, then an error element whose parent is followed
    // by an empty statement, is not counted as a following name.
    final PsiElement afterInvocation = nextSibling.getNextSibling();
    if (afterInvocation instanceof PsiErrorElement &&
        afterInvocation.getParent().getNextSibling() instanceof JSEmptyStatement) {
      return false;
    }
    return true;
  }

  /**
   * Adds a space unless the keyword's next sibling is already a whitespace token, so no double
   * space is produced.
   */
  protected static void insertWhitespaceIfNeeded(@NotNull PsiElement at, @NotNull InsertionContext context) {
    final PsiElement nextSibling = at.getNextSibling();
    if (nextSibling == null || nextSibling.getNode().getElementType() != JSTokenTypes.WHITE_SPACE) {
      insertWhitespace(context);
    }
  }

  public static void insertWhitespace(@NotNull InsertionContext context) {
    insertString(context, " ");
  }

  /**
   * The commit keeps the PSI in step with the editor text, so a template started or an element
   * looked up after this call sees the inserted string.
   */
  public static void insertString(@NotNull InsertionContext context, final String s) {
    EditorModificationUtil.insertStringAtCaret(context.getEditor(), s);
    PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
  }

  /** Checks if element under caret is an identifier starting with given prefix */
  protected static boolean isKeywordWithIdentifierAppended(@Nullable final PsiElement at, @NotNull final String identifierText) {
    if (at == null) return false;
    if (at.getNode().getElementType() != JSTokenTypes.IDENTIFIER) {
      return false;
    }
    // For example, with the keyword typed straight before existing text, the lexer may yield one
    // identifier "classFoo", which starts with "class" and gives true.
    final String text = at.getText();
    return text.startsWith(identifierText);
  }
}
