/*
 * Models an ES6 object-literal property, adding computed names and shorthand properties to the
 * base JS property. Name and shorthand queries read the green stub when one is available and fall
 * back to the tree otherwise.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.ecmascript6.stubs.impl.ES6PropertyStubImpl;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.impl.JSPropertyImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.stubs.JSPropertyStub;
import com.intellij.psi.impl.source.tree.TreeUtil;

import org.jetbrains.annotations.Nullable;

public class ES6PropertyImpl extends JSPropertyImpl implements ES6Property {
  public ES6PropertyImpl(ASTNode node) {
    super(node);
  }

  public ES6PropertyImpl(final ES6PropertyStubImpl stub) {
    super(stub, ES6ElementTypes.PROPERTY);
  }

  @Override
  public boolean canBeLocallyEvaluated() {
    // A shorthand property such as {x} is excluded from local evaluation even when the base class
    // would allow it.
    return super.canBeLocallyEvaluated() && !isShorthanded();
  }

  @Nullable
  @Override
  public ES6ComputedName getComputedPropertyName() {
    return getStubOrPsiChild(ES6ElementTypes.COMPUTED_NAME);
  }

  @Override
  public String getName() {
    // The stub name wins when there is a stub. Otherwise a computed name is tried when a valid
    // name can be derived from it, and only after that the base lookup.
    JSPropertyStub stub = getGreenStub();
    if (stub != null) return stub.getName();
    String name = JSPsiImplUtils.getValidNameFromComputedName(getComputedPropertyName());
    if (name != null) return name;
    return super.getName();
  }

  @Override
  public ASTNode findNameIdentifier() {
    // When the base lookup finds nothing and there is no colon, the property may be a shorthand.
    // In that case its first child past comments and whitespace, if it is a reference expression,
    // serves as the name identifier. Anything else yields null.
    ASTNode nameId = super.findNameIdentifier();
    if (nameId != null) return nameId;

    ASTNode node = getNode();
    if (node.findChildByType(JSTokenTypes.COLON) == null) {
      ASTNode firstChildNode = node.getFirstChildNode();

      if (firstChildNode != null) {
        firstChildNode = TreeUtil.skipElements(firstChildNode, JSTokenTypes.COMMENTS_AND_WHITESPACES);
        if (firstChildNode == null || firstChildNode.getElementType() != JSElementTypes.REFERENCE_EXPRESSION) return null;

        return firstChildNode;
      }
    }
    return null;
  }

  @Override
  public boolean isShorthanded() {
    ES6PropertyStubImpl stub = (ES6PropertyStubImpl)getGreenStub();
    if (stub != null) return stub.isShorthanded();

    // In a shorthand like {x}, the same reference node is both the name identifier and the value,
    // so an identity comparison detects it.
    return getNameIdentifier() == getValue();
  }
}
