package com.intellij.psi.css;

import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A declaration block: "{ name: value; ... }", or the body of a style attribute.
 */
public interface CssBlock extends CssElement {
  /**
   * Never null; empty when the block holds no declarations.
   */
  @NotNull
  CssDeclaration[] getDeclarations();

  /**
   * The last declaration of the property in this block, vendor-prefixed forms left aside.
   */
  @Nullable
  default CssDeclaration findDeclaration(@NotNull String propertyName) {
    // Vendor prefixes are off here, so a declaration named "-webkit-foo" is not found by a lookup
    // of "foo".
    return findDeclaration(propertyName, false);
  }

  /**
   * The last declaration of the property in this block; with withVendorPrefixes, vendor-prefixed
   * forms of the name count too.
   */
  @Nullable
  CssDeclaration findDeclaration(@NotNull String propertyName, boolean withVendorPrefixes);

  /**
   * Adds "name: value;" after the anchor, or at the end of the block when the anchor is null.
   */
  @NotNull
  CssDeclaration addDeclaration(@NotNull String name, @NotNull String value, @Nullable CssDeclaration anchor)
    throws IncorrectOperationException;

  /**
   * Rulesets nested in this block (in dialects that allow nesting).
   */
  @NotNull
  CssRuleset[] getNestedRulesets();
}
