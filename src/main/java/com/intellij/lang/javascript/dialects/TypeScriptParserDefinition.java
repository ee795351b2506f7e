/*
 * Supplies the lexer, file node type and parser for plain TypeScript files, pairing a lexer set up
 * with the TS option holder with a TypeScript parser built from the builder alone. The TSX
 * definition follows the same shape with its own options and language.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptParserDefinition;
import com.intellij.lang.javascript.ecmascript6.parsing.TypeScriptParser;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

import org.jetbrains.annotations.NotNull;

public class TypeScriptParserDefinition extends JavascriptParserDefinition {
  /**
   * Built once and returned for every file, so all TypeScript files share this node type.
   */
  private static final JSFileElementType TS_FILE = JSFileElementType.create(JavaScriptSupportLoader.TYPESCRIPT);

  @Override
  @NotNull
  public Lexer createLexer(Project project) {
    return new JSFlexAdapter(TypeScriptLanguageDialect.DIALECT_OPTION_HOLDER);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return TS_FILE;
  }

  @NotNull
  public PsiParser createParser(final Project project) {
    return new PsiParser() {
      @Override
      @NotNull
      public ASTNode parse(final IElementType root, final PsiBuilder builder) {
        new TypeScriptParser(builder).parseJS(root);
        // Must follow parseJS, since the builder only holds the complete tree once parsing has run
        // over the input.
        return builder.getTreeBuilt();
      }
    };
  }

}
