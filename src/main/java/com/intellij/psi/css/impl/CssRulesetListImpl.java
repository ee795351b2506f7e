/*
 * Models a list of CSS rulesets that can be built either from a stub or from an AST node. Rulesets
 * are gathered from direct children, from media blocks whose types pass a filter, and from
 * ruleset-wrapping children, then flattened into one array. Additions with no anchor are placed
 * before a CDC token when one exists, and visitors are routed to the CSS-specific callback.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssAtRule;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssMedia;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssRulesetList;
import com.intellij.psi.css.descriptor.CssMediaType;
import com.intellij.psi.css.impl.stubs.CssStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElement;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class CssRulesetListImpl extends CssStubElement<CssStub> implements CssRulesetList {
  public CssRulesetListImpl(final @NotNull CssStub stub, final @NotNull CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  public CssRulesetListImpl(final @NotNull ASTNode node) {
    super(node);
  }

  @Override
  public CssRuleset @NotNull [] getRulesets() {
    return getRulesets(false);
  }

  @Override
  public CssRuleset @NotNull [] getRulesets(boolean allMedias) {
    // Direct child rulesets are copied into a new list first, so the result holds them ahead of
    // media rulesets and then wrapper rulesets.
    List<CssRuleset> rulesets = new SmartList<>(PsiTreeUtil.getStubChildrenOfTypeAsList(this, CssRuleset.class));

    for (CssMedia media : PsiTreeUtil.getStubChildrenOfTypeAsList(this, CssMedia.class)) {
      // By default only media blocks listing the screen or all media type contribute; allMedias lifts
      // that filter so every media block counts.
      if (allMedias || media.getMediaTypes().contains(CssMediaType.SCREEN) || media.getMediaTypes().contains(CssMediaType.ALL)) {
        ContainerUtil.addAll(rulesets, media.getRulesets());
      }
    }

    // Wrapping elements add all their rulesets, with no media-type filter.
    for (CssRulesetWrappingElement rulesetWrappingElement : PsiTreeUtil.getStubChildrenOfTypeAsList(this, CssRulesetWrappingElement.class)) {
      ContainerUtil.addAll(rulesets, rulesetWrappingElement.getRulesets());
    }

    // With nothing found this yields a zero-length array, never null.
    return rulesets.toArray(CssRuleset.EMPTY_ARRAY);
  }

  private static final CssAtRule[] EMPTY_AT_RULES = CssAtRule.EMPTY_ARRAY;

  @Override
  public CssAtRule @NotNull [] getAtRules() {
    final CssAtRule[] atRules = PsiTreeUtil.getChildrenOfType(this, CssAtRule.class);
    // getChildrenOfType returns null when no child matches, so that case maps to the shared empty
    // array.
    return atRules == null ? EMPTY_AT_RULES : atRules;
  }

  @Override
  public ASTNode addInternal(final ASTNode first, final ASTNode last, ASTNode anchor, final Boolean before) {
    if (anchor == null) {
      // Without an explicit anchor, insert before the closing CDC token if there is one
      final PsiElement cdc = findChildByType(CssElementTypes.CSS_CDC);
      if (cdc != null) {
        anchor = cdc.getNode();
        // The caller's before flag is overridden to TRUE here; with no CDC the call below keeps
        // the null anchor and the caller's flag.
        return super.addInternal(first, last, anchor, Boolean.TRUE);
      }
    }
    return super.addInternal(first, last, anchor, before);
  }

  @Override
  public void accept(final @NotNull PsiElementVisitor visitor) {
    // CSS visitors get the ruleset-list callback; any other visitor falls back to the generic
    // visitElement.
    if (visitor instanceof CssElementVisitor) ((CssElementVisitor)visitor).visitCssRulesetList(this);
    else visitor.visitElement(this);
  }
}
