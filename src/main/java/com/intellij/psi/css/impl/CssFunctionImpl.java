/*
 * PSI node for a CSS function call: a function-name token followed by parenthesized terms. The
 * name is the text of the function token. The "(" is found as the visible leaf right after that
 * token, and the ")" as the deepest last leaf, stepping over trailing whitespace. The two
 * value-range methods build their offsets from those parentheses and the term list. getType
 * derives the call's result type with special rules for calc and attr, and otherwise uses the
 * first descriptor found for the name without its vendor prefix.
 */
package com.intellij.psi.css.impl;

import com.intellij.css.util.CssPsiUtil;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssFunction;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.CssTermType;
import com.intellij.psi.css.descriptor.CssFunctionDescriptor;
import com.intellij.psi.css.impl.util.table.CssDescriptorsUtil;
import com.intellij.psi.css.impl.util.table.CssPropertyUtil;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssFunctionImpl extends CssElementImpl implements CssFunction {
  CssFunctionImpl() {
    super(CssElementTypes.CSS_FUNCTION);
  }

  @Override
  @NotNull
  public String getName() {
    // A missing function token yields "" rather than null, so descriptor lookup and getType still
    // receive a string.
    final PsiElement namedElement = getNameIdentifier();
    return (namedElement != null ? namedElement.getText() : "");
  }

  @Override
  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    final PsiElement token = getNameIdentifier();
    // Without a function token nothing is renamed, yet the element is still returned as if the
    // rename succeeded.
    if (token != null) {
      CssPsiUtil.replaceToken(token, name);
    }
    return this;
  }

  @Override
  @Nullable
  public PsiElement getNameIdentifier() {
    return getToken(CssElementTypes.CSS_FUNCTION_TOKEN);
  }

  @Override
  @NotNull
  public PsiReference[] getReferences() {
    // References come entirely from the registered providers; this class adds none of its own.
    return ReferenceProvidersRegistry.getReferencesFromProviders(this);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // Visitors that are not CSS-specific get the generic visitElement callback instead.
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCssFunction(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  @NotNull
  public Collection<? extends CssFunctionDescriptor> getDescriptors() {
    // The element itself serves as the lookup context.
    return getDescriptors(this);
  }

  @NotNull
  public Collection<? extends CssFunctionDescriptor> getDescriptors(@NotNull final PsiElement context) {
    // Looks up the name exactly as written, vendor prefix included, whereas getType strips the
    // prefix before its own lookup.
    return CssDescriptorsUtil.getFunctionDescriptors(getName(), context);
  }

  @Override
  @Nullable
  public CssTermList getValue() {
    return getChildOfType(CssTermList.class);
  }

  @Override
  @NotNull
  public TextRange getTrimmedValueTextRange() {
    final PsiElement lParenthesis = getLParenthesis();
    final CssTermList termList = getValue();

    // With a term list, the range is exactly that list and excludes the parentheses and the
    // whitespace around it.
    if (termList != null) {
      return termList.getTextRange();
    }

    // With no term list, the range spans from after "(" up to ")", e.g. "f( )" at offset 10 gives [12,
    // 13]; with no "(" it starts at 0.
    final int startOffset = lParenthesis != null ? lParenthesis.getTextRange().getEndOffset() : 0;

    final PsiElement rParenthesis = getRParenthesis();
    final int endOffset;
    if (rParenthesis != null) {
      endOffset = rParenthesis.getTextRange().getStartOffset();
    }
    else {
      // A missing ")" gives an empty range positioned at startOffset.
      endOffset = startOffset;
    }

    return TextRange.create(startOffset, endOffset);
  }

  @Override
  @NotNull
  public TextRange getValueTextRange() {
    // Unlike the trimmed range, this one keeps inner whitespace and includes ")" itself: for "f( a
    // )" at offset 10, "(" ends at 12 and ")" ends at 16, giving [12, 16].
    final PsiElement lParenthesis = getLParenthesis();
    final int startOffset = lParenthesis != null ? lParenthesis.getTextRange().getEndOffset() : 0;

    final CssTermList termList = getValue();
    final PsiElement rParenthesis = getRParenthesis();
    final int endOffset;
    if (rParenthesis != null) {
      endOffset = rParenthesis.getTextRange().getEndOffset();
    }
    else if (termList != null) {
      endOffset = termList.getTextRange().getEndOffset();
    }
    else {
      endOffset = startOffset;
    }

    return TextRange.create(startOffset, endOffset);
  }

  @Nullable
  public PsiElement getLParenthesis() {
    final PsiElement nameIdentifier = getNameIdentifier();
    // Without a name token no "(" is reported, even if one is present in the text.
    if (nameIdentifier == null) return null;

    // nextVisibleLeaf skips whitespace leaves, so a "(" separated from the name by whitespace is
    // still found.
    final PsiElement nextVisibleLeaf = PsiTreeUtil.nextVisibleLeaf(nameIdentifier);
    return nextVisibleLeaf != null && nextVisibleLeaf.getNode().getElementType() == CssElementTypes.CSS_LPAREN ? nextVisibleLeaf : null;
  }

  @Override
  @Nullable
  public PsiElement getRParenthesis() {
    // Only the last leaf of the subtree is examined, with a single step back over trailing
    // whitespace; an unclosed call ending in a term therefore gives null.
    PsiElement lastChild = PsiTreeUtil.getDeepestLast(this);
    if (lastChild instanceof PsiWhiteSpace) {
      lastChild = PsiTreeUtil.prevVisibleLeaf(lastChild);
    }

    if (lastChild != null) {
      // Guards against a leaf with no AST node before its element type is read.
      final ASTNode node = lastChild.getNode();
      return node != null && node.getElementType() == CssElementTypes.CSS_RPAREN ? lastChild : null;
    }

    return null;
  }

  @Override
  @NotNull
  public CssTermType getType() {
    // The vendor prefix is stripped so that prefixed forms of calc and attr take the same
    // branches.
    final String name = CssPropertyUtil.getElementNameWithoutVendorPrefix(getName());
    if ("calc".equalsIgnoreCase(name)) {
      final CssTermList termList = getValue();
      if (termList != null) {
        // calc takes the type of its first term; a calc with no terms falls through to the
        // descriptor lookup below.
        final CssTerm firstTerm = ArrayUtil.getFirstElement(termList.getTerms());
        if (firstTerm != null) {
          return firstTerm.getTermType();
        }
      }
    }
    else if ("attr".equalsIgnoreCase(name)) {
      final CssTermList termList = getValue();
      if (termList != null) {
        final CssTerm[] terms = termList.getTerms();
        // attr needs at least two terms to infer a type; with fewer, it is treated as STRING.
        if (terms.length > 1) {
          final CssTerm firstTerm = terms[0];
          final PsiElement nextVisibleLeaf = PsiTreeUtil.nextVisibleLeaf(firstTerm);
          final CssTerm secondTerm = terms[1];

          if (nextVisibleLeaf != null) {
            // A comma after the first term marks the second term as a fallback value, so the
            // fallback's type is used, e.g. attr(data-x, 10px) takes the type of 10px.
            if (nextVisibleLeaf.getNode().getElementType() == CssElementTypes.CSS_COMMA) {
              return secondTerm.getTermType();
            }

            // Otherwise the second term names a type or unit: "attr(w length)" lowercases "length"
            // to LENGTH, while a name absent from the map, such as "px", goes to getTypeBySuffix.
            final String typeOfUnit = StringUtil.toLowerCase(secondTerm.getText().trim());
            return typeOfStringMap.containsKey(typeOfUnit) ? typeOfStringMap.get(typeOfUnit)
                                                           : CssTermImpl.getTypeBySuffix(typeOfUnit) ;
          }
        }

        return CssTermTypes.STRING;
      }
    }

    // Names other than calc and attr, and calc or attr calls with no term list, are resolved here;
    // only the first descriptor is consulted.
    final CssFunctionDescriptor descriptor = ContainerUtil.getFirstItem(CssDescriptorsUtil.getFunctionDescriptors(name, this));
    if (descriptor != null) {
      return descriptor.getType();
    }
    return CssTermType.UNKNOWN;
  }

  /**
   * The keys are lowercase and are matched against the trimmed, lowercased second attr term.
   */
  private final static Map<String, CssTermType> typeOfStringMap = ContainerUtil.newHashMap(Pair.create("%", CssTermTypes.PERCENTAGE),
                                                                                          Pair.create("string", CssTermTypes.STRING),
                                                                                          Pair.create("number", CssTermTypes.NUMBER),
                                                                                          Pair.create("integer", CssTermTypes.INTEGER),
                                                                                          Pair.create("length", CssTermTypes.LENGTH),
                                                                                          Pair.create("angle", CssTermTypes.ANGLE),
                                                                                          Pair.create("time", CssTermTypes.TIME),
                                                                                          Pair.create("frequency", CssTermTypes.FREQUENCY),
                                                                                          Pair.create("color", CssTermTypes.COLOR),
                                                                                          Pair.create("url", CssTermTypes.URI));
}
