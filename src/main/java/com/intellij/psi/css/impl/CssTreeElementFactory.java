/*
 * Maps CSS element types to tree nodes while a tree is built. createComposite tests the type
 * against a fixed run of single types, then against three type sets, and returns a dedicated PSI
 * class for each match. createLeaf turns CSS tokens other than comments into CssTokenImpl leaves.
 * A null result from either method means this factory makes no node for that type. The three
 * static sets are built once and only read afterwards.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTFactory;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the nodes of CSS trees: the composite nodes without stubs are their own PSI elements, tokens
 * are CSS token leaves. Nodes of stub types are left to the default, their PSI comes from the parser
 * definition.
 */
public class CssTreeElementFactory extends ASTFactory {
  /**
   * At-rule types that all share CssAtRuleImpl; the concrete type goes to the constructor, so each
   * node still reports its own element type.
   */
  private static final TokenSet AT_RULES = TokenSet.create(
    CssElementTypes.CSS_PAGE, CssElementTypes.CSS_PAGE_MARGIN_RULE, CssElementTypes.CSS_FONTFACE, CssElementTypes.CSS_VIEWPORT,
    CssElementTypes.CSS_KEYFRAMES_RULE, CssElementTypes.CSS_SUPPORTS, CssElementTypes.CSS_DOCUMENT_RULE, CssElementTypes.CSS_REGION_RULE,
    CssElementTypes.CSS_SCOPE_RULE, CssElementTypes.CSS_COUNTER_STYLE_RULE, CssElementTypes.CSS_BAD_AT_RULE, CssElementTypes.CSS_APPLY);
  private static final TokenSet SUPPORTS_CONDITIONS = TokenSet.create(
    CssElementTypes.CSS_SUPPORTS_CONDITION, CssElementTypes.CSS_SUPPORTS_CONDITION_AND_LIST, CssElementTypes.CSS_SUPPORTS_CONDITION_OR_LIST,
    CssElementTypes.CSS_SUPPORTS_CONDITION_UNKNOWN_LIST);
  /**
   * Composites with no behaviour beyond the base class, made as plain CssElementImpl nodes of the
   * given type.
   */
  private static final TokenSet PLAIN_COMPOSITES = TokenSet.create(
    CssElementTypes.CSS_NUMBER_TERM, CssElementTypes.CSS_SELECTOR_SUFFIX_LIST, CssElementTypes.CSS_ATTRIBUTE_RSIDE,
    CssElementTypes.CSS_MEDIA_EXPRESSION_LIST, CssElementTypes.CSS_EXPRESSION_PARAMETER, CssElementTypes.CSS_LINE_NAMES,
    CssElementTypes.CSS_BINARY_OPERATION, CssElementTypes.CSS_UNARY_OPERATION, CssElementTypes.CSS_KEYFRAMES_SELECTOR,
    CssElementTypes.CSS_VALUE_IMPORT, CssElementTypes.CSS_VALUE_IMPORTED_ALIAS_LIST, CssElementTypes.CSS_VALUE_VALUE);

  /**
   * Single types are matched first, by identity, and the sets after them, so the first match wins.
   * For example, CSS_FUNCTION gives a CssFunctionImpl, and CSS_PAGE gives a CssAtRuleImpl that
   * carries CSS_PAGE.
   */
  @Nullable
  @Override
  public CompositeElement createComposite(@NotNull IElementType type) {
    if (type == CssElementTypes.CSS_TERM) return new CssTermImpl();
    if (type == CssElementTypes.CSS_TERM_LIST) return new CssTermListImpl();
    if (type == CssElementTypes.CSS_FUNCTION) return new CssFunctionImpl();
    if (type == CssElementTypes.CSS_STRING) return new CssStringImpl();
    if (type == CssElementTypes.CSS_URI) return new CssUriImpl();
    if (type == CssElementTypes.CSS_EXPRESSION) return new CssExpressionImpl();
    if (type == CssElementTypes.CSS_MEDIUM_LIST) return new CssMediumListImpl();
    if (type == CssElementTypes.CSS_MEDIA_QUERY) return new CssMediaQueryImpl();
    if (type == CssElementTypes.CSS_MEDIA_EXPRESSION) return new CssMediaExpressionImpl();
    if (type == CssElementTypes.CSS_MEDIA_FEATURE) return new CssMediaFeatureImpl();
    if (type == CssElementTypes.CSS_IMPORT_LIST) return new CssImportListImpl();
    if (type == CssElementTypes.CSS_NAMESPACE_LIST) return new CssNamespaceListImpl();
    if (type == CssElementTypes.CSS_NAMESPACE) return new CssNamespaceImpl();
    if (type == CssElementTypes.CSS_CHARSET) return new CssCharsetImpl();
    if (type == CssElementTypes.CSS_VALUE_RULE) return new CssValueRuleImpl();
    if (type == CssElementTypes.CSS_VALUE_DECLARATION) return new CssValueDeclarationImpl();
    if (type == CssElementTypes.CSS_VALUE_IMPORTED_ALIAS) return new CssValueImportedAliasImpl();
    if (AT_RULES.contains(type)) return new CssAtRuleImpl(type);
    if (SUPPORTS_CONDITIONS.contains(type)) return new CssSupportsConditionImpl(type);
    if (PLAIN_COMPOSITES.contains(type)) return new CssElementImpl(type);
    // Any type not matched above yields null.
    return null;
  }

  @Nullable
  @Override
  public LeafElement createLeaf(@NotNull IElementType type, @NotNull CharSequence text) {
    // Only tokens whose type is a CssElementTypeImpl become CssTokenImpl, which takes its
    // references from the reference providers. Comment tokens, like tokens of any other type
    // class, get null.
    if (type instanceof CssElementTypeImpl && !CssElementTypes.COMMENTS.contains(type)) {
      return new CssTokenImpl(type, text);
    }
    return null;
  }
}
