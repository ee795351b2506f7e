package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeNameValuePair;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.JSAttributeStub;
import com.intellij.openapi.util.Comparing;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.util.ArrayFactory;
import com.intellij.util.IncorrectOperationException;
import com.intellij.xml.XmlElementDescriptor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An ActionScript metadata attribute such as {@code [Event(name="change", type="flash.events.Event")]}:
 * the identifier after the bracket is its name and the name=value pairs in parentheses are its
 * values.
 */
public class JSAttributeImpl extends JSStubElementImpl<JSAttributeStub> implements JSAttribute {
  /**
   * Unlike JSAttribute.ARRAY_FACTORY, this makes a new array for every count, zero included.
   */
  private static final ArrayFactory<JSAttributeNameValuePair> PAIR_ARRAY_FACTORY = JSAttributeNameValuePair[]::new;

  public JSAttributeImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public JSAttributeImpl(@NotNull final JSAttributeStub stub, @NotNull final IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  @Nullable
  public String getName() {
    // With a stub, the stored name is used and the tree is not parsed.
    final JSAttributeStub stub = getGreenStub();
    if (stub != null) return stub.getName();
    final ASTNode name = findNameIdentifier();
    return name != null ? name.getText() : null;
  }

  @Override
  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    final ASTNode nameNode = findNameIdentifier();
    // An attribute with no name token cannot be renamed, so the rename fails instead of inserting
    // a name.
    if (nameNode == null) throw new IncorrectOperationException("Attribute without a name: " + getText());
    // Only the identifier token is replaced, through its parent; the pairs and the rest of the
    // attribute stay as they are.
    nameNode.getTreeParent().replaceChild(nameNode, JSChangeUtil.createNameIdentifier(getProject(), name, getLanguage()));
    return this;
  }

  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    // Looks at direct children only. The pairs are child elements of their own, so their names are
    // never found here.
    return getNode().findChildByType(JSKeywordSets.IDENTIFIER_NAMES);
  }

  @Override
  @Nullable
  public PsiElement getNameIdentifier() {
    final ASTNode name = findNameIdentifier();
    return name != null ? name.getPsi() : null;
  }

  @Override
  public int getTextOffset() {
    final ASTNode name = findNameIdentifier();
    // Points navigation at the name rather than at the start of the attribute. With no name, the
    // default offset is used.
    return name != null ? name.getStartOffset() : super.getTextOffset();
  }

  @Override
  @NotNull
  public JSAttributeNameValuePair[] getValues() {
    return getStubOrPsiChildren(JSStubElementTypes.ATTRIBUTE_NAME_VALUE_PAIR, PAIR_ARRAY_FACTORY);
  }

  /**
   * The pair of the name; a null name asks for the unnamed (default) value.
   */
  @Override
  @Nullable
  public JSAttributeNameValuePair getValueByName(@Nullable final String name) {
    for (JSAttributeNameValuePair pair : getValues()) {
      // Comparing.equal matches two nulls, so a null name finds a pair whose name is null. When
      // names repeat, the first pair wins.
      if (Comparing.equal(name, pair.getName())) return pair;
    }
    return null;
  }

  /**
   * The description of the metadata tag (its allowed name=value pairs) that completion, parameter
   * info and resolve of the pair names use. The plug-in ships no metadata descriptions, so there
   * is none: pair names are then taken as written.
   */
  @Nullable
  public XmlElementDescriptor getBackedDescriptor() {
    return null;
  }
}
