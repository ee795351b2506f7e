/*
 * Models a TypeScript function property on top of the ES6 function property. Like the TypeScript
 * function expression, it switches off JSDoc typing, doc-comment data, optionality and override.
 * Parameter and type parameter lists are found as stub-or-PSI children, and the return and
 * explicit this types come from TypeScriptPsiUtil.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.impl.ES6FunctionPropertyImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6FunctionPropertyStub;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionProperty;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.impl.JSFunctionCachedData;
import com.intellij.lang.javascript.psi.impl.JSFunctionNodesVisitor;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptFunctionPropertyImpl extends ES6FunctionPropertyImpl implements TypeScriptFunctionProperty {
  public TypeScriptFunctionPropertyImpl(ASTNode node) {
    super(node);
  }

  /**
   * The stub constructor fixes the element type to TYPESCRIPT_FUNCTION_PROPERTY, so callers pass
   * only the stub.
   */
  public TypeScriptFunctionPropertyImpl(ES6FunctionPropertyStub stub) {
    super(stub, JSStubElementTypes.TYPESCRIPT_FUNCTION_PROPERTY);
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     @Nullable PsiElement lastParent,
                                     @NotNull PsiElement place) {
    // Type parameters are offered only when lastParent is non-null, meaning resolution started
    // inside this property; a lookup from outside sees only the base declarations, so T in m<T>(x:
    // T) stays out of the enclosing scope.
    if (lastParent != null) {
      final TypeScriptTypeParameterList typeParameterList = getTypeParameterList();
      if (typeParameterList != null) {
        if (!typeParameterList.processDeclarations(processor, state, lastParent, place)) {
          return false;
        }
      }
    }

    // Reached only if the type parameters did not stop processing; the base declarations follow
    // them.
    return super.processDeclarations(processor, state, lastParent, place);
  }

  @Nullable
  public TypeScriptTypeParameterList getTypeParameterList() {
    return (TypeScriptTypeParameterList) getStubOrPsiChild(TypeScriptElementTypes.TYPE_PARAMETER_LIST);
  }

  public TypeScriptType getReturnTypeElement() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }

  public boolean isOptional() {
    return false;
  }

  @Override
  public @Nullable JSType getExplicitThisType() {
    return TypeScriptPsiUtil.getThisParameterType(this);
  }

  /**
   * Empty, so no data is taken from a doc comment into the cached function data.
   */
  protected void fillInfoFromDocComment(@NotNull JSFunctionCachedData cachedFunctionData) {
  }

  @Override
  public JSParameterList getParameterList() {
    return getStubOrPsiChild(TypeScriptElementTypes.TYPESCRIPT_PARAMETER_LIST);
  }

  @NotNull
  @Override
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    return JSElementBase.ClassOrInterface.NONE;
  }

  @Override
  public boolean useTypesFromJSDoc() {
    return false;
  }

  @Override
  public boolean isOverride() {
    return false;
  }

  /**
   * Uses the same TypeScript caching visitor as the function expression to fill the cached data
   * and collect nested functions.
   */
  @Override
  @NotNull
  protected JSFunctionNodesVisitor createCachingVisitor(JSFunctionCachedData cachedData, List<JSFunction> nestedFuns) {
    return new TypeScriptFunctionCachingVisitor(this, cachedData, nestedFuns);
  }
}
