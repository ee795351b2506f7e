// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.json.psi.impl.JsonArrayImpl;
import com.intellij.json.psi.impl.JsonFileImpl;
import com.intellij.json.psi.impl.JsonLiteralImpl;
import com.intellij.json.psi.impl.JsonObjectImpl;
import com.intellij.json.psi.impl.JsonPropertyImpl;
import com.intellij.json.psi.impl.JsonStringLiteralImpl;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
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
 * The lexer, parser and PSI of JSON files.
 */
public class JsonParserDefinition implements ParserDefinition {
  public static final IFileElementType FILE = new IFileElementType("JSON_FILE", JsonLanguage.INSTANCE);

  @Override
  @NotNull
  public Lexer createLexer(Project project) {
    return new JsonLexer();
  }

  @Override
  @NotNull
  public PsiParser createParser(Project project) {
    return new JsonParser();
  }

  @Override
  public IFileElementType getFileNodeType() {
    return FILE;
  }

  @Override
  @NotNull
  public TokenSet getCommentTokens() {
    return TokenSet.create(JsonElementTypes.LINE_COMMENT, JsonElementTypes.BLOCK_COMMENT);
  }

  @Override
  @NotNull
  public TokenSet getStringLiteralElements() {
    return TokenSet.create(JsonElementTypes.DOUBLE_QUOTED_STRING, JsonElementTypes.SINGLE_QUOTED_STRING);
  }

  @Override
  @NotNull
  public PsiElement createElement(ASTNode node) {
    IElementType type = node.getElementType();
    if (type == JsonElementTypes.OBJECT) return new JsonObjectImpl(node);
    if (type == JsonElementTypes.ARRAY) return new JsonArrayImpl(node);
    if (type == JsonElementTypes.PROPERTY) return new JsonPropertyImpl(node);
    if (type == JsonElementTypes.STRING_LITERAL) return new JsonStringLiteralImpl(node);
    if (type == JsonElementTypes.NUMBER_LITERAL || type == JsonElementTypes.BOOLEAN_LITERAL || type == JsonElementTypes.NULL_LITERAL) {
      return new JsonLiteralImpl(node);
    }
    // Any other node type becomes a plain wrapper element here, whereas the IDE's generated JSON
    // element factory throws on a type it does not know.
    return new ASTWrapperPsiElement(node);
  }

  @Override
  public PsiFile createFile(FileViewProvider viewProvider) {
    return new JsonFileImpl(viewProvider);
  }
}
