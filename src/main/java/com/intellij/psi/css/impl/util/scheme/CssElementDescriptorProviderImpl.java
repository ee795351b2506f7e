/*
 * Supplies CSS descriptors for properties, pseudo-selectors, functions, media features and named
 * values, mostly by handing the lookup to the CssElementDescriptorFactory2 singleton reached
 * through factory(). Property lookup retries hack names without their first character, and the
 * toggle() and var() functions get descriptors built from whatever encloses them.
 * getCssContextType classifies a PSI element by walking up to its enclosing at-rule, ruleset or
 * style attribute. Simple selectors are HTML tag names, with the standard ones held in a
 * soft-referenced set that myCacheStamp invalidates when the ExternalResourceManager modification
 * count changes.
 */
package com.intellij.psi.css.impl.util.scheme;

import com.intellij.javaee.ExternalResourceManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.css.CssAtRule;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssDescriptorOwner;
import com.intellij.psi.css.CssElementDescriptorProvider;
import com.intellij.psi.css.CssFunction;
import com.intellij.psi.css.CssMediaFeatureDescriptor;
import com.intellij.psi.css.CssPropertyDescriptor;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssSimpleSelector;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.CssValueOwner;
import com.intellij.psi.css.descriptor.CssContextType;
import com.intellij.psi.css.descriptor.CssElementDescriptor;
import com.intellij.psi.css.descriptor.CssFunctionDescriptor;
import com.intellij.psi.css.descriptor.CssPseudoSelectorDescriptor;
import com.intellij.psi.css.descriptor.CssValueOwnerDescriptor;
import com.intellij.psi.css.descriptor.value.CssAnyValue;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueMatchData;
import com.intellij.psi.css.descriptor.value.CssValueValidator;
import com.intellij.psi.css.impl.descriptor.value.CssGroupValue;
import com.intellij.psi.css.impl.descriptor.value.CssValueValidatorImpl;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.css.impl.util.table.CssDescriptorsUtil;
import com.intellij.psi.css.impl.util.table.CssElementDescriptorFactory;
import com.intellij.psi.css.resolve.HtmlCssClassOrIdReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.reference.SoftReference;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlNSDescriptor;
import com.intellij.xml.util.HtmlUtil;

import java.lang.ref.Reference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Claims every context through isMyContext and tells callers not to consult other providers.
 */
public class CssElementDescriptorProviderImpl extends CssElementDescriptorProvider {
  private static final String[] KEYFRAMES_SELECTORS = {"to", "from"};
  /**
   * Soft reference lets the tag set be reclaimed under memory pressure; getHtmlTags rebuilds it
   * when dereferencing yields null.
   */
  @Nullable private Reference<Set<String>> myHtmlTags;
  /**
   * ExternalResourceManager modification count at the last rebuild; the starting 0 does no harm
   * because myHtmlTags also starts null and forces a build.
   */
  private long myCacheStamp = 0;

  @Override
  public boolean isMyContext(@Nullable PsiElement context) {
    return true;
  }

  @Override
  @Nullable
  public CssPropertyDescriptor getPropertyDescriptor(@NotNull String propertyName, @Nullable PsiElement context) {
    // A single lookup by name; the context is ignored.
    return CssElementDescriptorFactory.getDescriptor(propertyName);
  }

  @Override
  @NotNull
  public Collection<? extends CssPseudoSelectorDescriptor> findPseudoSelectorDescriptors(@NotNull String name, @Nullable PsiElement context) {
    return factory().findPseudoSelector(name);
  }

  @Override
  @NotNull
  public Collection<? extends CssValueDescriptor> getNamedValueDescriptors(@NotNull String name, @Nullable CssValueDescriptor parent) {
    return factory().findNamedValue(name, parent);
  }

  @Override
  @NotNull
  public Collection<? extends CssPropertyDescriptor> findPropertyDescriptors(@NotNull String propertyName, @Nullable PsiElement context) {
    final CssElementDescriptorFactory2 factory = factory();
    final Collection<CssPropertyDescriptor> result = factory.findProperty(propertyName);

    // An exact match always wins over the hack-name retry below.
    if (!result.isEmpty()) {
      return result;
    }

    // When CssUtil flags the name as a hack name, the first character is dropped and the rest is
    // looked up; the length check keeps that remainder non-empty.
    if (propertyName.length() > 1 && CssUtil.isHackPropertyName(propertyName)) {
      return factory.findProperty(propertyName.substring(1));
    }

    return Collections.emptyList();
  }

