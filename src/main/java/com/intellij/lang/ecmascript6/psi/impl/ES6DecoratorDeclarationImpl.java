/*
 * Function-based PSI for a decorator declaration, reported with kind DECORATOR. Its name is the
 * first identifier-name token other than the decorator keyword. Its parameter list is the JS list
 * when present, and otherwise the TypeScript one. Decorators applied to it are read from the stub
 * or the tree.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.ES6DecoratorDeclaration;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.stubs.ES6DecoratorDeclarationStub;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

public class ES6DecoratorDeclarationImpl extends JSFunctionImpl<ES6DecoratorDeclarationStub> implements PsiNameIdentifierOwner, ES6DecoratorDeclaration {

  public ES6DecoratorDeclarationImpl(ASTNode node) {
    super(node);
  }

  public ES6DecoratorDeclarationImpl(ES6DecoratorDeclarationStub stub, IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6DecoratorDeclaration(this);
    }
    else {
      // Non-JS visitors get the JSFunctionImpl handling.
      super.accept(visitor);
    }
  }

  @NotNull
  @Override
  public FunctionKind getKind() {
    return FunctionKind.DECORATOR;
  }

  /**
   * The decorator keyword is removed from the identifier-name set, so the keyword token is never
   * returned as the declaration's name.
   */
  public static final TokenSet IDENTIFIER = TokenSet.andNot(JSKeywordSets.IDENTIFIER_NAMES, TokenSet.create(JSTokenTypes.DECORATOR_KEYWORD));

  @Override
  public ASTNode findNameIdentifier() {
    // The first matching child in tree order is taken as the name, so the keyword before it is
    // skipped; it is null if no other identifier-name token exists.
    return getNode().findChildByType(IDENTIFIER);
  }

  @NotNull
  public ES6Decorator[] getDecorators() {
    // The array factory yields an empty array, not null, when there are no decorator children.
    return getStubOrPsiChildren(JSStubElementTypes.ES6_DECORATOR, ES6Decorator.ARRAY_FACTORY);
  }

  @Override
  public JSParameterList getParameterList() {
    final JSParameterList jsList = getStubOrPsiChild(JSStubElementTypes.PARAMETER_LIST);
    // The JS parameter list is preferred; the TypeScript one is used only when the JS one is
    // absent, and the result can still be null.
    return jsList == null ? getStubOrPsiChild(TypeScriptStubElementTypes.TYPESCRIPT_PARAMETER_LIST) : jsList;
  }
}
