package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.lang.javascript.psi.impl.JSFunctionBaseImpl;
import com.intellij.lang.javascript.psi.impl.JSFunctionCachedData;
import com.intellij.lang.javascript.psi.impl.JSFunctionNodesVisitor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.util.IncorrectOperationException;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the TypeScript function-like declarations: functions and methods, function and call
 * signatures of object types, and function types. Types come from the TypeScript syntax only (type
 * parameters, typed parameters, the return type and a {@code this} parameter), never from JSDoc.
 * Overload chains are worked out for the elements that take part in them
 * ({@link TypeScriptOverloadsMixin}); for the others there are none.
 */
public abstract class TypeScriptFunctionBaseImpl<StubT extends JSFunctionStubBase<?>, PsiT extends TypeScriptFunction>
  extends JSFunctionBaseImpl<StubT> implements TypeScriptFunction {

  protected TypeScriptFunctionBaseImpl(@NotNull final ASTNode node) {
    super(node);
  }

  protected TypeScriptFunctionBaseImpl(@NotNull final StubT stub, @NotNull final IStubElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  @Nullable
  public TypeScriptTypeParameterList getTypeParameterList() {
    return (TypeScriptTypeParameterList)getStubOrPsiChild(TypeScriptElementTypes.TYPE_PARAMETER_LIST);
  }

  @Override
  public JSParameterList getParameterList() {
    // Looks up the TypeScript parameter list element type, not the plain JavaScript one.
    return getStubOrPsiChild(TypeScriptElementTypes.TYPESCRIPT_PARAMETER_LIST);
  }

  /**
   * The written return type.
   */
  @Override
  @Nullable
  public TypeScriptType getReturnTypeElement() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }

  /**
   * The type of the {@code this} parameter, when the function declares one.
   */
  @Override
  @Nullable
  public JSType getExplicitThisType() {
    return TypeScriptPsiUtil.getThisParameterType(this);
  }

  /**
   * The function type of the function.
   */
  @Nullable
  public JSType getJSType() {
    // May be null; the type is built from the TypeScript declaration alone.
    return TypeScriptTypeParser.buildFunctionType(this);
  }

  /**
   * The name under which the function is a member of a type; empty when it has none.
   */
  @NotNull
  public String getMemberName() {
    // A computed name goes through the member-name helper; otherwise a missing name becomes the
    // empty string.
    if (this instanceof JSComputedPropertyNameOwner) return TypeScriptPsiUtil.getMemberName((JSComputedPropertyNameOwner)this);
    return StringUtil.notNullize(getName());
  }

  /**
   * Where the function comes from as a member of a type: the function itself.
   */
  @NotNull
  public JSRecordType.MemberSource getMemberSource() {
    return JSRecordMemberSourceFactory.createSource(this);
  }

  /**
   * A function member is never read-only.
   */
  public boolean isConst() {
    return false;
  }

  /**
   * Adds a statement before the function, for the declarations among the subclasses.
   */
  public JSStatement addStatementBefore(final JSStatement toAdd) throws IncorrectOperationException {
    // The statement is inserted into the parent next to this function, not inside it.
    return (JSStatement)JSChangeUtil.doAddBefore(getParent(), toAdd, this);
  }

  /**
   * Adds a statement after the function, for the declarations among the subclasses.
   */
  public JSStatement addStatementAfter(final JSStatement toAdd) throws IncorrectOperationException {
    // The statement is inserted into the parent right after this function, not inside it.
    return (JSStatement)JSChangeUtil.doAddAfter(getParent(), toAdd, this);
  }

  /**
   * Replaces the function by the statement, for the declarations among the subclasses.
   */
  public JSStatement replace(final JSStatement newStatement) {
    return (JSStatement)JSElementImpl.replaceInParent(this, newStatement);
  }

  /**
   * Whether the name is followed by {@code ?}, as in {@code m?(): void}.
   */
  protected boolean isOptionalImpl() {
    final ASTNode name = findNameIdentifier();
    // Scans the siblings after the name until a parameter list, ( or < begins. In m<T>(a?: T), the
    // < stops the scan, so the ? of the parameter does not count.
    for (ASTNode node = name != null ? name.getTreeNext() : null; node != null; node = node.getTreeNext()) {
      if (node.getElementType() == JSTokenTypes.QUEST) return true;
      if (node.getPsi() instanceof JSParameterList || node.getElementType() == JSTokenTypes.LPAR ||
          node.getElementType() == JSTokenTypes.LT) {
        return false;
      }
    }
    // The siblings ran out with no ? found, so the function is not optional.
    return false;
  }

  /**
   * Inside the function its type parameters are visible too, after the parameters and the body.
   */
  @Override
  protected boolean processInnerAndBodyDeclarations(@NotNull final PsiScopeProcessor processor,
                                                    @NotNull final ResolveState state,
                                                    final PsiElement lastParent,
                                                    @NotNull final PsiElement place,
                                                    final ResolveProcessor.ProcessingOptions funInternalDefsProcessingOptions) {
    // Parameters and body are offered first; a false result means the processor is done, so the
    // type parameters are skipped.
    if (!super.processInnerAndBodyDeclarations(processor, state, lastParent, place, funInternalDefsProcessingOptions)) return false;
    final TypeScriptTypeParameterList typeParameterList = getTypeParameterList();
    // With no type parameter list there is nothing more to offer, so the search continues.
    return typeParameterList == null || typeParameterList.processDeclarations(processor, state, lastParent, place);
  }

  /**
   * Types are not read from JSDoc in TypeScript.
   */
  @Override
  protected void fillInfoFromDocComment(@NotNull final JSFunctionCachedData cachedFunctionData) {
  }

  @Override
  public boolean useTypesFromJSDoc() {
    return false;
  }

  @Override
  @NotNull
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    return JSElementBase.ClassOrInterface.NONE;
  }

  @Override
  public boolean isOverride() {
    return false;
  }

  @Override
  @NotNull
  protected JSFunctionNodesVisitor createCachingVisitor(final JSFunctionCachedData cachedData, final List<JSFunction> nestedFuns) {
    // The TypeScript visitor keeps countable returned expressions by index for later evaluation.
    return new TypeScriptFunctionCachingVisitor(this, cachedData, nestedFuns);
  }

  @Override
  public boolean isOverloadDeclaration() {
    // Only elements using the overload mixin take part in overloads; any other element is neither
    // an overload declaration nor an implementation.
    return this instanceof TypeScriptOverloadsMixin && TypeScriptOverloadsMixin.isOverloadDeclaration((TypeScriptOverloadsMixin)this);
  }

  @Override
  public boolean isOverloadImplementation() {
    return this instanceof TypeScriptOverloadsMixin && TypeScriptOverloadsMixin.isOverloadImplementation((TypeScriptOverloadsMixin)this);
  }

  @Override
  @Nullable
  public TypeScriptFunction getNextOverloadOrImplementation() {
    // Null for any element outside the overload mixin.
    return this instanceof TypeScriptOverloadsMixin
           ? TypeScriptOverloadsMixin.getNextOverloadOrImplementation((TypeScriptOverloadsMixin)this)
           : null;
  }

  @Override
  @NotNull
  public List<TypeScriptFunction> getOverloadDeclarations() {
    return this instanceof TypeScriptOverloadsMixin
           ? TypeScriptOverloadsMixin.getOverloadDeclarations((TypeScriptOverloadsMixin)this)
           : Collections.emptyList();
  }
}
