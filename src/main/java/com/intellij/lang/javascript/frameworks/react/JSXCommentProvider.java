/*
 * Chooses the line commenter for JSX files. The first visible element on the line of the selection
 * start decides the choice. If that element sits in a tag body, a commenter using brace-wrapped
 * block comments is returned; otherwise the plain JavaScript commenter is returned. The JSX
 * commenter also locates its own prefix and suffix pairs so they can be removed on uncomment, and
 * it forces indented line comments.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.generation.IndentedCommenter;
import com.intellij.lang.Commenter;
import com.intellij.lang.CustomUncommenter;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.editing.JavascriptCommenter;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.templateLanguages.MultipleLangCommentProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.SmartList;
import com.intellij.util.text.CharArrayUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSXCommentProvider implements MultipleLangCommentProvider {

  @Nullable
  @Override
  public Commenter getLineCommenter(PsiFile file, Editor editor, Language lineStartLanguage, Language lineEndLanguage) {
    PsiElement at = findFirstElementOnLine(file, editor);
    // A new commenter is created on each call, and the tag-body test alone picks between the two
    // kinds.
    return isTagBodyContext(at) ? new JSXCommenter() : new JavascriptCommenter();
  }

  /**
   * The boolean expression groups as (tag && not in attribute && not a comment && no script) ||
   * isJsxComment. A null element therefore yields false: tag is null, the && chain stops before
   * at.getParent(), and isJsxComment handles null.
   */
  public static boolean isTagBodyContext(@Nullable PsiElement at) {
    XmlTag tag = PsiTreeUtil.getParentOfType(at, XmlTag.class, false);
    // The script lookup stops at the nearest tag, so only script embedded below the current tag
    // counts. A leading brace that opens embedded content skips the lookup, so a line beginning
    // with "{" inside a tag body still counts as tag body.
    JSEmbeddedContent script = notAtScriptStart(at) ? PsiTreeUtil.getParentOfType(at, JSEmbeddedContent.class, false, XmlTag.class)
                                                    : null;
    return tag != null &&
           !(at.getParent() instanceof XmlAttribute) &&
           !(at instanceof PsiComment) &&
           script == null ||
           isJsxComment(at);
  }

  /**
   * Returns false for null, and for a left brace whose parent is embedded content.
   */
  private static boolean notAtScriptStart(PsiElement at) {
    return at != null && (at.getNode().getElementType() != JSTokenTypes.LBRACE || !(at.getParent() instanceof JSEmbeddedContent));
  }

  /**
   * Recognises a brace-wrapped comment that the parser sees as an empty object literal: the
   * element's parent is an object literal without properties, and its next sibling is a comment.
   */
  private static boolean isJsxComment(@Nullable PsiElement at) {
    PsiElement parent = at != null ? at.getParent() : null;
    return parent instanceof JSObjectLiteralExpression &&
           ((JSObjectLiteralExpression)parent).getFirstProperty() == null &&
           at.getNextSibling() instanceof PsiComment;
  }

  @Nullable
  private static PsiElement findFirstElementOnLine(PsiFile file, Editor editor) {
    Document document = editor.getDocument();
    int number = document.getLineNumber(editor.getSelectionModel().getSelectionStart());
    int offset = document.getLineStartOffset(number);
    PsiElement at = file.findElementAt(offset);
    // Leading indentation is whitespace, so the next visible leaf is used instead. If that leaf
    // starts on a later line, as after a blank line, the whitespace itself is returned.
    if (at instanceof PsiWhiteSpace) {
      PsiElement next = PsiTreeUtil.nextVisibleLeaf(at);
      return next != null && document.getLineNumber(next.getTextRange().getStartOffset()) == number ? next : at;
    }
    return at;
  }

  @Override
  public boolean canProcess(PsiFile file, FileViewProvider viewProvider) {
    // CoffeeScript files are excluded even when JSX detection matches them.
    return DialectDetector.isJSX(file) && !DialectDetector.isCoffeeScript(file);
  }

  private static class JSXCommenter extends JavascriptCommenter implements CustomUncommenter, IndentedCommenter {

    @Override
    public String getLineCommentPrefix() {
      return null;
    }

    @NotNull
    @Override
    public String getBlockCommentPrefix() {
      return "{/*";
    }

    @NotNull
    @Override
    public String getBlockCommentSuffix() {
      return "*/}";
    }

    @Nullable
    @Override
    public TextRange findMaximumCommentedRange(@NotNull CharSequence text) {
      int start = CharArrayUtil.indexOf(text, getBlockCommentPrefix(), 0);
      int end = CharArrayUtil.lastIndexOf(text, getBlockCommentSuffix(), text.length());
      return start >= 0 && end >= start ? new TextRange(start, end + getBlockCommentSuffix().length()) : null;
    }

    @NotNull
    @Override
    public Collection<? extends Couple<TextRange>> getCommentRangesToDelete(@NotNull CharSequence text) {
      SmartList<Couple<TextRange>> result = new SmartList<>();

      // end is also where the next prefix search begins, so each pass resumes from the previous
      // suffix.
      int start = 0, end = 0;

      while (start >= 0 && end >= start) {

        start = CharArrayUtil.indexOf(text, getBlockCommentPrefix(), end);
        end = CharArrayUtil.indexOf(text, getBlockCommentSuffix(), start);

        // This check repeats the loop test so that a failed search on the last pass adds no pair.
        if (start >= 0 && end >= start) {
          result.add(Couple.of(new TextRange(start, start + getBlockCommentPrefix().length()),
                               new TextRange(end, end + getBlockCommentSuffix().length())));
        }
      }
      return result;
    }

    @Nullable
    @Override
    public Boolean forceIndentedLineComment() {
      // Line comments are placed at the code's indentation instead of at column zero.
      return Boolean.TRUE;
    }

    @Nullable
    @Override
    public Boolean forceIndentedBlockComment() {
      return null;
    }
  }
}
