package com.intellij.lang.actionscript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.actionscript.ActionScriptElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.parsing.ExpressionParser;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.parsing.JSPsiTypeParser;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.parsing.StatementParser;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.psi.tree.IElementType;

/**
 * The parser of ActionScript (ECMAScript 4). The syntax is the one the shared parsers know for this
 * dialect; what differs are the nodes built: functions, fields, local variables, function
 * expressions and attribute lists get the ActionScript element types.
 */
public class ActionScriptParser extends JavaScriptParser<ExpressionParser, ActionScriptParser.ActionScriptStatementParser,
  ActionScriptParser.ActionScriptFunctionParser, JSPsiTypeParser> {

  public ActionScriptParser(PsiBuilder builder) {
    super(JavaScriptSupportLoader.ECMA_SCRIPT_L4, builder);
    myStatementParser = new ActionScriptStatementParser(this);
    myFunctionParser = new ActionScriptFunctionParser(this);
  }

  public static class ActionScriptStatementParser extends StatementParser<ActionScriptParser> {
    protected ActionScriptStatementParser(ActionScriptParser parser) {
      super(parser);
    }

    /**
     * Variables in function bodies and blocks are locals; the others are fields of a class or
     * package.
     */
    @Override
    public IElementType getVariableElementType() {
      return isBlockBodyContext() ? ActionScriptElementTypes.LOCAL_VARIABLE : ActionScriptElementTypes.VARIABLE;
    }
  }

  public static class ActionScriptFunctionParser extends FunctionParser<ActionScriptParser> {
    protected ActionScriptFunctionParser(ActionScriptParser parser) {
      super(parser);
    }

    @Override
    public IElementType getFunctionDeclarationElementType() {
      return ActionScriptElementTypes.FUNCTION_DECLARATION;
    }

    @Override
    protected IElementType getFunctionExpressionElementType() {
      return ActionScriptElementTypes.FUNCTION_EXPRESSION;
    }

    @Override
    public JSStubElementType<JSAttributeListStub, JSAttributeList> getAttributeListElementType() {
      return JSStubElementTypes.ACTION_SCRIPT_ATTRIBUTE_LIST;
    }
  }
}
