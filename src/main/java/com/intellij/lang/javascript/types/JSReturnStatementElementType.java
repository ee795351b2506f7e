/*
 * Describes the stub element type for a return statement and decides which return statements get a
 * stub at all. construct wraps the node in JSReturnStatementImpl, and createStub and deserialize
 * build JSReturnStatementStubImpl from PSI or from a stream. shouldCreateStub admits only returns
 * in a dialect that reports plain JavaScript, and only when the returned value is an object
 * literal, a node whose type is in FUNCTION_EXPRESSIONS, or a call whose callee is one. isIIFE
 * checks that last case.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSCallExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSParenthesizedExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSReturnStatementImpl;
import com.intellij.lang.javascript.psi.stubs.JSReturnStatementStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSReturnStatementStubImpl;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReturnStatementElementType extends JSStubElementType<JSReturnStatementStub, JSReturnStatement>{
  public JSReturnStatementElementType() {
    super("RETURN_STATEMENT");
  }

  @NotNull
  public JSReturnStatementStub createStub(@NotNull final JSReturnStatement psi, final StubElement parentStub) {
    return new JSReturnStatementStubImpl(psi, parentStub);
  }

  @Nullable
  public PsiElement construct(final ASTNode node)   {
    return new JSReturnStatementImpl(node);
  }

  @Override
  @NotNull
  public JSReturnStatementStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new JSReturnStatementStubImpl(dataStream, parentStub);
  }

  @Override
  public boolean shouldCreateStub(ASTNode node) {
    Language language = JSTreeUtil.getLanguage(node);
    // A language that is not a JSLanguageDialect falls through to false. A dialect whose option
    // holder does not report plain JavaScript is rejected before the expression is looked at.
    if (language instanceof JSLanguageDialect) {
      JSLanguageDialect dialect = (JSLanguageDialect)language;
      if (!dialect.getOptionHolder().isJavaScript()) return false;
      final ASTNode expressionNode = JSReturnStatementImpl.getExpressionNode(node);
      // A bare return has no expression node and gets no stub. For example, return {a: 1}
      // qualifies through OBJECT_LITERAL_EXPRESSION, while return x, a plain reference that is not
      // a call, is not kept.
      return expressionNode != null && (
        expressionNode.getElementType() == JSStubElementTypes.OBJECT_LITERAL_EXPRESSION ||
             JSElementTypes.FUNCTION_EXPRESSIONS.contains(expressionNode.getElementType()) ||
             isIIFE(expressionNode)
      );
    }
    return false;
  }

  private static boolean isIIFE(@NotNull final ASTNode expressionNode) {
    // Only call expressions can qualify here, so any other node type is rejected before its callee
    // is looked for.
    if ( expressionNode.getElementType() != JSStubElementTypes.CALL_EXPRESSION) {
      return false;
    }
    ASTNode methodExpression = JSCallExpressionImpl.getMethodExpression(expressionNode);
    // Peels off any number of parentheses around the callee, so both (f)() and ((f))() reach the
    // inner f, whose type is then checked against FUNCTION_EXPRESSIONS. If the callee or an
    // unwrapped inner expression is null, the check fails.
    while(methodExpression != null && methodExpression.getElementType() == JSElementTypes.PARENTHESIZED_EXPRESSION) {
      methodExpression = JSParenthesizedExpressionImpl.getInnerExpression(methodExpression);
    }
    return methodExpression != null && JSElementTypes.FUNCTION_EXPRESSIONS.contains(methodExpression.getElementType());
  }
}
