package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptField;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.recordImpl.PropertySignatureCommonImpl;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A field of a TypeScript class, {@code private x?: number = 1}: a member, never local, optional
 * when its name is followed by {@code ?}, possibly with a computed name. It is itself the property
 * of the type its class (or enum) gives, so a member found through that type is the field.
 */
public class TypeScriptFieldImpl extends TypeScriptVariableImpl implements TypeScriptField, JSComputedPropertyNameOwner,
                                                                           PropertySignatureCommonImpl {
  public TypeScriptFieldImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public TypeScriptFieldImpl(@NotNull final JSVariableStub<JSVariable> stub,
                             @NotNull final JSStubElementType<JSVariableStub<JSVariable>, JSVariable> elementType) {
    super(stub, elementType);
  }

  @Override
  public boolean isLocal() {
    // A class field is a member, so it is never treated as a local variable.
    return false;
  }

  @Override
  public boolean hasBlockScope() {
    // A field is not scoped to a block the way a let or const is.
    return false;
  }

  /**
   * Whether the name is followed by {@code ?}.
   */
  @Override
  public boolean isOptional() {
    final ASTNode name = findNameIdentifier();
    // Only the node immediately after the name is checked, as in x?: number.
    final ASTNode afterName = name != null ? name.getTreeNext() : null;
    return afterName != null && afterName.getElementType() == JSTokenTypes.QUEST;
  }

  /**
   * The declared type; a member of an enum declares none and has the type of its enum, which a use
   * of it (E.A) narrows to the member's own literal type.
   */
  @Override
  public JSType calculateDeclarationTypeStubSafe() {
    final JSClass owner = JSUtils.getMemberContainingClass(this);
    // An enum member takes the enum's type regardless of anything it declares.
    if (owner instanceof TypeScriptEnum) return owner.getJSType();
    return super.calculateDeclarationTypeStubSafe();
  }

  @Override
  @NotNull
  public String getMemberName() {
    return TypeScriptPsiUtil.getMemberName(this);
  }

  @Override
  @NotNull
  public JSRecordType.MemberSource getMemberSource() {
    return JSRecordMemberSourceFactory.createSource(this);
  }

  @Override
  @Nullable
  public ES6ComputedName getComputedPropertyName() {
    // Null for a field whose name is not computed.
    return getStubOrPsiChild(ES6ElementTypes.COMPUTED_NAME);
  }

  /**
   * Nothing the field declares is visible from its own modifiers and decorators.
   */
  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     @Nullable final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    // Returning true lets the search carry on in outer scopes without seeing this field's
    // declarations.
    if (ES6FieldImpl.skipElementsFromAttributeList(this, lastParent)) return true;
    return super.processDeclarations(processor, state, lastParent, place);
  }
}
