/*
 * Represents one entry of a class reference list and works with both stub and AST forms. Reference
 * text comes from the green stub when one is loaded, and otherwise from the child expression.
 * Class resolution is delegated to the enclosing JSReferenceListImpl, and getClasses filters that
 * result. Deleting an entry removes the whole list when it is the only member, and otherwise
 * removes just this entry and its comma.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSReferenceListImpl;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.JSReferenceListMemberStub;
import com.intellij.lang.javascript.psi.types.JSElementWithSubstitutor;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReferenceListMemberImpl extends JSStubElementImpl<JSReferenceListMemberStub> implements JSReferenceListMember,
                                                                                                StubBasedPsiElement {

  public JSReferenceListMemberImpl(final ASTNode node) {
    super(node);
  }

  public JSReferenceListMemberImpl(JSReferenceListMemberStub stub, final IStubElementType type) {
    super(stub, type);
  }

  @Override
  public @NotNull JSExpression getExpression() {
    // Callers rely on an expression child always being present, and the assert enforces that with
    // assertions enabled.
    JSExpression result = findChildByClass(JSExpression.class);
    assert result != null;

    return result;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitReferenceListMember(this);
      return;
    }

    visitor.visitElement(this);
  }

  @Override
  public @Nullable String getReferenceText() {
    // Reading the green stub answers without loading the AST.
    JSReferenceListMemberStub stub = getGreenStub();
    if (stub != null) {
      return stub.getReferenceText();
    }

    JSExpression expr = getExpression();
    // Only expressions JSSymbolUtil accepts as accurate references yield text; anything else gives
    // null.
    if (JSSymbolUtil.isAccurateReferenceExpression(expr)) {
      return expr.getText();
    }
    else {
      return null;
    }
  }

  @Override
  public @NotNull JSTypeDeclaration[] getTypeArguments() {
    // Works on stubs and AST alike; with no type argument list the result is an empty array, not
    // null.
    final TypeScriptTypeArgumentList child =
      (TypeScriptTypeArgumentList)getStubOrPsiChild(TypeScriptElementTypes.TYPE_ARGUMENT_LIST);
    return child == null ? JSTypeDeclaration.EMPTY_ARRAY : child.getTypeArguments();
  }

  @Override
  public @NotNull List<JSType> getTypeArgumentsAsTypes() {
    // Built by JSClassUtils and cached on this element until the type invalidation dependency
    // changes.
    return CachedValuesManager.getCachedValue(this, () -> CachedValueProvider.Result.create(
      JSClassUtils.buildTypeArguments(this), JSTypeUtils.getTypeInvalidationDependency()));
  }

  @Override
  public @NotNull Collection<JSElementWithSubstitutor<JSClass>> getClassesWithSubstitutors() {
    final PsiElement parent = getParent();
    // The direct parent must be the list implementation, since resolution goes through its
    // resolveMemberClasses.
    assert parent instanceof JSReferenceListImpl;

    final JSReferenceListImpl referenceList = (JSReferenceListImpl)parent;
    return referenceList.resolveMemberClasses(this);
  }

  @Override
  public @NotNull Collection<JSClass> getClasses() {
    // Keeps only non-static-context results and unwraps each to its class, dropping the
    // substitutors.
    return StreamEx.of(getClassesWithSubstitutors())
      .filter(el -> !el.isStaticContext())
      .map(el -> el.myElement)
      .toList();
  }

  @Override
  public void delete() throws IncorrectOperationException {
    // Finds the nearest enclosing reference list, which need not be the direct parent.
    final JSReferenceList refList = PsiTreeUtil.getParentOfType(this, JSReferenceList.class);
    assert refList != null;

    final JSReferenceListMember[] references = refList.getMembers();
    // A sole member takes the whole list with it, so no empty list is left behind.
    if (references.length == 1) {
      refList.delete();
    }
    else {
      // With other members present, this entry and its separating comma are removed from among the
      // siblings.
      JSChangeUtil.removeRangeWithRemovalOfCommas(this, references);
    }
  }
}
