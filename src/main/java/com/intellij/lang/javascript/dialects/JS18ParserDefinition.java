/*
 * Plugs the JavaScript 1.8 dialect into the platform's parsing pipeline: the lexer, the parser and
 * the root file node type each come from 1.8-specific constants, so these files are tokenized,
 * parsed and rooted as one dialect. The methods keep no state.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.PsiParser;
import com.intellij.lang.javascript.JSFileElementTypes;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptParserDefinition;
import com.intellij.lang.javascript.parsing.JSParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IFileElementType;

import org.jetbrains.annotations.NotNull;

public class JS18ParserDefinition extends JavascriptParserDefinition {
  @Override
  @NotNull
  public Lexer createLexer(Project project) {
    // Shares the option holder that JS18LanguageDialect passes to its superclass, so the lexer and
    // the dialect agree.
    return new JSFlexAdapter(JS18LanguageDialect.DIALECT_OPTION_HOLDER);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return JSFileElementTypes.JS18_FILE;
  }

  @Override
  @NotNull
  public PsiParser createParser(final Project project) {
    return new JSParser(JavaScriptSupportLoader.JAVASCRIPT_1_8);
  }
}
