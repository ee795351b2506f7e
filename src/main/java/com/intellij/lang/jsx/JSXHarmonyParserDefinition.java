/*
 * Parser definition for the JSX Harmony dialect. The lexer is configured with that dialect's
 * option holder, files get the JSX_FILE node type, and parsing is delegated to JSXParser.
 */
package com.intellij.lang.jsx;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.javascript.JSFileElementTypes;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptParserDefinition;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.ecmascript6.parsing.jsx.JSXParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

import org.jetbrains.annotations.NotNull;

public class JSXHarmonyParserDefinition extends JavascriptParserDefinition {
  @NotNull
  public Lexer createLexer(Project project) {
    return new JSFlexAdapter(JSXHarmonyLanguageDialect.DIALECT_OPTION_HOLDER);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return JSFileElementTypes.JSX_FILE;
  }

  @NotNull
  public PsiParser createParser(Project project) {
    // parseJS must consume the builder's tokens under the root before getTreeBuilt is called,
    // because the returned AST is whatever the builder has accumulated by then.
    return new PsiParser() {
      @NotNull
      public ASTNode parse(IElementType root, PsiBuilder builder) {
        new JSXParser(JavaScriptSupportLoader.JSX_HARMONY, builder).parseJS(root);
        return builder.getTreeBuilt();
      }
    };
  }

}
