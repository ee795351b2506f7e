/*
 * Stub-backed @media rule. It exposes its medium list, the media types it applies to and its
 * rulesets, reports MEDIA as its context type, and takes its presentation from the shared at-rule
 * helper. Rulesets are read through stub children, so listing them does not need the tree when a
 * stub is present.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssMedia;
import com.intellij.psi.css.CssMediumList;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.descriptor.CssContextType;
import com.intellij.psi.css.descriptor.CssMediaType;
import com.intellij.psi.css.impl.stubs.CssStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElement;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "@media queries { rulesets }".
 */
public class CssMediaImpl extends CssStubElement<CssStub> implements CssMedia {
  public CssMediaImpl(@NotNull CssStub stub, @NotNull CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  public CssMediaImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Nullable
  @Override
  public CssMediumList getMediumList() {
    // The first CssMediumList child; null for "@media { }".
    return PsiTreeUtil.getChildOfType(this, CssMediumList.class);
  }

  /**
   * The media types named by the queries; all media when there is no medium list.
   */
  @NotNull
  @Override
  public Set<CssMediaType> getMediaTypes() {
    CssMediumList mediumList = getMediumList();
    // Without a medium list the rule applies to ALL. Collections.singleton is immutable, so
    // callers must not modify the returned set.
    return mediumList != null ? mediumList.getTypes() : Collections.singleton(CssMediaType.ALL);
  }

  @NotNull
  @Override
  public CssRuleset[] getRulesets() {
    // Direct ruleset children only, read from the stub when one is available.
    return PsiTreeUtil.getStubChildrenOfTypeAsList(this, CssRuleset.class).toArray(CssRuleset.EMPTY_ARRAY);
  }

  @NotNull
  @Override
  public CssContextType getType() {
    return CssContextType.MEDIA;
  }

  @Override
  public ItemPresentation getPresentation() {
    // Uses the static presentation helper of CssAtRuleImpl.
    return CssAtRuleImpl.getPresentation(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // CSS visitors get visitCssMedia; others get visitElement.
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCssMedia(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
