/*
 * Function parser for the JSX dialect that turns on colon type casts over the ES6 function parser.
 */
package com.intellij.lang.javascript.ecmascript6.parsing.jsx;

import com.intellij.lang.ecmascript6.parsing.ES6FunctionParser;

public class JSXFunctionParser<T extends JSXParser> extends ES6FunctionParser<T> {
  public JSXFunctionParser(T parser) {
    super(parser);
  }

  @Override
  protected boolean supportsColonTypeCast() {
    return true;
  }
}
