/*
 * Serves attribute selectors, built either from a stub or from an AST node. With a stub,
 * getAttributeName reads the name out of the stored key without touching tokens; otherwise it
 * scans the children for the name identifier. The operator and the right-hand value are always
 * read from the AST, the value with its quotes removed.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssAttribute;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.css.impl.stubs.CssNamedStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "[name]", "[ns|name op value i]". The stub keeps "element.name" ("*" for any element), the key of
 * the attribute index.
 */
public class CssAttributeImpl extends CssSelectorSuffixImpl implements CssAttribute {
  public CssAttributeImpl(@NotNull CssNamedStub stub, @NotNull CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  public CssAttributeImpl(@NotNull ASTNode node) {
    super(node);
  }

  /**
   * The name token: the identifier after '[', or after '|' when a namespace is given.
   */
  @Nullable
  @Override
  public PsiElement getNameIdentifier() {
    ASTNode result = null;
    // The first identifier is taken, and a later one replaces it only when directly preceded by
    // '|'; the scan stops at the first operator or right-hand side, so identifiers in the value
    // are never picked. For "[ns|href=x]", "ns" is replaced by "href" and the scan stops at '='.
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() == CssElementTypes.CSS_IDENT) {
        if (result == null || child.getTreePrev() != null && child.getTreePrev().getElementType() == CssElementTypes.CSS_PIPE) {
          result = child;
        }
      }
      else if (CssElementTypes.ATTRIBUTE_OPERATORS.contains(child.getElementType()) ||
               child.getElementType() == CssElementTypes.CSS_ATTRIBUTE_RSIDE) {
        break;
      }
    }
    return result != null ? result.getPsi() : null;
  }

  @NotNull
  @Override
  public String getAttributeName() {
    CssNamedStub stub = getStub();
    if (stub != null) {
      String key = StringUtil.notNullize(stub.getName());
      // The key "a.href" gives "href" and "*.title" gives "title"; a key without '.' has index -1,
      // so the whole key is kept, and a null name becomes "".
      return key.substring(key.indexOf('.') + 1);
    }
    PsiElement name = getNameIdentifier();
    // Empty when no name identifier is found.
    return name != null ? name.getText() : "";
  }

  @Nullable
  @Override
  public String getName() {
    return getAttributeName();
  }

  @Nullable
  @Override
  public String getOperation() {
    // Returns the first child of any operator type, such as "=" or "^=", and null for a bare
    // "[href]".
    ASTNode operation = getNode().findChildByType(CssElementTypes.ATTRIBUTE_OPERATORS);
    return operation != null ? operation.getText() : null;
  }

  @Nullable
  @Override
  public String getValue() {
    ASTNode value = getNode().findChildByType(CssElementTypes.CSS_ATTRIBUTE_RSIDE);
    // The text is trimmed and then unquoted, so "\"foo\"" gives foo; null when there is no
    // right-hand side.
    return value != null ? StringUtil.unquoteString(value.getText().trim()) : null;
  }

  @NotNull
  @Override
  public CssSelectorSuffixType getType() {
    return CssSelectorSuffixType.ATTRIBUTE;
  }
}
