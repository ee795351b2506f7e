// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.lang.CodeDocumentationAwareCommenter;
import com.intellij.lang.Commenter;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Enter in the editor: the registered delegates before the line break, the line break (continuing a documentation
 * comment that the caret is in, as its language's commenter tells), the delegates after it. The new line is not
 * indented here.
 */
public class EnterHandler extends EditorActionHandler {
  private static final ExtensionPointName<EnterHandlerDelegate> DELEGATES = ExtensionPointName.create("com.intellij.enterHandlerDelegate");
  private static final LanguageExtension<Commenter> COMMENTERS = new LanguageExtension<>("com.intellij.lang.commenter");

  private final EditorActionHandler myOriginalHandler;

  public EnterHandler(@Nullable EditorActionHandler originalHandler) {
    myOriginalHandler = originalHandler;
  }

  public void executeWriteAction(@NotNull Editor editor, @Nullable Caret caret, @NotNull DataContext dataContext) {
    PsiFile file = CommonDataKeys.PSI_FILE.getData(dataContext);
    Ref<Integer> caretOffset = Ref.create(editor.getCaretModel().getOffset());
    Ref<Integer> caretAdvance = Ref.create(0);
    if (file != null) {
      for (EnterHandlerDelegate delegate : DELEGATES.getExtensionList()) {
        EnterHandlerDelegate.Result result = delegate.preprocessEnter(file, editor, caretOffset, caretAdvance, dataContext, myOriginalHandler);
        if (result == EnterHandlerDelegate.Result.Stop) return;
        if (result != EnterHandlerDelegate.Result.Continue) break;
      }
    }
    int offset = caretOffset.get() + caretAdvance.get();
    String[] lineBreak = lineBreak(file, getLanguage(dataContext), editor.getDocument(), offset);
    editor.getDocument().insertString(offset, lineBreak[0] + lineBreak[1]);
    editor.getCaretModel().moveToOffset(offset + lineBreak[0].length());
    if (file != null) {
      for (EnterHandlerDelegate delegate : DELEGATES.getExtensionList()) {
        if (delegate.postProcessEnter(file, editor, dataContext) == EnterHandlerDelegate.Result.Stop) break;
      }
    }
  }

  /**
   * The text to put before the caret and after it: a line break; in a documentation comment the new line starts with
   * the comment's line prefix, under the comment's start, and a comment left open is closed on the line after.
   */
  @NotNull
  private static String[] lineBreak(@Nullable PsiFile file, @Nullable Language language, @NotNull Document document, int offset) {
    String[] plain = {"\n", ""};
    Commenter commenter = language == null ? null : COMMENTERS.forLanguage(language);
    if (file == null || offset == 0 || !(commenter instanceof CodeDocumentationAwareCommenter)) return plain;
    CodeDocumentationAwareCommenter documentation = (CodeDocumentationAwareCommenter)commenter;
    String prefix = documentation.getDocumentationCommentPrefix();
    String linePrefix = documentation.getDocumentationCommentLinePrefix();
    String suffix = documentation.getDocumentationCommentSuffix();
    PsiComment comment = PsiTreeUtil.getParentOfType(file.findElementAt(offset - 1), PsiComment.class, false);
    if (prefix == null || linePrefix == null || suffix == null || comment == null || !documentation.isDocumentationComment(comment)) {
      return plain;
    }
    String text = document.getText();
    int start = comment.getTextRange().getStartOffset();
    int end = Math.min(comment.getTextRange().getEndOffset(), text.length());
    if (offset < start + prefix.length() || offset > end) return plain;
    // an open comment runs on to the end of the next one, or of the file
    String body = text.substring(start + prefix.length(), end);
    boolean closed = body.endsWith(suffix) && !body.contains(String.valueOf(commenter.getBlockCommentPrefix()));
    if (closed && offset > end - suffix.length()) return plain;
    int lineStart = text.lastIndexOf('\n', start - 1) + 1;
    String indent = text.substring(lineStart, start).replaceAll("\\S", " ") + " ";
    return new String[]{"\n" + indent + linePrefix + " ", closed ? "" : "\n" + indent + suffix};
  }

  /**
   * The language at the caret of the editor in the data context: that of the element that holds the token there, as a
   * token may be shared by several languages; the file's language when there is no editor or nothing at the caret.
   */
  @Nullable
  public static Language getLanguage(@NotNull DataContext dataContext) {
    PsiFile file = CommonDataKeys.PSI_FILE.getData(dataContext);
    if (file == null) return null;
    Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    PsiElement element = editor == null ? null : file.findElementAt(editor.getCaretModel().getOffset());
    if (element != null && element.getFirstChild() == null && element.getParent() != null) element = element.getParent();
    return element == null ? file.getLanguage() : element.getLanguage();
  }
}
