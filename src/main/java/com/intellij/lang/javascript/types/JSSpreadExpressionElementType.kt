/*
 * Describes how spread expressions appear in the stub tree: construct wraps an AST node in
 * JSSpreadExpressionImpl, createStub turns that PSI into a JSSpreadExpressionStubImpl, and
 * deserialize rebuilds the same stub type from a StubInputStream.
 */
package com.intellij.lang.javascript.types

import com.intellij.lang.ASTNode
import com.intellij.lang.javascript.psi.JSStubElementType
import com.intellij.lang.javascript.psi.impl.JSSpreadExpressionImpl
import com.intellij.lang.javascript.psi.stubs.impl.JSSpreadExpressionStubImpl
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream

class JSSpreadExpressionElementType : JSStubElementType<JSSpreadExpressionStubImpl, JSSpreadExpressionImpl>("SPREAD_EXPRESSION") {
  override fun construct(node: ASTNode?): PsiElement? {
    return JSSpreadExpressionImpl(node)
  }

  override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): JSSpreadExpressionStubImpl {
    return JSSpreadExpressionStubImpl(dataStream, parentStub, this)
  }

  override fun createStub(psi: JSSpreadExpressionImpl, parentStub: StubElement<*>?): JSSpreadExpressionStubImpl {
    return JSSpreadExpressionStubImpl(psi, parentStub, this)
  }

  override fun shouldCreateStub(node: ASTNode): Boolean {
    // A stub is made only when StubTreeUtil.checkParentStubShouldCreate accepts the node;
    // otherwise no stub is built for this spread expression.
    return StubTreeUtil.checkParentStubShouldCreate(node)
  }
}
