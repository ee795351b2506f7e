package com.intellij.lang.css;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.impl.CssFileImpl;
import com.intellij.psi.css.impl.parsing.CssParser2;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.css.impl.util.CssLexer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

/**
 * How CSS is parsed: with the CSS lexer and CssParser2; the file node holds the stylesheet as a
 * lazily parsed node, whose declaration blocks are lazily parsed in turn.
 */
public class CSSParserDefinition implements ParserDefinition {
  /**
   * Only quoted CSS strings count as string literals.
   */
  private static final TokenSet STRING_LITERALS = TokenSet.create(CssElementTypes.CSS_STRING_TOKEN);

  @NotNull
  @Override
  public Lexer createLexer(Project project) {
    return new CssLexer();
  }

  @NotNull
  @Override
  public PsiParser createParser(Project project) {
    return new CssParser2();
  }

  @Override
  public IFileElementType getFileNodeType() {
    return CssElementTypes.CSS_FILE;
  }

  @NotNull
  @Override
  public TokenSet getWhitespaceTokens() {
    return CssElementTypes.WHITESPACES;
  }

  @NotNull
  @Override
  public TokenSet getCommentTokens() {
    return CssElementTypes.COMMENTS;
  }

  @NotNull
  @Override
  public TokenSet getStringLiteralElements() {
    return STRING_LITERALS;
  }

  /**
   * The element of a node of a stub type. Other CSS nodes are their own elements, except the node
   * that holds a stylesheet before it is parsed.
   */
  @NotNull
  @Override
  public PsiElement createElement(ASTNode node) {
    IElementType type = node.getElementType();
    // Stub element types build their own element classes.
    if (type instanceof CssStubElementType) {
      return ((CssStubElementType<?, ?>)type).createElement(node);
    }
    // Every other node gets a generic wrapper.
    return new ASTWrapperPsiElement(node);
  }

  @Override
  public PsiFile createFile(FileViewProvider viewProvider) {
    return new CssFileImpl(viewProvider);
  }

  @Override
  public SpaceRequirements spaceExistenceTypeBetweenTokens(ASTNode left, ASTNode right) {
    IElementType leftType = left.getElementType();
    IElementType rightType = right.getElementType();
    // two names, or a name and a number, run together without a space between them
    if (CssElementTypes.NAME_TOKEN_TYPES.contains(leftType) &&
        (CssElementTypes.NAME_TOKEN_TYPES.contains(rightType) || rightType == CssElementTypes.CSS_NUMBER)) {
      // Without a space the tokens would lex as one: "a b" would become "ab" and "margin 0" would
      // become "margin0".
      return SpaceRequirements.MUST;
    }
    // Any other pair may be written with or without a space.
    return SpaceRequirements.MAY;
  }
}
