/*
 * Represents a TypeScript object type literal such as `{ a: string; (x: number): void }`, built
 * either from an AST node or from a stub. Its members are the stub or PSI children whose element
 * type is a call, index, property or function signature, and the function signature may be the
 * TypeScript or the Flow kind. processDeclarations offers these members to resolution for
 * qualified references only, then passes the index signatures and computed names to a shared
 * helper in TypeScriptClassBase. getJSType turns the same members into a record type through the
 * type parser.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptObjectTypeStub;
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TypeScriptObjectTypeImpl extends JSStubElementImpl<TypeScriptObjectTypeStub> implements TypeScriptObjectType {

  /**
   * Index signatures are in this set, so getTypeMembers returns them along with the other members;
   * getIndexSignatures reads only that one kind.
   */
  private static final TokenSet TYPE_MEMBERS_FILTER = TokenSet.create(
    JSStubElementTypes.CALL_SIGNATURE,
    TypeScriptElementTypes.INDEX_SIGNATURE,
    TypeScriptElementTypes.PROPERTY_SIGNATURE,
    JSStubElementTypes.FUNCTION_SIGNATURE,
    FlowJSElementTypes.FUNCTION_SIGNATURE
  );

  public TypeScriptObjectTypeImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptObjectTypeImpl(final TypeScriptObjectTypeStub stub, IStubElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JS-aware visitors get the typed callback; any other visitor falls back to the generic
    // element handling.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptObjectType(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @NotNull
  @Override
  public TypeScriptTypeMember[] getTypeMembers() {
    return getStubOrPsiChildren(TYPE_MEMBERS_FILTER, TypeScriptTypeMember.ARRAY_FACTORY);
  }

  @NotNull
  @Override
  public TypeScriptIndexSignature[] getIndexSignatures() {
    return getStubOrPsiChildren(TypeScriptElementTypes.INDEX_SIGNATURE, TypeScriptIndexSignature.ARRAY_FACTORY);
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     PsiElement lastParent,
                                     @NotNull PsiElement place) {
    // An unqualified reference like `x` never resolves to a member of an object type, only a
    // qualified one like `o.x` does; returning true lets the resolve walk carry on elsewhere.
    if (place instanceof JSReferenceExpression && ((JSReferenceExpression)place).getQualifier() == null) return true;

    boolean result = true;

    for (TypeScriptTypeMember member : getTypeMembers()) {
      // `&=` is used instead of an early return, so every member is still offered to the processor
      // even after one of them returns false.
      result &= member.processDeclarations(processor, state, null, place);
    }
    // If any member stopped processing, the index-signature step is skipped and false tells the
    // caller to stop too.
    if (!result) return false;

    return TypeScriptClassBase.processIndexSignatureAndComputedNameMembers(processor, state, Arrays.asList(getTypeMembers()),
                                                                         getIndexSignatures());
  }

  @NotNull
  @Override
  public JSType getJSType() {
    List<JSRecordType.TypeMember> typeMembers = new ArrayList<JSRecordType.TypeMember>();
    // The parser appends one record member per type member to the list; the empty substitutor
    // leaves type parameters unsubstituted.
    TypeScriptTypeParser.addObjectTypeProperties(typeMembers, this, JSTypeSubstitutor.EMPTY, false);
    return new JSSimpleRecordTypeImpl(JSTypeSourceFactory.createTypeSource(this, true), typeMembers);
  }
}