  @Override
  @NotNull
  public Collection<? extends CssFunctionDescriptor> findFunctionDescriptors(@NotNull String functionName, @Nullable PsiElement context) {
    // Non-strict, so the context itself counts; null when the context is null or not inside a
    // function.
    CssFunction function = PsiTreeUtil.getNonStrictParentOfType(context, CssFunction.class);

    // toggle() yields one descriptor per property descriptor of the enclosing declaration; with no
    // declaration or no descriptors it falls through to the plain lookup at the end.
    if (functionName.equalsIgnoreCase("toggle")) {
      CssDeclaration declaration = PsiTreeUtil.getParentOfType(context, CssDeclaration.class);
      if (declaration != null) {
        Collection<? extends CssPropertyDescriptor> propertyDescriptors = declaration.getDescriptors();
        if (!propertyDescriptors.isEmpty()) {
          return ContainerUtil.map(propertyDescriptors, descriptor ->
            factory().createToggleFunctionDescriptorFromPropertyDescriptor(descriptor)
          );
        }
      }
    }
    // var() is only specialised when the context sits inside a function element.
    if (functionName.equalsIgnoreCase("var") && function != null) {
      // A set, so equal descriptors coming from several property descriptors collapse into one.
      Set<CssFunctionDescriptor> result = new HashSet<>();
      CssDescriptorOwner descriptorOwner = PsiTreeUtil.getParentOfType(context, CssDescriptorOwner.class);

      // The function's parent must be a term of the value, since that term is what the value match
      // is searched for.
      PsiElement functionTerm = function.getParent();
      if (descriptorOwner instanceof CssValueOwner && functionTerm instanceof CssTerm) {
        CssTermList value = ((CssValueOwner)descriptorOwner).getValue();
        Collection<? extends CssElementDescriptor> descriptors = descriptorOwner.getDescriptors();
        if (value != null && !descriptors.isEmpty()) {
          result.addAll(ContainerUtil.mapNotNull(descriptors, (descriptor) -> {
            if (descriptor instanceof CssValueOwnerDescriptor) {
              CssValueDescriptor valueDescriptor = ((CssValueOwnerDescriptor)descriptor).getValueDescriptor();
              // Matches the whole value against the property's grammar, then takes the deepest
              // grammar node covering the var() term.
              CssValueMatchData valueMatchData = value.matchWithValueDescriptor(valueDescriptor);
              CssValueDescriptor descriptorForFunction = valueMatchData.findDeepestDescriptorForElement(functionTerm);
              if (descriptorForFunction != null) {
                // climb up through enclosing alternative (OR) groups
                CssValueDescriptor parentDescriptor = descriptorForFunction.getParent();
                // Climbs while the parent is an OR group, so for a term matching one branch of "a
                // | b" the descriptor becomes the whole group and var() accepts any branch; it
                // stops at the first non-OR parent or at null.
                while (parentDescriptor instanceof CssGroupValue && ((CssGroupValue)parentDescriptor).getType() == CssGroupValue.Type.OR) {
                  descriptorForFunction = descriptorForFunction.getParent();
                  parentDescriptor = descriptorForFunction.getParent();
                }
                return factory().createVarFunctionDescriptorFromPropertyDescriptors(descriptorForFunction);
              }
            }
            // Descriptors that are not value owners, or that yield no match for the term, give
            // null and mapNotNull drops them.
            return null;
          }));
        }
      }
      // With nothing matched, var() still gets a descriptor, built from an any-value descriptor
      // with arguments 1, 1 and null, so this branch never returns an empty set.
      if (result.isEmpty()) {
        CssAnyValue valueDescriptor = factory().createAnyValueDescriptor(1, 1, null);
        result.add(factory().createVarFunctionDescriptorFromPropertyDescriptors(valueDescriptor));
      }
      return result;
    }

    // Every other name, including toggle() when no property descriptors were found.
    return factory().findFunction(functionName);
  }

  @Override
  @NotNull
  public Collection<? extends CssMediaFeatureDescriptor> findMediaFeatureDescriptors(@NotNull String mediaFeatureName, @Nullable PsiElement context) {
    return factory().findMediaFeature(mediaFeatureName);
  }

  private static CssElementDescriptorFactory2 factory() {
    return CssElementDescriptorFactory2.getInstance();
  }

  @Override
  public boolean isPossibleSelector(@NotNull String selector, @NotNull PsiElement context) {
    // Lowercases first, so the base check sees "DIV" and "div" alike.
    return super.isPossibleSelector(StringUtil.toLowerCase(selector), context);
  }

  @Override
  @NotNull
  public Collection<? extends CssPseudoSelectorDescriptor> getAllPseudoSelectorDescriptors(@Nullable PsiElement context) {
    // Only pseudo-selectors valid in the given context are kept.
    return CssDescriptorsUtil.filterDescriptorsByContext(factory().getPseudoSelectors().values(), context);
  }

  @Override
  @NotNull
  public Collection<? extends CssPropertyDescriptor> getAllPropertyDescriptors(@Nullable PsiElement context) {
    // Filters by context first, then by media type.
    return CssDescriptorsUtil.filterDescriptorsByMediaType(CssDescriptorsUtil.filterDescriptorsByContext(factory().getProperties().values(), context), context);
  }

  @Override
  @NotNull
  public Collection<? extends CssMediaFeatureDescriptor> getAllMediaFeatureDescriptors(@Nullable PsiElement context) {
    return CssDescriptorsUtil.filterDescriptorsByMediaType(CssDescriptorsUtil.filterDescriptorsByContext(factory().getMediaFeatures().values(), context), context);
  }

