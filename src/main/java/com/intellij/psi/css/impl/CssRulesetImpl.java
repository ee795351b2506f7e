/*
 * Ruleset element that joins a selector list and a declaration block and passes most queries to
 * one of them: selectors and presentable text go to the list, nested rulesets and new declarations
 * go to the block. A missing list or block gives empty results or null rather than an error, so a
 * half-typed rule can still be queried.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssBlock;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssSelector;
import com.intellij.psi.css.CssSelectorList;
import com.intellij.psi.css.impl.stubs.CssStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElement;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A ruleset: selectors and a declaration block.
 */
public class CssRulesetImpl extends CssStubElement<CssStub> implements CssRuleset {
  public CssRulesetImpl(@NotNull CssStub stub, @NotNull CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  public CssRulesetImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Nullable
  @Override
  public CssSelectorList getSelectorList() {
    // Looked up among stub children, so the selectors can be read from the stub without building
    // the syntax tree.
    return PsiTreeUtil.getStubChildOfType(this, CssSelectorList.class);
  }

  @NotNull
  @Override
  public CssSelector[] getSelectors() {
    CssSelectorList selectorList = getSelectorList();
    return selectorList != null ? selectorList.getSelectors() : CssSelector.EMPTY_ARRAY;
  }

  @Nullable
  @Override
  public CssBlock getBlock() {
    // The block is found among the PSI children, not the stub children.
    return PsiTreeUtil.getChildOfType(this, CssBlock.class);
  }

  @NotNull
  @Override
  public String getPresentableText() {
    CssSelectorList selectorList = getSelectorList();
    // An empty string, never null, when the selector list is missing, as the NotNull contract
    // requires.
    return selectorList != null ? selectorList.getPresentableText() : "";
  }

  @NotNull
  @Override
  public CssRuleset[] getNestedRulesets() {
    CssBlock block = getBlock();
    return block != null ? block.getNestedRulesets() : CssRuleset.EMPTY_ARRAY;
  }

  @Nullable
  @Override
  public CssDeclaration addDeclaration(@NotNull String name, @NotNull String value, @Nullable CssDeclaration anchor)
    throws IncorrectOperationException {
    CssBlock block = getBlock();
    // Without a block nothing is inserted and null is returned; otherwise the block decides where
    // the declaration goes relative to anchor.
    return block != null ? block.addDeclaration(name, value, anchor) : null;
  }

  @Override
  public ItemPresentation getPresentation() {
    return new ItemPresentation() {
      @Override
      public String getPresentableText() {
        return CssRulesetImpl.this.getPresentableText();
      }

      @Override
      public String getLocationString() {
        // The file name serves as the location shown next to the selector text.
        return getContainingFile() != null ? getContainingFile().getName() : null;
      }

      @Override
      public Icon getIcon(boolean unused) {
        return null;
      }
    };
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCssRuleset(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
