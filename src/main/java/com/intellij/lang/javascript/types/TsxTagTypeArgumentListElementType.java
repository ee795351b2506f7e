/*
 * Element type for type-argument lists on TSX tags. It builds its own PSI class but never creates
 * stubs.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.impl.TypescriptJSXTypeArgumentsListImpl;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public class TsxTagTypeArgumentListElementType extends TypeScriptTypeArgumentListElementType {

  public TsxTagTypeArgumentListElementType() {
    super("TSX_TAG_TYPE_ARGUMENT_LIST");
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypescriptJSXTypeArgumentsListImpl(node);
  }

  @Override
  public boolean shouldCreateStub(ASTNode node) {
    // Returning false for every node keeps these lists out of the stub tree.
    return false;
  }
}