  @NotNull
  @Override
  public String[] getSimpleSelectors(@NotNull PsiElement context) {
    // Order matters: keyframes get only "to" and "from", font-face and page rulesets get no
    // selectors, and everything else gets HTML tag names.
    if (CssUtil.isInsideKeyframes(context)) return KEYFRAMES_SELECTORS;
    if (CssUtil.isInsideFontFace(context) || CssUtil.isInsidePageRuleset(context)) {
      return ArrayUtilRt.EMPTY_STRING_ARRAY;
    }

    return getHtmlTags(context);
  }

  @Override
  @NotNull
  public PsiElement[] getDeclarationsForSimpleSelector(@NotNull CssSimpleSelector selector) {
    // A simple selector is treated as its own declaration.
    return new PsiElement[]{selector};
  }

  @NotNull
  @Override
  public PsiReference getStyleReference(final PsiElement element, final int start, final int end, final boolean caseSensitive) {
    // A new reference object is created on every call.
    return new HtmlCssClassOrIdReference(element, start, end, caseSensitive, true);
  }

  @NotNull
  @Override
  public CssValueValidator getValueValidator() {
    // A fresh validator bound to this provider is created on every call.
    return new CssValueValidatorImpl(this);
  }

  @Override
  public CssContextType getCssContextType(@Nullable PsiElement context) {
    // Without an element no context can be derived, so any context applies.
    if (context == null) return CssContextType.ANY;
    CssAtRule atRule = PsiTreeUtil.getParentOfType(context, CssAtRule.class);
    if (atRule != null) {
      CssContextType atRuleType = atRule.getType();
      // @media, @supports and @keyframes are transparent: the search resumes above the at-rule,
      // and if that finds NONE, as for a top-level @media, the result is NONAME; inside @page, for
      // example, the outer type is returned.
      if (atRuleType == CssContextType.MEDIA || atRuleType == CssContextType.SUPPORTS || atRuleType == CssContextType.KEYFRAMES) {
        final CssContextType type = getCssContextType(atRule);
        return type != CssContextType.NONE ? type : CssContextType.NONAME;
      }
      else {
        return atRuleType;
      }
    }
    CssRuleset ruleset = PsiTreeUtil.getParentOfType(context, CssRuleset.class);
    // A plain ruleset with no enclosing at-rule is the unnamed context.
    if (ruleset != null) return CssContextType.NONAME;

    XmlAttribute attribute = PsiTreeUtil.getParentOfType(context, XmlAttribute.class);
    // Inline CSS in a style attribute, matched case-insensitively, also counts as unnamed;
    // anything else is NONE.
    if (attribute != null && "style".equalsIgnoreCase(attribute.getName())) return CssContextType.NONAME;
    return CssContextType.NONE;
  }

  @Override
  public boolean shouldAskOtherProviders(@Nullable PsiElement context) {
    // This provider's answers are final for every context.
    return false;
  }

  @NotNull
  private String[] getHtmlTags(@NotNull PsiElement context) {
    // Custom tag names depend on the context, so they are gathered fresh on every call and never
    // cached.
    final Set<String> tags = new HashSet<>();
    for (XmlElementDescriptor d : HtmlUtil.getCustomTagDescriptors(context)) {
      tags.add(d.getName());
    }

    Set<String> cachedTags = SoftReference.dereference(myHtmlTags);
    ExternalResourceManager manager = ExternalResourceManager.getInstance();
    // Rebuild when the cached set was reclaimed or external resources changed since the last
    // build.
    if (cachedTags == null || manager.getModificationCount() != myCacheStamp) {
      cachedTags = new HashSet<>();

      final XmlElementFactory elementFactory = XmlElementFactory.getInstance(context.getProject());
      // A throwaway div tag gives access to the HTML namespace descriptor that lists all standard
      // elements.
      XmlTag tag = elementFactory.createHTMLTagFromText("<div></div>");
      XmlElementDescriptor descriptor = tag.getDescriptor();
      XmlNSDescriptor nsDescriptor = descriptor != null ? descriptor.getNSDescriptor() : null;
      if (nsDescriptor != null) {
        XmlDocument document = ((XmlFile)tag.getContainingFile()).getDocument();
        for (XmlElementDescriptor d : nsDescriptor.getAllElementsDescriptors(document)) {
          // Custom descriptors are left out of the shared cache because they were added per call
          // above.
          if (!(d instanceof HtmlUtil.CustomXmlTagDescriptor)) {
            cachedTags.add(d.getName());
          }
        }
        // Stamp and cache are updated only when a namespace descriptor was found; otherwise the
        // next call retries, and this call returns only the custom tags.
        myCacheStamp = manager.getModificationCount();
        myHtmlTags = new SoftReference<>(cachedTags);
      }
    }

    // Merging into the set removes names present both as custom and as standard tags.
    tags.addAll(cachedTags);
    return ArrayUtilRt.toStringArray(tags);
  }
}
