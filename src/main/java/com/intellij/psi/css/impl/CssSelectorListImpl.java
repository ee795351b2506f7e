/*
 * Selector list element that reads its selectors from its stub children, so they are available
 * from the stub alone, and shows them as one line joined by ', ' for display.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.css.CssSelector;
import com.intellij.psi.css.CssSelectorList;
import com.intellij.psi.css.impl.stubs.CssStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElement;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The comma-separated selectors of a ruleset.
 */
public class CssSelectorListImpl extends CssStubElement<CssStub> implements CssSelectorList {
  public CssSelectorListImpl(@NotNull CssStub stub, @NotNull CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  public CssSelectorListImpl(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public CssSelector[] getSelectors() {
    return PsiTreeUtil.getStubChildrenOfTypeAsList(this, CssSelector.class).toArray(CssSelector.EMPTY_ARRAY);
  }

  @NotNull
  @Override
  public String getPresentableText() {
    // Each selector collapses its own whitespace, so a list written as 'a ,' followed by 'b   c'
    // on the next line shows as 'a, b c'.
    return StringUtil.join(getSelectors(), CssSelector::getPresentableText, ", ");
  }
}
