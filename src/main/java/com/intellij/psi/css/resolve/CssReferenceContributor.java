/*
 * Registers four reference providers. Raw url() tokens, and strings that are the value of url() or
 * belong to @import, share one provider that delegates to CssReferenceProviderUtil.getReferences.
 * An identifier inside a term list gets a value reference only when its stylesheet has a @value
 * rule. Class and id attribute values in files that support embedded CSS get style references from
 * the descriptor provider: one covering a whole id, or one for each class name.
 */
package com.intellij.psi.css.resolve;

import com.intellij.openapi.util.TextRange;
import com.intellij.patterns.PatternCondition;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.css.CssElementDescriptorProvider;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.css.CssString;
import com.intellij.psi.css.CssSupportLoader;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.CssUri;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.impl.util.table.CssDescriptorsUtil;
import com.intellij.psi.css.util.CssResolveUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import static com.intellij.patterns.PlatformPatterns.psiElement;

/**
 * The references of stylesheets and markup: addresses in @import and url() to files, names of
 * @value rules in values, and class and id attribute values of markup to selectors.
 */
public class CssReferenceContributor extends PsiReferenceContributor {
  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    // One instance serves both address patterns, so raw tokens and strings are resolved the same
    // way.
    PsiReferenceProvider addressProvider = new PsiReferenceProvider() {
      @NotNull
      @Override
      public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        return CssReferenceProviderUtil.getReferences(element);
      }
    };
    // the address is the value of url() (a string or a raw URL token), or the string of @import
    registrar.registerReferenceProvider(psiElement(CssElementTypes.CSS_URL).withParent(CssUri.class), addressProvider);
    // A string counts only when its parent is a CssUri or an @import node. Strings anywhere else
    // get no address references.
    registrar.registerReferenceProvider(psiElement(CssString.class).with(new PatternCondition<CssString>("address") {
      @Override
      public boolean accepts(@NotNull CssString string, ProcessingContext context) {
        return string.getParent() instanceof CssUri ||
               string.getParent() != null && string.getParent().getNode().getElementType() == CssElementTypes.CSS_IMPORT;
      }
    }), addressProvider);

    // The inside pattern accepts a term list at any ancestor level, not only as the direct parent.
    registrar.registerReferenceProvider(psiElement(CssElementTypes.CSS_IDENT).inside(psiElement(CssTermList.class)), new PsiReferenceProvider() {
      @NotNull
      @Override
      public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // An identifier with no enclosing stylesheet gets no reference.
        CssStylesheet stylesheet = PsiTreeUtil.getParentOfType(element, CssStylesheet.class);
        if (stylesheet == null) return PsiReference.EMPTY_ARRAY;
        // only stylesheets with @value rules have value names to refer to
        for (PsiElement child = stylesheet.getRulesetList().getFirstChild(); child != null; child = child.getNextSibling()) {
          // Only direct children of the rule list are checked. The first @value rule ends the scan
          // with a single reference.
          if (child.getNode().getElementType() == CssElementTypes.CSS_VALUE_RULE) {
            return new PsiReference[]{new CssValueReference(element)};
          }
        }
        return PsiReference.EMPTY_ARRAY;
      }
    });

    registrar.registerReferenceProvider(psiElement(XmlAttributeValue.class).with(new PatternCondition<XmlAttributeValue>("class or id") {
      @Override
      public boolean accepts(@NotNull XmlAttributeValue value, ProcessingContext context) {
        // A value whose parent is not an attribute, or that sits in a file without embedded CSS,
        // is rejected.
        if (!(value.getParent() instanceof XmlAttribute) || !CssSupportLoader.isInFileThatSupportsEmbeddedCss(value)) return false;
        String name = ((XmlAttribute)value.getParent()).getName();
        // The name test ignores case, so "CLASS" and "Id" count as well.
        return "class".equalsIgnoreCase(name) || "id".equalsIgnoreCase(name);
      }
    }), new PsiReferenceProvider() {
      @NotNull
      @Override
      public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // With no descriptor provider there is nothing to build style references from.
        CssElementDescriptorProvider provider = CssDescriptorsUtil.findDescriptorProvider(element);
        if (provider == null) return PsiReference.EMPTY_ARRAY;
        XmlAttributeValue value = (XmlAttributeValue)element;
        // The value range leaves out the quotes. References are offset within the attribute value
        // element, so every range below is shifted by its start.
        TextRange valueRange = ElementManipulators.getValueTextRange(value);
        List<PsiReference> result = new ArrayList<>();
        if ("id".equalsIgnoreCase(((XmlAttribute)value.getParent()).getName())) {
          if (!valueRange.isEmpty()) {
            // The entire trimmed-free value, spaces included, becomes a single id reference.
            result.add(provider.getStyleReference(value, valueRange.getStartOffset(), valueRange.getEndOffset(), true));
          }
        }
        else {
          // The class value is split into names. For class="a b", the range of b in the value is
          // 2..3, and adding the value start of 1 gives 3..4 in the element.
          CssResolveUtil.consumeClassNames(value.getValue(), value, (name, range) ->
            result.add(provider.getStyleReference(value, valueRange.getStartOffset() + range.getStartOffset(),
                                                  valueRange.getStartOffset() + range.getEndOffset(), true)));
        }
        // Null results from the provider are dropped before the array is built.
        result.removeIf(reference -> reference == null);
        return result.toArray(PsiReference.EMPTY_ARRAY);
      }
    });
  }
}
