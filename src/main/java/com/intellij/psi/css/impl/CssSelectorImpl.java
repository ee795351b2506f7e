/*
 * Selector element that describes itself and matches itself against XML tags. isMatch starts from
 * the last simple selector and the given tag; matches then walks leftwards, follows each
 * combinator to the parent, earlier siblings or ancestors, and recurses. matchesTag checks the
 * name and the class, id and attribute suffixes of one simple selector. Selectors containing '&'
 * are expanded against the selectors of the ruleset above.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssAttribute;
import com.intellij.psi.css.CssElementFactory;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssSelector;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssSimpleSelector;
import com.intellij.psi.css.impl.stubs.CssStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElement;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.css.resolve.CssResolver;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A selector: simple selectors joined by combinators.
 */
public class CssSelectorImpl extends CssStubElement<CssStub> implements CssSelector {
  public CssSelectorImpl(@NotNull CssStub stub, @NotNull CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  public CssSelectorImpl(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public CssSimpleSelector[] getSimpleSelectors() {
    return PsiTreeUtil.getStubChildrenOfTypeAsList(this, CssSimpleSelector.class).toArray(CssSimpleSelector.EMPTY_ARRAY);
  }

  @NotNull
  @Override
  public String getPresentableText() {
    return StringUtil.collapseWhiteSpace(getText());
  }

  @Override
  public boolean isMatch(@NotNull XmlTag tag, @NotNull CssResolver resolver, @Nullable Map<XmlTag, CssSimpleSelector> mapping) {
    CssSimpleSelector[] simpleSelectors = getSimpleSelectors();
    // A selector with no simple selectors never matches; otherwise matching begins at the
    // rightmost one, which must fit the tag itself.
    return simpleSelectors.length > 0 && matches(simpleSelectors, simpleSelectors.length - 1, tag, mapping);
  }

  /**
   * Matches right to left: the simple selector at index against the tag, then the ones before it
   * against the tags its combinator points to.
   */
  private static boolean matches(@NotNull CssSimpleSelector[] selectors, int index, @NotNull XmlTag tag,
                                 @Nullable Map<XmlTag, CssSimpleSelector> mapping) {
    CssSimpleSelector selector = selectors[index];
    if (!matchesTag(selector, tag)) return false;
    if (index > 0) {
      // The combinator is the operator written before this simple selector, so in 'div > p' it
      // belongs to 'p' and links it to the 'div' at index - 1.
      String combinator = selector.getCombinator();
      boolean found = false;
      if (">".equals(combinator)) {
        XmlTag parent = getParentTag(tag);
        // A child combinator needs the direct parent to match the rest of the selector; a tag
        // whose parent is not a tag fails.
        found = parent != null && matches(selectors, index - 1, parent, mapping);
      }
      else if ("+".equals(combinator) || "~".equals(combinator)) {
        XmlTag parent = getParentTag(tag);
        if (parent != null) {
          XmlTag[] siblings = parent.getSubTags();
          for (int i = 0; i < siblings.length - 1 && !found; i++) {
            // Finds tag among its siblings by identity; index i is then the sibling right before
            // it, so a first child never matches '+' or '~'.
            if (siblings[i + 1] != tag) continue;
            if ("+".equals(combinator)) {
              found = matches(selectors, index - 1, siblings[i], mapping);
            }
            else {
              // For '~' every earlier sibling is tried, nearest first, until one matches the rest
              // of the selector.
              for (int j = i; j >= 0 && !found; j--) {
                found = matches(selectors, index - 1, siblings[j], mapping);
              }
            }
          }
        }
      }
      else {
        // A null combinator is the whitespace, or descendant, case: each ancestor is tried,
        // nearest first, so in 'ul a' an 'a' three levels below a 'ul' still matches.
        for (XmlTag ancestor = getParentTag(tag); ancestor != null && !found; ancestor = getParentTag(ancestor)) {
          found = matches(selectors, index - 1, ancestor, mapping);
        }
      }
      if (!found) return false;
    }
    if (mapping != null) {
      // Recorded only once the whole part to the left has matched through this tag.
      mapping.put(tag, selector);
    }
    return true;
  }

  @Nullable
  private static XmlTag getParentTag(@NotNull XmlTag tag) {
    return tag.getParent() instanceof XmlTag ? (XmlTag)tag.getParent() : null;
  }

  private static boolean matchesTag(@NotNull CssSimpleSelector selector, @NotNull XmlTag tag) {
    String elementName = selector.getElementName();
    // An empty name, as in a selector that starts with '.x', or '*' fits any tag; otherwise the
    // names are compared against the local name, ignoring case.
    if (!elementName.isEmpty() && !selector.isUniversalSelector() && !elementName.equalsIgnoreCase(tag.getLocalName())) {
      return false;
    }
    for (CssSelectorSuffix suffix : selector.getSelectorSuffixes()) {
      String name = suffix.getName();
      switch (suffix.getType()) {
        case CLASS:
          String classes = tag.getAttributeValue("class");
          // class='btn primary' is split on spaces, so '.primary' matches; a tag without a class
          // attribute fails every class suffix.
          if (name == null || classes == null || !StringUtil.split(classes, " ").contains(name)) return false;
          break;
        case ID:
          if (name == null || !name.equals(tag.getAttributeValue("id"))) return false;
          break;
        case ATTRIBUTE:
          if (!matchesAttribute((CssAttribute)suffix, tag)) return false;
          break;
        default:
          // pseudo-classes depend on the document state and are taken as matching
          break;
      }
    }
    return true;
  }

  private static boolean matchesAttribute(@NotNull CssAttribute attribute, @NotNull XmlTag tag) {
    String actual = tag.getAttributeValue(attribute.getAttributeName());
    if (actual == null) return false;
    String operation = attribute.getOperation();
    String expected = attribute.getValue();
    // A bare '[attr]' has no operation, so the attribute only needs to be present; a missing
    // attribute fails every form.
    if (operation == null || expected == null) return true;
    switch (operation) {
      case "=":
        return actual.equals(expected);
      case "~=":
        return StringUtil.split(actual, " ").contains(expected);
      case "|=":
        // Matches the value itself or the value followed by a hyphen: [lang|=en] fits 'en' and
        // 'en-US' but not 'english'.
        return actual.equals(expected) || actual.startsWith(expected + "-");
      case "^=":
        return actual.startsWith(expected);
      case "$=":
        return actual.endsWith(expected);
      case "*=":
        return actual.contains(expected);
      default:
        return true;
    }
  }

  @Override
  public boolean isAmpersandSelector() {
    // Only the direct child nodes are scanned; any child whose text contains '&' makes this an
    // ampersand selector.
    for (ASTNode leaf = getNode().getFirstChildNode(); leaf != null; leaf = leaf.getTreeNext()) {
      if (leaf.getText().contains("&")) return true;
    }
    return false;
  }

  /**
   * "&amp;" stands for each selector of the enclosing ruleset in turn.
   */
  @Override
  public boolean processAmpersandEvaluatedSelectors(@NotNull Processor<? super CssSelector> processor) {
    // A selector without '&' stands for itself and is passed to the processor once.
    if (!isAmpersandSelector()) return processor.process(this);
    CssRuleset ruleset = PsiTreeUtil.getParentOfType(this, CssRuleset.class);
    CssRuleset parentRuleset = ruleset != null ? PsiTreeUtil.getParentOfType(ruleset, CssRuleset.class) : null;
    // When the enclosing ruleset has no ruleset above it, no selector is processed and true is
    // returned.
    if (parentRuleset == null) return true;
    String text = getText();
    for (CssSelector parentSelector : parentRuleset.getSelectors()) {
      if (!parentSelector.processAmpersandEvaluatedSelectors(evaluatedParent -> {
        // Each parent selector, itself expanded first, replaces every '&' in the text: '&:hover'
        // under 'a, .b' yields 'a:hover' and '.b:hover'. Text that does not parse as a selector is
        // skipped, and a false from the processor stops the whole walk.
        String evaluatedText = text.replace("&", evaluatedParent.getText());
        CssSelector evaluated = CssElementFactory.getInstance(getProject()).createSelector(evaluatedText, getLanguage());
        return evaluated == null || processor.process(evaluated);
      })) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCssSelector(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
