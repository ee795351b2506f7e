/*
 * Shared base for one entry inside an object destructuring pattern, such as `a` or `a: b` in `{a,
 * a: b}`. The name comes from the stub, else from unquoted name text, else from a computed key.
 * The reference is cached and exists only when the parent is a destructuring construct. The name
 * identifier is found by scanning children for a property name, a colon or `...`. Deletion removes
 * the entry together with its comma, or removes the pattern's parent when this is the last entry.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.stubs.impl.JSNamedObjectStubBase;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSDestructuringPropertyBase<T extends JSDestructuringProperty, StubT extends JSNamedObjectStubBase<T>>
  extends JSStubElementImpl<StubT>  implements JSDestructuringProperty, StubBasedPsiElement<StubT> {

  protected JSDestructuringPropertyBase(final ASTNode node) {
    super(node);
  }

  protected JSDestructuringPropertyBase(final StubT stub, final IStubElementType type) {
    super(stub, type);
  }

  @Nullable
  @Override
  public ES6ComputedName getComputedPropertyName() {
    return getStubOrPsiChild(ES6StubElementTypes.COMPUTED_NAME);
  }

  @Nullable
  @Override
  public JSDestructuringPropertyReference getReference() {
    // The cached reference depends on this element, so it is recomputed after the element changes.
    return CachedValuesManager.getCachedValue(this, () -> CachedValueProvider.Result.create(calcReference(), this));
  }

  @Nullable
  private JSDestructuringPropertyReference calcReference() {
    // Outside a destructuring parent no reference is created and null is returned.
    if (JSDestructuringUtil.isDestructuring(getParent())) {
      return new JSDestructuringPropertyReference(this);
    }
    return null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSDestructuringProperty(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Nullable
  @Override
  public JSInitializerOwner getDestructuringElement() {
    // Returns the first child whose type is in the initializer-owner set, read from the stub when
    // available.
    return (JSInitializerOwner)JSStubBasedPsiTreeUtil.getStubOrPsiChild(this, JSExtendedLanguagesTokenSetProvider.INITIALIZER_OWNERS);

  }

  @Override
  public boolean isRest() {
    // Only the first child node is checked, so `...` counts only when it leads the property.
    ASTNode node = getNode().getFirstChildNode();
    return node != null && node.getElementType() == JSTokenTypes.DOT_DOT_DOT;
  }

  /**
   * Tree-only variant for callers that hold just the node; it never consults stubs.
   */
  public static ASTNode getDestructuringElement(@NotNull ASTNode destructuringProperty) {
    return destructuringProperty.findChildByType(JSExtendedLanguagesTokenSetProvider.INITIALIZER_OWNERS);
  }

  /**
   * Name sources in order: stub, then the name text with quotes removed (`'a-b'` becomes a-b),
   * then a computed name.
   */
  @Override
  public String getName() {
    final StubT stub = getGreenStub();

    if (stub != null) {
      return stub.getName();
    }
    final String nameTextImpl = getNameTextImpl();

    if (nameTextImpl != null) {
      return StringUtil.unquoteString(nameTextImpl);
    } else {
      return JSPsiImplUtils.getValidNameFromComputedName(getComputedPropertyName());
    }
  }

  @Nullable
  protected abstract String getNameTextImpl();

  /**
   * Holds property-name tokens plus `:` and `...`, so the scan stops at whichever of these appears
   * first.
   */
  private static final TokenSet PROPERTY_NAME_SEARCH_SET =
    TokenSet.orSet(JSKeywordSets.PROPERTY_NAMES, TokenSet.create(JSTokenTypes.COLON), TokenSet.create(JSTokenTypes.DOT_DOT_DOT));

  /**
   * For `{a: b}` the scan finds `a` and returns it. For `...rest` it returns the name token after
   * the ellipsis, or the name identifier of a nested named element.
   */
  @Nullable
  protected PsiElement getNameIdentifierForPropertyOrNestedElement() {
    PsiElement identifierName = findChildByType(PROPERTY_NAME_SEARCH_SET);
    if (identifierName != null) {
      IElementType elementType = PsiUtilCore.getElementType(identifierName);
      // A colon found before any name token means the key is not a plain name, for example a
      // computed key, so there is no identifier.
      if (elementType == JSTokenTypes.COLON) return null;

      if (elementType == JSTokenTypes.DOT_DOT_DOT) {
        PsiElement next = PsiTreeUtil.skipWhitespacesAndCommentsForward(identifierName);
        if (JSKeywordSets.PROPERTY_NAMES.contains(PsiUtilCore.getElementType(next))) {
          return next;
        }
        if (next instanceof PsiNameIdentifierOwner) {
          return ((PsiNameIdentifierOwner)next).getNameIdentifier();
        }

      }

      return identifierName;
    }
    return null;
  }

  @Override
  public void delete() throws IncorrectOperationException {
    final JSDestructuringObject objectPattern = ObjectUtils.tryCast(getParent(), JSDestructuringObject.class);
    if (objectPattern == null) {
      super.delete();
      return;
    }

    // When this is the only property, the pattern's parent is removed rather than leaving an empty
    // pattern behind.
    if (objectPattern.getProperties().length == 1) {
      objectPattern.getParent().delete(); // delete pattern as well for "{foo} = [1,2]"
    } else {
      // Otherwise this property is removed along with its separating comma among the sibling
      // properties.
      JSChangeUtil.removeRangeWithRemovalOfCommas(this, objectPattern.getProperties());
    }
  }
}
