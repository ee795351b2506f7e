/*
 * Describes one CSS property by its name and property info entries: it decides whether the
 * property is a shorthand, expands shorthand declarations into longhand values, and maps a
 * longhand name back to the terms of a declaration that supply it. The value descriptor is set
 * after construction through setValue and is read by isShorthandValue and getShorthandPsiValue, so
 * it must be set before those run. A declaration's terms are chained by buildFullContext into a
 * context whose last link is the final term, and the lookups walk back from it through parent
 * links.
 */
package com.intellij.psi.css.impl.util.table;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssPropertyInfo;
import com.intellij.psi.css.CssPropertyValue;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtilRt;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssPropertyDescriptorImpl extends AbstractCssPropertyDescriptor {
  /**
   * Token types that may introduce a value; when the value expects no prefix, such a token just
   * before its terms makes isPropertyValuePrefixMatch reject them.
   */
  @NonNls
  private static final TokenSet POSSIBLE_VALUE_PREFIXES = TokenSet.create(CssElementTypes.CSS_SLASH);

  private final CssPropertyInfo[] myCssPropertyInfos;
  private final String myPropertyName;
  /**
   * Not final; it is assigned only through setValue, and getValue returns it without a null check.
   */
  private CssPropertyValueImpl myValue;

  private static final Logger LOG = Logger.getInstance(CssPropertyDescriptorImpl.class);

  public CssPropertyDescriptorImpl(@NotNull String propertyName, @NotNull CssPropertyInfo[] infos) {
    myPropertyName = propertyName;
    myCssPropertyInfos = infos;
  }

  /**
   * The rules run in order and the first match wins; when none applies, a value accepting exactly
   * four terms marks the property as a shorthand.
   */
  public boolean isShorthandValue() {
    if (getRefNames() != null) return true;

    if ("overflow".equals(getPropertyName())) {
      return true;
    }
    final String propertyName = getPropertyName();
    // Checked before the general border-radius rule, so "-moz-border-radius-topleft" is a longhand
    // while "-moz-border-radius" is a shorthand.
    if (propertyName.startsWith("-moz-border-radius")) {
      return propertyName.equals("-moz-border-radius");
    }
    if (propertyName.contains("border-radius")) return true;
    if ("cursor".equalsIgnoreCase(propertyName)) return false;

    // A border image property naming no side, such as "border-image", is a shorthand;
    // "border-left-image" falls through to the four-value check.
    if (propertyName.contains("border") && propertyName.contains("image")) {
      final String[] sides = {"left", "right", "bottom", "top"};
      boolean containsSide = false;
      for (String side : sides) {
        if (propertyName.contains(side)) {
          containsSide = true;
          break;
        }
      }
      if (!containsSide) return true;
    }

    return getValue().getMaxValuesCount() == 4;
  }

  public boolean isValidValue(@NotNull PsiElement element) {
    // A vendor-specific property name, or element text that is vendor-specific once lowercased,
    // accepts any value before the inherited check runs.
    if (CssPropertyUtil.isVendorSpecificElement(getPropertyName())) return true;

    final String text = element.getText();
    if (text != null && CssPropertyUtil.isVendorSpecificElement(StringUtil.toLowerCase(text))) return true;

    return super.isValidValue(element);
  }

  @NotNull
  public CssPropertyValue getValue() {
    return myValue;
  }

  void setValue(@NotNull CssPropertyValueImpl value) {
    myValue = value;
  }

  @Nullable
  public static CssCompletionContext buildFullContext(final CssDeclaration decl) {
    final CssTermList cssTermList = decl.getValue();
    final List<PsiElement> psiElements = cssTermList != null ? buildContextPath(cssTermList, true):Collections.<PsiElement>emptyList();
    CssCompletionContext c = null;
    for (PsiElement each : psiElements) {
      c = CssCompletionContext.createContext(each, c);
    }

    return c;
  }

  @NotNull
  public String[] expand(@NotNull CssDeclaration declaration) {
    // Expands only when the property is a shorthand and its value has at least one term.
    if (isShorthandValue() && PsiTreeUtil.getChildOfType(declaration.getValue(), CssTerm.class) != null) {
      return CssShorthandExpandProcessor.create(this).expand(declaration);
    }
    return ArrayUtilRt.EMPTY_STRING_ARRAY;
  }

  @Nullable
  public PsiElement[] getShorthandPsiValue(@NotNull CssDeclaration decl, @NotNull String propertyName) {
    final CssPropertyValue value = CssShorthandExpandProcessor.create(this).getPropertyValue(decl, propertyName);
    if (value == null) return null;

    // Turns old Mozilla corner names into hyphenated ones so the corner checks below match:
    // "-moz-border-radius-topright" becomes "-moz-border-radius-top-right".
    if (myPropertyName.startsWith("-moz-border-radius")) {
      propertyName = propertyName.replace("top", "top-");
      propertyName = propertyName.replace("bottom", "bottom-");
    }

    if (myPropertyName.contains("border-radius") ||
        (myPropertyName.contains("border") &&
        myPropertyName.contains("image")))
    {
      final CssCompletionContext c = buildFullContext(decl);
      LOG.assertTrue(c != null, "Context is null for: " + decl.getText());
      // The length counts the terms, c is the last term, and each getParent steps one term back.
      // With "a b c", top-left gets a, top-right and bottom-left get b, and bottom-right gets c;
      // with four terms they map in the order top-left, top-right, bottom-right, bottom-left.
      switch (c.getLength()) {
        case 1:
          return new PsiElement[] { c.getElement() };

        case 2:
          if (propertyName.contains("top-right") || propertyName.contains("bottom-left")) {
            return new PsiElement[] { c.getElement() };
          }
          return new PsiElement[] { c.getParent().getElement() };

        case 3:
          if (propertyName.contains("top-right") || propertyName.contains("bottom-left")) {
            return new PsiElement[] { c.getParent().getElement() };
          }
          else if (propertyName.contains("bottom-right")) {
            return new PsiElement[] { c.getElement() };
          }
          return new PsiElement[] { c.getParent().getParent().getElement() };

        case 4:
          if (propertyName.contains("bottom-left")) {
            return new PsiElement[] { c.getElement() };
          }
          else if (propertyName.contains("bottom-right")) {
            return new PsiElement[] { c.getParent().getElement() };
          }
          else if (propertyName.contains("top-right")) {
            return new PsiElement[] { c.getParent().getParent().getElement() };
          }
          return new PsiElement[] { c.getParent().getParent().getParent().getElement() };
      }
    }

    if (is4ValueProperty() || getPropertyName().contains("border-image")) {
      final CssCompletionContext c = buildFullContext(decl);
      if (c == null) return null;
      // Box order applies: with "a b c", top gets a, left and right get b, and bottom gets c; four
      // terms map to top, right, bottom and left. Any other length reaches the null return below.
      switch (c.getLength()) {
        case 1:
          return new PsiElement[] { c.getElement() };

        case 2:
          if (propertyName.contains("left") || propertyName.contains("right")) {
            return new PsiElement[] { c.getElement() };
          }
          return new PsiElement[] { c.getParent().getElement() };

        case 3:
          if (propertyName.contains("bottom")) {
            return new PsiElement[] { c.getElement() };
          }
          else if (propertyName.contains("top")) {
            return new PsiElement[] { c.getParent().getParent().getElement() };
          }
          return new PsiElement[] { c.getParent().getElement() };

        case 4:
          if (propertyName.contains("left")) {
            return new PsiElement[] { c.getElement() };
          }
          else if (propertyName.contains("bottom")) {
            return new PsiElement[] { c.getParent().getElement() };
          }
          else if (propertyName.contains("right")) {
            return new PsiElement[] { c.getParent().getParent().getElement() };
          }
          return new PsiElement[] { c.getParent().getParent().getParent().getElement() };
      }
      return null;
    }    

    // Any other property walks back from the last term and keeps each term that belongs to the
    // value and has the right prefix; addFirst restores document order.
    CssCompletionContext c = buildFullContext(decl);

    LinkedList<PsiElement> values = new LinkedList<PsiElement>();
    for(;c != null; c = c.getParent()) {
      PsiElement element = c.getElement();

      if (value.isValueBelongs(element) && isPropertyValuePrefixMatch(element, value)) {
        values.addFirst(element);
      }
    }

    return values.isEmpty()? null: PsiUtilCore.toPsiElementArray(values);
  }

  @NotNull
  public CssPropertyInfo[] getInfos() {
    return myCssPropertyInfos;
  }

  @NotNull
  public String getPropertyName() {
    return myPropertyName;
  }

  public boolean getInherited() {
    // True when any info marks the property as inherited with "yes" in any case or with exactly
    // "true".
    for (CssPropertyInfo info : myCssPropertyInfos) {
      if ("yes".equalsIgnoreCase(info.getInherited()) || "true".equals(info.getInherited())) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public String toCanonicalName(@NotNull String propertyName) {
    return StringUtil.toLowerCase(propertyName);
  }

  // Walks back over the preceding terms of this value and checks that the token before them
  // matches the value's prefix, or is not a possible prefix when no prefix is expected.
  private static boolean isPropertyValuePrefixMatch(@Nullable PsiElement element, CssPropertyValue value) {
    final String prefix = value.getPrefix();

    if (element != null) {
      // Takes at least one step back even when the value allows no terms, so the token just before
      // the element is always examined.
      final int maxValuesCount = Math.max(value.getMaxValuesCount(), 1);

      for (int i = 0; i < maxValuesCount; i++) {
        element = PsiTreeUtil.prevVisibleLeaf(element);
        if (element == null) break;

        final CssTerm prevTerm = PsiTreeUtil.getParentOfType(element, CssTerm.class);

        if (prevTerm != null) {
          element = prevTerm;

          // A term belonging to another value ends the walk, leaving the result to whether a
          // prefix is expected.
          if (!value.isValueBelongs(prevTerm)) {
            break;
          }
        }
        else {
          // The first visible token that is not inside a term is the candidate prefix: for a value
          // with prefix "/" and text "/ 2px", the slash before "2px" matches.
          if (prefix != null) {
            return element != null && prefix.equalsIgnoreCase(element.getText());
          }
          return element == null || !isPossibleValuePrefix(element);
        }
      }
    }
    // Reached when the walk finds no token outside the terms: it hit the start, a foreign term, or
    // its step limit. Then only a value without a prefix matches.
    return prefix == null;
  }

  private static boolean isPossibleValuePrefix(@NotNull PsiElement element) {    
    return POSSIBLE_VALUE_PREFIXES.contains(element.getNode().getElementType());
  }
}
