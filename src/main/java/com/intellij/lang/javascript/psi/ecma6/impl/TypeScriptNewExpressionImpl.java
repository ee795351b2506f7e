/*
 * Extends the JavaScript new expression with access to explicit TypeScript type arguments, read
 * from a type argument list child node.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNewExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.impl.JSNewExpressionImpl;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptNewExpressionImpl extends JSNewExpressionImpl implements TypeScriptNewExpression {
  public TypeScriptNewExpressionImpl(ASTNode node) {
    super(node);
  }

  @Override
  @Nullable
  public TypeScriptTypeArgumentList getTypeArgumentList() {
    // Only a direct child of the expression's node is considered, and the list is absent when the
    // new expression has no type arguments.
    ASTNode node = getNode().findChildByType(TypeScriptStubElementTypes.TYPE_ARGUMENT_LIST);
    return node != null ? (TypeScriptTypeArgumentList)node.getPsi() : null;
  }

  @NotNull
  @Override
  public JSTypeDeclaration[] getTypeArguments() {
    TypeScriptTypeArgumentList arguments = getTypeArgumentList();
    // Never returns null: a missing list yields the shared empty array.
    return arguments == null ? JSTypeDeclaration.EMPTY_ARRAY : arguments.getTypeArguments();
  }
}
