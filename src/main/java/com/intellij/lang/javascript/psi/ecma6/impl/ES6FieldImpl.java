/*
 * Declares a class field and builds it either from a parsed tree node or from a variable stub. The
 * public stub constructor uses ES6ElementTypes.FIELD, and subclasses can pass their own stub
 * element type. A computed name is read from the stub child when one is available and from the
 * tree otherwise. The field reports itself as neither local nor block scoped. During resolution it
 * offers no declarations when the lookup comes up from an attribute list that sits beside it under
 * the same parent.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSVariableBaseImpl;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6FieldImpl extends JSVariableBaseImpl<JSVariableStub<JSVariable>, JSVariable>
  implements JSField, StubBasedPsiElement<JSVariableStub<JSVariable>>, JSComputedPropertyNameOwner {
  public ES6FieldImpl(final ASTNode node) {
    super(node);
  }

  public ES6FieldImpl(final JSVariableStub<JSVariable> stub) {
    this(stub, ES6ElementTypes.FIELD);
  }

  /**
   * Lets subclasses back the field with a different stub element type while sharing this
   * behaviour.
   */
  protected ES6FieldImpl(final JSVariableStub<JSVariable> stub, JSStubElementType<JSVariableStub<JSVariable>, JSVariable> field) {
    super(stub, field);
  }

  @Nullable
  @Override
  public ES6ComputedName getComputedPropertyName() {
    // Works from the stub when one is loaded, otherwise from the tree; null when the field has a
    // plain name.
    return getStubOrPsiChild(ES6ElementTypes.COMPUTED_NAME);
  }

  @Override
  public boolean isLocal() {
    return false;
  }

  @Override
  public boolean hasBlockScope() {
    return false;
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     PsiElement lastParent,
                                     @NotNull PsiElement place) {
    // Returning true keeps the scope walk going without offering this field's declarations to the
    // processor.
    if (skipElementsFromAttributeList(this, lastParent)) return true;

    return super.processDeclarations(processor, state, lastParent, place);
  }

  /**
   * True only when lastParent is an attribute list whose parent is the same node as the field's
   * parent. A null or non-list lastParent fails the instanceof test and gives false, so normal
   * processing runs.
   */
  public static boolean skipElementsFromAttributeList(@NotNull JSField context, @Nullable PsiElement lastParent) {
    return lastParent instanceof JSAttributeList &&
           context.getParent() == lastParent.getParent();
  }
}
