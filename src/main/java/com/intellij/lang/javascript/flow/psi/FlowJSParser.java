/*
 * Builds the Flow language parser on top of the JSX parser. After super() it swaps in the Flow
 * statement, function, expression and type sub-parsers.
 */
package com.intellij.lang.javascript.flow.psi;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.ecmascript6.parsing.jsx.JSXParser;

public class FlowJSParser extends JSXParser
{
    public FlowJSParser(PsiBuilder builder)
    {
        super(JavaScriptSupportLoader.FLOW_JS, builder);
        // Each sub-parser gets this parser, which is how the function parser reaches the
        // expression parser's parenthesis level.
        myStatementParser = new FlowJSStatementParser(this);

        myFunctionParser = new FlowJSFunctionParser(this);
        myExpressionParser = new FlowJSExpressionParser(this);
        myTypeParser = new FlowJSPsiTypeParser<FlowJSParser>(this);
    }
}
