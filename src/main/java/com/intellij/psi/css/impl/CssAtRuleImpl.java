/*
 * Serves at-rules built straight from the AST. getType maps the element type chosen by the parser
 * to a CssContextType. getRulesets returns the direct ruleset children, except under @keyframes.
 * The package-level static getPresentation, also usable for other at-rule elements, builds
 * navigation text from the children before the body and uses the file name as the location.
 */
package com.intellij.psi.css.impl;

import com.intellij.icons.AllIcons;
import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssAtRule;
import com.intellij.psi.css.CssBlock;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.descriptor.CssContextType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * An at-rule without stubs: @page, @font-face, @keyframes, @supports and the rest. Those that hold
 * rulesets give them as a wrapping element.
 */
public class CssAtRuleImpl extends CssElementImpl implements CssAtRule, CssRulesetWrappingElement, NavigationItem {
  /**
   * The element type given here is what getType later compares against.
   */
  CssAtRuleImpl(@NotNull IElementType type) {
    super(type);
  }

  @NotNull
  @Override
  public CssContextType getType() {
    // Each check compares the type by reference; any type not matched below yields UNKNOWN.
    IElementType type = getElementType();
    if (type == CssElementTypes.CSS_PAGE) return CssContextType.PAGE;
    if (type == CssElementTypes.CSS_PAGE_MARGIN_RULE) return CssContextType.PAGE_MARGIN;
    if (type == CssElementTypes.CSS_FONTFACE) return CssContextType.FONT_FACE;
    if (type == CssElementTypes.CSS_VIEWPORT) return CssContextType.VIEWPORT;
    if (type == CssElementTypes.CSS_KEYFRAMES_RULE) return CssContextType.KEYFRAMES;
    if (type == CssElementTypes.CSS_SUPPORTS) return CssContextType.SUPPORTS;
    if (type == CssElementTypes.CSS_DOCUMENT_RULE) return CssContextType.DOCUMENT;
    if (type == CssElementTypes.CSS_REGION_RULE) return CssContextType.REGION;
    if (type == CssElementTypes.CSS_SCOPE_RULE) return CssContextType.SCOPE;
    if (type == CssElementTypes.CSS_COUNTER_STYLE_RULE) return CssContextType.COUNTER_STYLE;
    return CssContextType.UNKNOWN;
  }

  /**
   * The rulesets in the body; keyframe selectors of @keyframes are not CSS rulesets and are left out.
   */
  @NotNull
  @Override
  public CssRuleset[] getRulesets() {
    if (getElementType() == CssElementTypes.CSS_KEYFRAMES_RULE) return CssRuleset.EMPTY_ARRAY;
    // getChildrenOfType looks at direct children only and returns null when none match, hence the
    // fallback to the empty array.
    CssRuleset[] rulesets = PsiTreeUtil.getChildrenOfType(this, CssRuleset.class);
    return rulesets != null ? rulesets : CssRuleset.EMPTY_ARRAY;
  }

  @Override
  public ItemPresentation getPresentation() {
    return getPresentation(this);
  }

  /**
   * Shows an at-rule by its keyword and what follows it up to its body, such as
   * "@media screen and (max-width: 600px)".
   */
  @NotNull
  static ItemPresentation getPresentation(@NotNull PsiElement atRule) {
    StringBuilder prelude = new StringBuilder();
    // Collects children from the first up to the first CssBlock, '{' or ';', so only the keyword
    // and prelude are kept; "@import url(a.css);" stops at ';'.
    for (PsiElement child = atRule.getFirstChild(); child != null && !(child instanceof CssBlock); child = child.getNextSibling()) {
      IElementType type = child.getNode().getElementType();
      if (type == CssElementTypes.CSS_LBRACE || type == CssElementTypes.CSS_SEMICOLON) break;
      prelude.append(child.getText());
    }
    // Runs of spaces and newlines become single spaces, so "@media screen\n    and (x)" reads
    // "@media screen and (x)".
    String text = StringUtil.collapseWhiteSpace(prelude).trim();
    return new ItemPresentation() {
      @Override
      public String getPresentableText() {
        return text;
      }

      @Override
      public String getLocationString() {
        // Null when the element has no containing file.
        return atRule.getContainingFile() != null ? atRule.getContainingFile().getName() : null;
      }

      @Override
      public Icon getIcon(boolean unused) {
        // The same icon whatever the argument.
        return AllIcons.Nodes.Annotationtype;
      }
    };
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // CSS-aware visitors get visitAtRule; any other visitor falls back to visitElement, so generic
    // traversals still reach this element.
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitAtRule(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
