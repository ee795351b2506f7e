/*
 * Wires the ECMAL4 dialect into parsing. Lexing uses the ECMAL4 dialect options and files get the
 * ECMA4 file node type. Each parse is done by an ActionScriptParser created over the platform's
 * builder.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.actionscript.parsing.ActionScriptParser;
import com.intellij.lang.javascript.JSFileElementTypes;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JavascriptParserDefinition;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

import org.jetbrains.annotations.NotNull;

public class ECMAL4ParserDefinition extends JavascriptParserDefinition {
  @NotNull
  @Override
  public Lexer createLexer(final Project project) {
    return new JSFlexAdapter(ECMAL4LanguageDialect.DIALECT_OPTION_HOLDER);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return JSFileElementTypes.ECMA4_FILE;
  }

  @NotNull
  @Override
  public PsiParser createParser(final Project project) {
    // Each call builds a new ActionScriptParser on the given builder. parseJS must finish filling
    // the builder under root before getTreeBuilt can return the completed tree.
    return new PsiParser() {
      @NotNull
      public ASTNode parse(final IElementType root, final PsiBuilder builder) {
        (new ActionScriptParser(builder)).parseJS(root);
        return builder.getTreeBuilt();
      }
    };
  }
}
