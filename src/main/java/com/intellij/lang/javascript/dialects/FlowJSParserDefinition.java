/*
 * Connects Flow-typed JavaScript to parsing. The lexer is configured with the Flow dialect
 * options, parsed files get the FLOW_FILE node type, and a fresh FlowJSParser builds each tree.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.javascript.JSFileElementTypes;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JavascriptParserDefinition;
import com.intellij.lang.javascript.flow.psi.FlowJSParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

import org.jetbrains.annotations.NotNull;

public class FlowJSParserDefinition extends JavascriptParserDefinition {
  @NotNull
  @Override
  public Lexer createLexer(final Project project) {
    return new JSFlexAdapter(FlowJSLanguageDialect.DIALECT_OPTION_HOLDER);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return JSFileElementTypes.FLOW_FILE;
  }

  @NotNull
  @Override
  public PsiParser createParser(final Project project) {
    // Both arguments are required. parseJS runs first to fill the builder with markers under root,
    // and only then does getTreeBuilt return the resulting AST, so the two calls cannot be
    // swapped.
    return new PsiParser() {
      @NotNull
      public ASTNode parse(@NotNull final IElementType root, @NotNull final PsiBuilder builder) {
        (new FlowJSParser(builder)).parseJS(root);
        return builder.getTreeBuilt();
      }
    };
  }
}
