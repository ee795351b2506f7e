/*
 * Wires ECMAScript 6 into parsing. The lexer is built from the ES6 dialect options and files get
 * the ECMA6 file node type. Each parse runs a fresh ES6Parser over the platform's builder.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.ecmascript6.parsing.ES6Parser;
import com.intellij.lang.javascript.JSFileElementTypes;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JavascriptParserDefinition;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

import org.jetbrains.annotations.NotNull;

public class ECMA6ParserDefinition extends JavascriptParserDefinition {
  @NotNull
  @Override
  public Lexer createLexer(final Project project) {
    return new JSFlexAdapter(ECMA6LanguageDialect.DIALECT_OPTION_HOLDER);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return JSFileElementTypes.ECMA6_FILE;
  }

  @NotNull
  @Override
  public PsiParser createParser(final Project project) {
    // parseJS must run before getTreeBuilt, because parseJS fills the builder with markers under
    // root and getTreeBuilt then returns the finished tree. A new ES6Parser per call keeps parser
    // state from carrying between parses.
    return new PsiParser() {
      @NotNull
      public ASTNode parse(IElementType root, PsiBuilder builder) {
        (new ES6Parser<>(builder)).parseJS(root);
        return builder.getTreeBuilt();
      }
    };
  }
}
