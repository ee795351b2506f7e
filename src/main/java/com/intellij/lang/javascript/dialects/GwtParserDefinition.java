/*
 * Connects the GWT dialect to parsing. The lexer uses the GWT dialect options, files get the GWT
 * file node type, and parsing goes to a JSParser configured with the GWT dialect.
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

public class GwtParserDefinition extends JavascriptParserDefinition {
  @NotNull
  @Override
  public Lexer createLexer(final Project project) {
    return new JSFlexAdapter(GwtLanguageDialect.DIALECT_OPTION_HOLDER);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return JSFileElementTypes.GWT_FILE;
  }

  @NotNull
  @Override
  public PsiParser createParser(final Project project) {
    // No anonymous wrapper is needed here, since the JSParser itself is returned as the PsiParser.
    return new JSParser(JavaScriptSupportLoader.GWT_DIALECT);
  }
}
