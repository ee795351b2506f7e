/*
 * Sets up the ES6 parser by creating ES6 statement, function and expression sub-parsers and a Flow
 * type parser, each bound to this parser. The single-argument constructor defaults the dialect to
 * `ECMA_SCRIPT_6`.
 */
package com.intellij.lang.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.ecmascript6.JSXXmlTokensParser;
import com.intellij.lang.javascript.flow.psi.FlowJSPsiTypeParser;
import com.intellij.lang.javascript.parsing.JSPsiTypeParser;
import com.intellij.lang.javascript.parsing.JavaScriptParser;

public class ES6Parser<E extends ES6ExpressionParser, S extends ES6StatementParser, F extends ES6FunctionParser, T extends JSPsiTypeParser> extends JavaScriptParser<E,S,F,T> {
  public ES6Parser(PsiBuilder builder) {
    this(JavaScriptSupportLoader.ECMA_SCRIPT_6, builder);
  }

  public ES6Parser(JSLanguageDialect version, PsiBuilder builder) {
    super(version, builder);
    // The casts to the type parameters are unchecked, so a subclass that binds narrower types gets
    // these ES6 instances unless it reassigns the fields.
    myStatementParser = (S)new ES6StatementParser(this);
    myFunctionParser = (F)new ES6FunctionParser(this);
    myExpressionParser = (E)new ES6ExpressionParser(this);
    myTypeParser = (T)new FlowJSPsiTypeParser(this);

    // A JSX XML token parser is created only for dialects with the E4X feature; otherwise
    // `myXmlParser` stays as the base constructor left it.
    if (version.getOptionHolder().hasFeature(JSLanguageFeature.E4X)) {
      myXmlParser = new JSXXmlTokensParser(this.builder);
    }
  }
}
