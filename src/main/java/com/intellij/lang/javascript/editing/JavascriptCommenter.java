package com.intellij.lang.javascript.editing;

import com.intellij.lang.CodeDocumentationAwareCommenter;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.psi.PsiComment;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Comment markers of JavaScript and its dialects: line comments start with two slashes, block
 * comments are enclosed in slash-star and star-slash, and JSDoc comments open with slash-star-star
 * and go on with a star on each line.
 */
public class JavascriptCommenter implements CodeDocumentationAwareCommenter {
  @Nullable
  @Override
  public String getLineCommentPrefix() {
    return "//";
  }

  @Nullable
  @Override
  public String getBlockCommentPrefix() {
    return "/*";
  }

  @Nullable
  @Override
  public String getBlockCommentSuffix() {
    return "*/";
  }

  @Nullable
  @Override
  public String getDocumentationCommentPrefix() {
    return "/**";
  }

  @Nullable
  @Override
  public String getDocumentationCommentLinePrefix() {
    // Each JSDoc line between the opening and closing markers starts with this, after its
    // indentation.
    return "*";
  }

  @Nullable
  @Override
  public String getDocumentationCommentSuffix() {
    return "*/";
  }

  @Override
  public boolean isDocumentationComment(@NotNull PsiComment element) {
    // Decided by the element's class, not by its text: only JSDocComment elements count as
    // documentation.
    return element instanceof JSDocComment;
  }

  @Nullable
  @Override
  public IElementType getLineCommentTokenType() {
    // These token types must stay paired with the prefixes above, one for each comment kind.
    return JSTokenTypes.END_OF_LINE_COMMENT;
  }

  @Nullable
  @Override
  public IElementType getBlockCommentTokenType() {
    return JSTokenTypes.C_STYLE_COMMENT;
  }

  @Nullable
  @Override
  public IElementType getDocumentationCommentTokenType() {
    return JSTokenTypes.DOC_COMMENT;
  }
}
