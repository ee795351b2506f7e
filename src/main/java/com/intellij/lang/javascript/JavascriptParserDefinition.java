package com.intellij.lang.javascript;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lang.javascript.parsing.JSParser;
import com.intellij.lang.javascript.psi.impl.JSFileImpl;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocTagImpl;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocTagValueImpl;
import com.intellij.lang.javascript.types.PsiGenerator;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

/**
 * Parser definition of the base JavaScript language, and the base of the dialects' definitions,
 * which replace the lexer, the parser and the file node type.
 */
public class JavascriptParserDefinition implements ParserDefinition {
  /**
   * Only the JavaScript whitespace token; the doc lexer's DOC_SPACE is not included.
   */
  private static final TokenSet WHITESPACES = TokenSet.create(JSTokenTypes.WHITE_SPACE);

  @Override
  @NotNull
  public Lexer createLexer(Project project) {
    // The base language lexes with the E4X options, the fallback used when no dialect can be
    // detected.
    return new JSFlexAdapter(JavascriptLanguage.E4X_OPTION_HOLDER);
  }

  @Override
  @NotNull
  public PsiParser createParser(Project project) {
    return new JSParser(null);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return JSFileElementTypes.FILE;
  }

  @Override
  @NotNull
  public TokenSet getWhitespaceTokens() {
    return WHITESPACES;
  }

  @Override
  @NotNull
  public TokenSet getCommentTokens() {
    return JSTokenTypes.COMMENTS;
  }

  @Override
  @NotNull
  public TokenSet getStringLiteralElements() {
    return JSTokenTypes.STRING_LITERALS;
  }

  /**
   * Nodes whose element type builds its own PSI get it from there; the tags of documentation
   * comments get theirs here, anything else a plain wrapper.
   */
  @Override
  @NotNull
  public PsiElement createElement(ASTNode node) {
    final IElementType type = node.getElementType();
    // A generator may return null for a node; the node then falls through to the checks below.
    if (type instanceof PsiGenerator) {
      final PsiElement element = ((PsiGenerator<?>)type).construct(node);
      if (element != null) return element;
    }
    if (type == JSDocTokenTypes.DOC_TAG) return new JSDocTagImpl(node);
    if (type == JSDocTokenTypes.DOC_TAG_VALUE) return new JSDocTagValueImpl(node);
    // Any other node gets a generic wrapper with no JavaScript-specific behaviour.
    return new ASTWrapperPsiElement(node);
  }

  @Override
  public PsiFile createFile(FileViewProvider viewProvider) {
    return new JSFileImpl(viewProvider);
  }

  /**
   * The node of a GWT reference "@pkg.Class::member": a reference expression of that type.
   */
  @NotNull
  public static ASTNode createGwtReferenceExpression(@NotNull IElementType type) {
    return new JSReferenceExpressionImpl(type);
  }
}
