/*
 * Represents a type predicate node and turns it into a JSType. The guarded type comes from its
 * type element. The parameter name comes from the stub when one is loaded, or else from the
 * identifier inside the reference expression child. That name is matched against the parameters of
 * the enclosing TypeScript function to find the parameter and its position. getJSType combines the
 * guard type, the name and that position into one predicate type, and isThisType reports whether
 * the name is the literal "this".
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypePredicateStub;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypePredicateTypeImpl;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypePredicateImpl extends JSStubElementImpl<TypeScriptTypePredicateStub>
  implements StubBasedPsiElement<TypeScriptTypePredicateStub>, TypeScriptTypePredicate {

  public TypeScriptTypePredicateImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptTypePredicateImpl(TypeScriptTypePredicateStub stub, IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptTypePredicate(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public @Nullable JSType getGuardType() {
    StubBasedPsiElementBase<TypeScriptTypePredicateStub> that = this;
    // The computed type is cached with this element as its dependency, so repeated calls reuse it
    // until that dependency changes; a missing type element caches null.
    return CachedValuesManager.getCachedValue(that, () -> {
      TypeScriptType type = TypeScriptPsiUtil.getStubOrPsiTypeElement(that);
      JSType jsType = type != null ? type.getJSType() : null;
      return CachedValueProvider.Result.create(jsType, that);
    });
  }

  /**
   * Returns the position of the named parameter in the parent function's parameter list. It is -1
   * when there is no name, the parent is not a TypeScript function, or no parameter has that name.
   */
  public int getParameterIndex() {
    Pair<JSParameter, Integer> parameterWithIndex = getParameterMatchNameWithIndex();
    return parameterWithIndex == null ? -1 : parameterWithIndex.second;
  }

  @Override
  public @Nullable JSParameter getParameterMatchName() {
    return Pair.getFirst(getParameterMatchNameWithIndex());
  }

  @Override
  public @Nullable PsiElement getNameIdentifier() {
    ASTNode node = getNode();
    // Only the first reference expression child is read, and within it the first token from the
    // identifier-name set; if either is missing the result is null.
    ASTNode referenceExpressionNode = node.findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
    if (referenceExpressionNode == null) return null;
    ASTNode identifierNode = referenceExpressionNode.findChildByType(JSKeywordSets.IDENTIFIER_NAMES);
    return identifierNode != null ? identifierNode.getPsi() : null;
  }

  @Override
  public boolean isThisType() {
    return "this".equals(getParameterName());
  }

  private @Nullable Pair<JSParameter, Integer> getParameterMatchNameWithIndex() {
    PsiElement parent = getParent();
    String parameterName = getParameterName();
    // An empty or null name, or a parent that is not a TypeScript function, ends the search with
    // null.
    if (!StringUtil.isEmpty(parameterName) && parent instanceof TypeScriptFunction) {
      int index = 0;
      // The first parameter whose name equals the predicate name wins, so with duplicates the
      // earlier one is used; for parameters (a, b, c) and name "b" this returns b with index 1.
      for (JSParameter parameter : ((TypeScriptFunction)parent).getParameterVariables()) {
        if (StringUtil.equals(parameter.getName(), parameterName)) {
          return Pair.create(parameter, index);
        }
        index++;
      }
    }
    return null;
  }

  @Override
  public @Nullable String getParameterName() {
    // The stub holds the name so it can be read without loading the AST; otherwise the
    // identifier's text is used.
    TypeScriptTypePredicateStub stub = getGreenStub();
    if (stub != null) return stub.getParameterName();
    PsiElement nameIdentifier = getNameIdentifier();
    return nameIdentifier != null ? nameIdentifier.getText() : null;
  }

  @Override
  public @NotNull JSType getJSType() {
    // A new type object is built on every call and is not cached like the guard type;
    // getParameterName and getParameterIndex each resolve the name separately.
    return new TypeScriptTypePredicateTypeImpl(getGuardType(), JSTypeSourceFactory.createTypeSource(this, true),
                                               getParameterName(), getParameterIndex());
  }
}
