/*
 * PSI element for a TypeScript tuple type, whose element types are collected in order from stub or
 * PSI children. getOptionalStart finds the index of the first element followed by a question mark.
 * It reads that index from the stub when one exists and scans the tree otherwise. getJSType
 * combines this index with the mapped element types and a readonly flag from the attribute list to
 * build the tuple type.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTupleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTupleTypeStub;
import com.intellij.lang.javascript.psi.types.JSTupleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTupleTypeImpl extends JSStubElementImpl<TypeScriptTupleTypeStub> implements TypeScriptTupleType,
                                                                                                   StubBasedPsiElement<TypeScriptTupleTypeStub> {
  public TypeScriptTupleTypeImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptTupleTypeImpl(TypeScriptTupleTypeStub stub, IStubElementType type) {
    super(stub, type);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptTupleType(this);
    }
    else {
      super.accept(visitor);
    }
  }

  /**
   * Only children whose element type is one of the TypeScript type kinds are returned, so commas
   * and question-mark tokens never appear in the array.
   */
  @Override
  @NotNull
  public TypeScriptType[] getElements() {
    return getStubOrPsiChildren(TypeScriptElementTypes.TYPESCRIPT_TYPES, TypeScriptType.ARRAY_FACTORY);
  }

  @Override
  public int getOptionalStart() {
    // A stub already holds the precomputed index, which avoids walking the tree.
    TypeScriptTupleTypeStub stub = getGreenStub();
    if (stub != null) {
      return stub.getOptionalStart();
    }
    // The scan finds the first element whose next non-whitespace, non-comment sibling is a QUEST
    // token: for [string, number?, boolean?] it returns 1. It returns -1 when no element is
    // followed by one.
    TypeScriptType[] elements = getElements();
    for (int i = 0; i < elements.length; i++) {
      TypeScriptType element = elements[i];
      PsiElement nextSibling = PsiTreeUtil.skipWhitespacesAndCommentsForward(element);

      if (nextSibling instanceof LeafPsiElement && ((LeafPsiElement)nextSibling).getElementType() == JSTokenTypes.QUEST) return i;
    }
    return -1;
  }

  @NotNull
  @Override
  public JSType getJSType() {
    // Types are mapped in element order, so the index from getOptionalStart lines up with
    // positions in this list.
    final List<JSType> types = ContainerUtil.map(getElements(), element -> element.getJSType());
    final JSAttributeList attributeList = getAttributeList();
    // The readonly flag is true only when an attribute list exists and carries the READONLY
    // modifier.
    return JSTupleTypeImpl.createTupleType(JSTypeSourceFactory.createTypeSource(this, true), types, true, getOptionalStart(), attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.READONLY));
  }

  @Nullable
  @Override
  public JSAttributeList getAttributeList() {
    return JSUtils.getAttributeList(this);
  }
}
