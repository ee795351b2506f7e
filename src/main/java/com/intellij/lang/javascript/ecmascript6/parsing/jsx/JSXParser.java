/*
 * Top-level parser for the JSX dialect. It reuses the ES6 parser with a Flow type parser and
 * replaces the function and expression parsers with the JSX variants.
 */
package com.intellij.lang.javascript.ecmascript6.parsing.jsx;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6ExpressionParser;
import com.intellij.lang.ecmascript6.parsing.ES6FunctionParser;
import com.intellij.lang.ecmascript6.parsing.ES6Parser;
import com.intellij.lang.ecmascript6.parsing.ES6StatementParser;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.flow.psi.FlowJSPsiTypeParser;

public class JSXParser extends ES6Parser<ES6ExpressionParser,ES6StatementParser, ES6FunctionParser, FlowJSPsiTypeParser> {
  public JSXParser(final JSLanguageDialect dialect, PsiBuilder builder) {
    super(dialect, builder);
    // These fields are assigned after the super constructor returns, so only parsing that happens
    // later uses the JSX parsers.
    myFunctionParser = new JSXFunctionParser<>(this);
    myExpressionParser = new JSXExpressionParser<>(this);
  }

}
