/*
 * Simple selector element holding an optional element name, possibly written with a namespace, and
 * a list of suffixes. Its combinator is read from the token before it inside the enclosing
 * selector, and CssSelectorImpl uses that combinator when matching against tags.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssSimpleSelector;
import com.intellij.psi.css.impl.stubs.CssNamedStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElement;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element name (possibly with a namespace, "ns|name") and its suffixes. The stub keeps the element
 * name.
 */
public class CssSimpleSelectorImpl extends CssStubElement<CssNamedStub> implements CssSimpleSelector {
  public CssSimpleSelectorImpl(@NotNull CssNamedStub stub, @NotNull CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  public CssSimpleSelectorImpl(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public String getElementName() {
    CssNamedStub stub = getStub();
    // A stub with no name gives the same empty string as a selector written without an element
    // name.
    if (stub != null) return stub.getName() != null ? stub.getName() : "";
    String result = "";
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() == CssElementTypes.CSS_IDENT || child.getElementType() == CssElementTypes.CSS_ASTERISK) {
        // Later names overwrite earlier ones across the leading name, asterisk and pipe tokens, so
        // 'svg|circle' gives 'circle' and '*|*' gives '*'.
        result = child.getText();
      }
      else if (child.getElementType() != CssElementTypes.CSS_PIPE) {
        // The first node of any other type ends the name, so a selector such as '.a' gives an
        // empty string.
        break;
      }
    }
    return result;
  }

  @Override
  public boolean isUniversalSelector() {
    return "*".equals(getElementName());
  }

  @NotNull
  @Override
  public CssSelectorSuffix[] getSelectorSuffixes() {
    ASTNode suffixList = getNode().findChildByType(CssElementTypes.CSS_SELECTOR_SUFFIX_LIST);
    // Without a suffix list node there are no suffixes, and the shared empty array is returned.
    if (suffixList == null) return CssSelectorSuffix.EMPTY_ARRAY;
    List<CssSelectorSuffix> suffixes = PsiTreeUtil.getChildrenOfTypeAsList(suffixList.getPsi(), CssSelectorSuffix.class);
    return suffixes.toArray(CssSelectorSuffix.EMPTY_ARRAY);
  }

  @Nullable
  @Override
  public String getCombinator() {
    PsiElement prev = PsiTreeUtil.skipWhitespacesAndCommentsBackward(this);
    if (prev != null && prev.getNode() != null && CssElementTypes.OPERATORS.contains(prev.getNode().getElementType())) {
      // Only an operator token directly before this selector counts, with whitespace and comments
      // skipped; a descendant combinator and the first simple selector both give null.
      return prev.getText();
    }
    return null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCssSimpleSelector(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
