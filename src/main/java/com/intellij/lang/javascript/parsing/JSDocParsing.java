package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the tree of a documentation comment from the tokens of JSDocLexer: the comment node holds
 * its text and one DOC_TAG node per tag, and a tag holds the type in braces and a DOC_TAG_VALUE
 * node for the name after it.
 */
public final class JSDocParsing {
  private JSDocParsing() {
  }

  public static void parseJSDoc(@NotNull PsiBuilder builder) {
    PsiBuilder.Marker root = builder.mark();
    // Text outside tags is skipped token by token and stays directly under the comment node.
    while (!builder.eof()) {
      if (builder.getTokenType() == JSDocTokenTypes.DOC_TAG_NAME) {
        parseTag(builder);
      }
      else {
        builder.advanceLexer();
      }
    }
    root.done(JSTokenTypes.DOC_COMMENT);
  }

  private static void parseTag(@NotNull PsiBuilder builder) {
    PsiBuilder.Marker tag = builder.mark();
    // Consumes the tag name itself.
    builder.advanceLexer();

    // The type comes before the name, as in @param {string} name; either one may be absent.
    if (builder.getTokenType() == JSDocTokenTypes.DOC_LBRACE) {
      parseType(builder);
    }
    if (builder.getTokenType() == JSDocTokenTypes.DOC_TAG_VALUE_TOKEN) {
      PsiBuilder.Marker value = builder.mark();
      builder.advanceLexer();
      value.done(JSDocTokenTypes.DOC_TAG_VALUE);
    }
    // The rest of the tag, its description, is taken up to the next tag or the comment end, so
    // each tag node spans its own text.
    while (!builder.eof() &&
           builder.getTokenType() != JSDocTokenTypes.DOC_TAG_NAME &&
           builder.getTokenType() != JSDocTokenTypes.DOC_COMMENT_END) {
      builder.advanceLexer();
    }
    tag.done(JSDocTokenTypes.DOC_TAG);
  }

  /**
   * A type in braces; the braces of nested record types are matched, an unclosed type is an error.
   */
  private static void parseType(@NotNull PsiBuilder builder) {
    // depth counts open braces. The first token is always the opening brace, so the loop runs at
    // least once. For {{a: number}} depth goes 1, 2, 1, 0 and the loop stops after the last brace.
    int depth = 0;
    do {
      IElementType type = builder.getTokenType();
      if (type == JSDocTokenTypes.DOC_LBRACE) depth++;
      else if (type == JSDocTokenTypes.DOC_RBRACE) depth--;
      builder.advanceLexer();
    }
    // A new tag or the comment end stops an unclosed type and is left for the caller to read.
    while (depth > 0 && !builder.eof() && builder.getTokenType() != JSDocTokenTypes.DOC_COMMENT_END &&
           builder.getTokenType() != JSDocTokenTypes.DOC_TAG_NAME);
    if (depth > 0) {
      builder.error(JSBundle.message("javascript.parser.message.expected.rbrace"));
    }
  }

  /**
   * True for an element inside a documentation comment.
   */
  public static boolean isInsideJSDoc(@Nullable PsiElement element) {
    // Stops at the file, so the walk never goes beyond it.
    for (PsiElement e = element; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      if (e instanceof JSDocComment) return true;
    }
    return false;
  }
}
