// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

/**
 * What it takes to parse a language: its lexer, its parser, the tokens the parser never sees,
 * and the PSI made for its nodes and files.
 */
public interface ParserDefinition {
  @NotNull
  Lexer createLexer(Project project);

  @NotNull
  PsiParser createParser(Project project);

  IFileElementType getFileNodeType();

  @NotNull
  default TokenSet getWhitespaceTokens() {
    return TokenSet.create(TokenType.WHITE_SPACE);
  }

  @NotNull
  TokenSet getCommentTokens();

  @NotNull
  TokenSet getStringLiteralElements();

  @NotNull
  PsiElement createElement(ASTNode node);

  PsiFile createFile(FileViewProvider viewProvider);

  default SpaceRequirements spaceExistenceTypeBetweenTokens(ASTNode left, ASTNode right) {
    return SpaceRequirements.MAY;
  }

  enum SpaceRequirements {
    MAY,
    MUST,
    MUST_NOT,
    MUST_LINE_BREAK
  }
}
