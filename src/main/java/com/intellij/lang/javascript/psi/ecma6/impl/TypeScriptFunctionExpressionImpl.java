/*
 * Models a TypeScript function expression as PSI built from either a syntax node or a stub,
 * reusing the JavaScript function expression base and overriding its TypeScript-specific parts.
 * The parameter list and type parameter list are looked up as stub-or-PSI children, and the return
 * and explicit this types come from TypeScriptPsiUtil. JSDoc typing, doc-comment data, optionality
 * and override are switched off. Name resolution walks the base declarations first and then the
 * type parameters, and overload navigation links only expressions in adjacent export default
 * statements.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.impl.JSFunctionCachedData;
import com.intellij.lang.javascript.psi.impl.JSFunctionExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSFunctionNodesVisitor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionExpressionStub;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.util.ObjectUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptFunctionExpressionImpl
  extends JSFunctionExpressionImpl<TypeScriptFunctionExpressionStub>
  implements TypeScriptFunctionExpression, TypeScriptOverloadsMixin {
  public TypeScriptFunctionExpressionImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptFunctionExpressionImpl(final TypeScriptFunctionExpressionStub stub, final IStubElementType nodeType) {
    super(stub, nodeType);
  }

  /**
   * Returns false as soon as any step reports that the processor wants to stop; the base class's
   * inner and body declarations reach the processor before the type parameters do.
   */
  @Override
  protected boolean processInnerAndBodyDeclarations(@NotNull PsiScopeProcessor processor,
                                                    @NotNull ResolveState state,
                                                    @Nullable PsiElement lastParent,
                                                    @NotNull PsiElement place,
                                                    ResolveProcessor.ProcessingOptions funInternalDefsProcessingOptions) {
    if (!super.processInnerAndBodyDeclarations(processor, state, lastParent, place, funInternalDefsProcessingOptions)) {
      return false;
    }

    // Type parameters such as T in function<T>(x: T) {} are added here so references to T can
    // resolve; an expression without angle brackets has no list and skips this step.
    final TypeScriptTypeParameterList typeParameterList = getTypeParameterList();
    if (typeParameterList != null) {
      if (!typeParameterList.processDeclarations(processor, state, lastParent, place)) {
        return false;
      }
    }

    return true;
  }

  @Nullable
  public TypeScriptTypeParameterList getTypeParameterList() {
    return (TypeScriptTypeParameterList) getStubOrPsiChild(TypeScriptStubElementTypes.TYPE_PARAMETER_LIST);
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
   * Empty, so nothing is filled into the cached function data from a doc comment; together with
   * useTypesFromJSDoc returning false, types are read from TypeScript syntax rather than JSDoc.
   */
  protected void fillInfoFromDocComment(@NotNull JSFunctionCachedData cachedFunctionData) {
  }

  @Override
  public JSParameterList getParameterList() {
    return getStubOrPsiChild(TypeScriptStubElementTypes.TYPESCRIPT_PARAMETER_LIST);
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

  @NotNull
  @Override
  protected JSFunctionNodesVisitor createCachingVisitor(JSFunctionCachedData cachedData, List<JSFunction> nestedFuns) {
    return new TypeScriptFunctionCachingVisitor(this, cachedData, nestedFuns);
  }

  @Nullable
  @Override
  public TypeScriptOverloadsMixin doGetNextOverloadCandidate() {
    return doGetOverload(true);
  }

  @Nullable
  @Override
  public TypeScriptOverloadsMixin doGetPrevOverloadCandidate() {
    return doGetOverload(false);
  }

  /**
   * Finds the overload neighbour in one direction, the following statement when forward is true
   * and the preceding one otherwise. Only an expression whose context is an export default
   * assignment takes part, and the neighbour must also be an export default assignment whose named
   * element is a TypeScriptFunctionExpressionImpl; any other case returns null. With two
   * consecutive export default function statements, the first one's next candidate is the second
   * one's function expression.
   */
  @Nullable
  private TypeScriptFunctionExpressionImpl doGetOverload(boolean forward) {
    PsiElement context = getContext();
    if (context instanceof ES6ExportDefaultAssignment) {
      JSSourceElement source = TypeScriptOverloadsMixin.getSourceElementStubSafely(context, forward);
      if (source instanceof ES6ExportDefaultAssignment) {
        return ObjectUtils.tryCast(((ES6ExportDefaultAssignment)source).getNamedElement(), TypeScriptFunctionExpressionImpl.class);
      }
    }

    return null;
  }
}
