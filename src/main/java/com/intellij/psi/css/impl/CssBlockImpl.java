/*
 * Backs a CSS declaration block and gives access to its direct children: declarations and nested
 * rulesets. getDeclarations feeds both findDeclaration and the append case of addDeclaration.
 * addDeclaration builds a declaration and a ';' token through CssElementFactory in the block's own
 * language, then places them so that neighbouring declarations stay separated by semicolons.
 * accept sends CSS visitors to visitCssBlock and any other visitor to visitElement.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssBlock;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssElementFactory;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.impl.util.table.CssPropertyUtil;
import com.intellij.psi.impl.source.tree.LazyParseablePsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A declaration block; its text is parsed when its children are first asked for.
 */
public class CssBlockImpl extends LazyParseablePsiElement implements CssBlock {
  /**
   * The text may be null; type and text go to the lazy parseable base, which parses them on
   * demand.
   */
  public CssBlockImpl(@Nullable CharSequence text, @NotNull IElementType type) {
    super(type, text);
  }

  @NotNull
  @Override
  public CssDeclaration[] getDeclarations() {
    // Only direct children count, and a null result becomes the shared empty array, so callers can
    // always iterate.
    CssDeclaration[] declarations = PsiTreeUtil.getChildrenOfType(this, CssDeclaration.class);
    return declarations != null ? declarations : CssDeclaration.EMPTY_ARRAY;
  }

  @Nullable
  @Override
  public CssDeclaration findDeclaration(@NotNull String propertyName, boolean withVendorPrefixes) {
    CssDeclaration result = null;
    // The loop never breaks, so when several declarations match, the last one wins: in "color:
    // red; color: blue" the blue declaration is returned.
    for (CssDeclaration declaration : getDeclarations()) {
      String name = declaration.getPropertyName();
      // Matching ignores case. With vendor prefixes, a declared name also matches once
      // CssPropertyUtil strips its prefix, so "-webkit-transition" matches "transition". The
      // searched name itself is not stripped.
      if (name.equalsIgnoreCase(propertyName) ||
          withVendorPrefixes && CssPropertyUtil.getElementNameWithoutVendorPrefix(name).equalsIgnoreCase(propertyName)) {
        result = declaration;
      }
    }
    return result;
  }

  /**
   * Makes sure the declaration before the new one ends with ';' and that the new one ends with one
   * when something follows it.
   */
  @NotNull
  @Override
  public CssDeclaration addDeclaration(@NotNull String name, @NotNull String value, @Nullable CssDeclaration anchor)
    throws IncorrectOperationException {
    CssDeclaration declaration = CssElementFactory.getInstance(getProject()).createDeclaration(name, value, getLanguage());
    // The same semicolon token is handed to every addAfter call below.
    PsiElement semicolon = CssElementFactory.getInstance(getProject()).createToken(";", getLanguage());
    PsiElement added;
    if (anchor != null) {
      PsiElement after = anchor;
      // Anchored insert: an existing ';' right after the anchor (whitespace and comments skipped)
      // becomes the insertion point. Otherwise a ';' is first added after the anchor and the
      // declaration goes after that.
      PsiElement next = PsiTreeUtil.skipWhitespacesAndCommentsForward(anchor);
      if (next != null && next.getNode().getElementType() == CssElementTypes.CSS_SEMICOLON) {
        after = next;
      }
      else {
        after = addAfter(semicolon, anchor);
      }
      added = addAfter(declaration, after);
      // If a token other than ';' or '}' follows the new declaration, it gets its own ';' so it
      // does not run into that token. If nothing follows, no ';' is added.
      PsiElement following = PsiTreeUtil.skipWhitespacesAndCommentsForward(added);
      if (following != null && following.getNode().getElementType() != CssElementTypes.CSS_SEMICOLON &&
          following.getNode().getElementType() != CssElementTypes.CSS_RBRACE) {
        addAfter(semicolon, added);
      }
    }
    else {
      // Without an anchor the declaration is appended before the closing brace.
      ASTNode rBrace = findChildByType(CssElementTypes.CSS_RBRACE);
      CssDeclaration[] declarations = getDeclarations();
      if (declarations.length > 0) {
        CssDeclaration last = declarations[declarations.length - 1];
        PsiElement next = PsiTreeUtil.skipWhitespacesAndCommentsForward(last);
        // The current last declaration gets a ';' if it lacks one. Ignoring whitespace, "{ a: 1 }"
        // plus b: 2 becomes "{ a: 1; b: 2; }".
        if (next == null || next.getNode().getElementType() != CssElementTypes.CSS_SEMICOLON) {
          addAfter(semicolon, last);
        }
      }
      added = addBefore(declaration, rBrace != null ? rBrace.getPsi() : null);
      // In the append case the new declaration always gets a trailing ';'.
      addAfter(semicolon, added);
    }
    return (CssDeclaration)added;
  }

  @NotNull
  @Override
  public CssRuleset[] getNestedRulesets() {
    // Direct child rulesets only; a null result becomes the empty array.
    CssRuleset[] rulesets = PsiTreeUtil.getChildrenOfType(this, CssRuleset.class);
    return rulesets != null ? rulesets : CssRuleset.EMPTY_ARRAY;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // CSS visitors get visitCssBlock; others fall back to visitElement.
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCssBlock(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
