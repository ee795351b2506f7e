/*
 * Sets up JavaScript parsing for the Nashorn dialect: a lexer configured with the dialect's
 * options, a Nashorn file node type, and a parser that delegates to NashornJSParser. Everything
 * else is inherited from the standard JavaScript parser definition.
 */
package com.intellij.lang.javascript.nashorn;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.javascript.JSFileElementTypes;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JavascriptParserDefinition;
import com.intellij.lang.javascript.nashorn.parsing.NashornJSParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

import org.jetbrains.annotations.NotNull;

public class NashornJSParserDefinition extends JavascriptParserDefinition {
  @Override
  public @NotNull Lexer createLexer(Project project) {
    return new JSFlexAdapter(NashornJSLanguageDialect.DIALECT_OPTION_HOLDER);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return JSFileElementTypes.NASHORN_JS_FILE;
  }

  @Override
  public @NotNull PsiParser createParser(Project project) {
    return new PsiParser() {
      @Override
      public @NotNull ASTNode parse(IElementType root, PsiBuilder builder) {
        // parseJS fills the builder with markers for the whole file under root.
        new NashornJSParser(builder).parseJS(root);
        // getTreeBuilt turns those markers into the AST, so it must run after parsing is finished.
        return builder.getTreeBuilt();
      }
    };
  }
}
