/*
 * Links a text range inside an HTML or XML attribute to CSS class or id selectors, for resolution,
 * find-usages checks and completion. Both resolution and completion run a processor that asks a
 * fresh CssResolver for the rulesets applying to the enclosing tag and visits every class or id
 * suffix in their selectors. A first pass may skip part of the project, and a second pass over all
 * CSS files runs only when the first found nothing useful. The processor is reused for the second
 * pass, so names or targets already collected are not reported twice.
 */
package com.intellij.psi.css.resolve;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.ElementManipulator;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolvingHint;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.CssClass;
import com.intellij.psi.css.CssIdSelector;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssSelector;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.css.CssSimpleSelector;
import com.intellij.psi.css.reference.TemplateCssClassOrIdReference;
import com.intellij.psi.css.util.CssCompletionUtil;
import com.intellij.psi.impl.source.resolve.reference.impl.PsiPolyVariantCachingReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Consumer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ReflectionUtil;

import gnu.trove.THashSet;

import java.util.HashMap;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlCssClassOrIdReference extends PsiPolyVariantCachingReference implements TemplateCssClassOrIdReference, ResolvingHint, EmptyResolveMessageProvider {
  private static final Logger LOG = Logger.getInstance("#com.intellij.psi.css.impl.util.references.HtmlCssClassOrIdReference");

  private final PsiElement myElement;
  /**
   * Start and end offsets within the element's text; end may point past the current text, which
   * getCanonicalText tolerates by clamping.
   */
  private final int start;
  private final int end;
  /**
   * Controls both lowercasing of the referenced text and every name comparison, including the
   * tag-name check during completion.
   */
  private final boolean myCaseSensitive;
  private final boolean mySoft;

  public HtmlCssClassOrIdReference(PsiElement element, int _start, int _end, boolean caseSensitive, boolean soft) {
    myElement = element;
    start = _start;
    end = _end;
    myCaseSensitive = caseSensitive;
    mySoft = soft;
  }

  @Override
  @NotNull
  public PsiElement getElement() {
    return myElement;
  }

  @Override
  @NotNull
  public TextRange getRangeInElement() {
    return new TextRange(start, end);
  }

  @Override
  @NotNull
  public String getCanonicalText() {
    // Clamping end guards against text that became shorter than the stored range: for text "abc"
    // and range 1..5 the result is "bc".
    final String text = myElement.getText();
    int _end = end;
    if (_end > text.length()) {
      _end = text.length();
    }
    final String s = text.substring(start, _end);
    // When case-insensitive the text is lowercased, so "Foo" becomes "foo" and later comparisons
    // ignore case.
    return myCaseSensitive ? s:StringUtil.toLowerCase(s);
  }

  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    final ElementManipulator<PsiElement> manipulator = ElementManipulators.getManipulator(myElement);
    LOG.assertTrue(manipulator != null);
    // Only the stored range is replaced, so the rest of the attribute value is kept as it was.
    return manipulator.handleContentChange(myElement, getRangeInElement(), newElementName);
  }

  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    return null;
  }

  private static boolean isId(final PsiElement element) {
    // Id-ness is decided by the name of the nearest enclosing attribute; with no such attribute
    // the reference is treated as a class.
    final XmlAttribute xmlAttribute = PsiTreeUtil.getParentOfType(element, XmlAttribute.class);
    return xmlAttribute != null && isIdAttribute(xmlAttribute);
  }

  public static boolean isIdAttribute(@NotNull XmlAttribute attribute) {
    // Lowercased suffix check: "id", "ID" and "userId" count as id attributes, while "idref" does
    // not.
    return StringUtil.toLowerCase(attribute.getName()).endsWith("id");
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    // A candidate qualifies only if it is a selector suffix of the expected kind, has the same
    // name and is tied to this reference through resolution or a direct selector match.
    if (element instanceof CssSelectorSuffix) {
      CssSelectorSuffixType type = ((CssSelectorSuffix)element).getType();
      CssSelectorSuffixType expectedType = isId(myElement) ? CssSelectorSuffixType.ID : CssSelectorSuffixType.CLASS;
      return type == expectedType && isEqualName(((CssSelectorSuffix)element).getName()) && refersToTheSameObject(element);
    }
    return false;
  }

  private boolean isEqualName(@Nullable String name) {
    // A null name never matches; otherwise equality follows the case-sensitivity flag.
    return name != null && Comparing.strEqual(getCanonicalText(), name, myCaseSensitive);
  }

  private boolean refersToTheSameObject(PsiElement element) {
    final ResolveResult[] resolveResults = multiResolve(false);
    final PsiFile file = element.getContainingFile();

    // With no resolve results the loop below does nothing, so this structural fallback is the only
    // way to return true.
    if (resolveResults.length == 0) {
      final CssSelector selector = PsiTreeUtil.getParentOfType(element, CssSelector.class);
      final XmlTag referringTag = PsiTreeUtil.getParentOfType(myElement, XmlTag.class);
      if (referringTag != null && selector != null) {
        for (XmlTag subTag : referringTag.getSubTags()) {
          // Matching is attempted against each descendant tag, and the mapping filled by isMatch
          // is then queried for the simple selector matched to the referring tag itself.
          if (tryToResolveTagOrChildrenToFile(referringTag, subTag, selector)) {
            return true;
          }
        }
      }
    }

    for (ResolveResult result : resolveResults) {
      final PsiElement referenceElement = result.getElement();
      // Any resolve result in the same file as the candidate is enough to count as the same
      // object.
      if (referenceElement != null && referenceElement.getContainingFile() == file) {
        return true;
      }
    }
    return false;
  }

  private boolean tryToResolveTagOrChildrenToFile(XmlTag referringTag, XmlTag tag, CssSelector selector) {
    // The recursion visits the whole subtree of the referring tag, so cancellation is checked at
    // every tag.
    ProgressManager.checkCanceled();
    CssResolver resolver = getCssResolver();
    // The resolver is only used for matching here, so completion-variant collection is turned off.
    resolver.setCollectingCompletionVariants(false);
    // A fresh mapping per tag keeps entries from an earlier failed match from being read as a hit.
    HashMap<XmlTag, CssSimpleSelector> mapping = new HashMap<>();
    if (selector.isMatch(tag, resolver, mapping)) {
      CssSimpleSelector simpleSelector = mapping.get(referringTag);
      if (simpleSelector != null && containsRelatedClassOrId(simpleSelector)) {
        return true;
      }
    }
    for (XmlTag subTag : tag.getSubTags()) {
      if (tryToResolveTagOrChildrenToFile(referringTag, subTag, selector)) {
        return true;
      }
    }
    return false;
  }

  private boolean containsRelatedClassOrId(@NotNull CssSimpleSelector selector) {
    // The expected suffix kind uses the same attribute-name rule as isReferenceTo, so both checks
    // agree on id versus class.
    final CssSelectorSuffixType expectedType = isId(myElement) ? CssSelectorSuffixType.ID : CssSelectorSuffixType.CLASS;

    for (CssSelectorSuffix suffix : selector.getSelectorSuffixes()) {
      final String name = suffix.getName();
      if (expectedType == suffix.getType() && isEqualName(name)) {
        return true;
      }
    }
    return false;
  }

  @Deprecated
  public void addCompletions(@NotNull CompletionParameters parameters,
                                                   @NotNull CompletionResultSet result) {
    // Adapts the result set to the matcher-and-consumer overload below.
    addCompletions(parameters, result.getPrefixMatcher(), result::addElement);
  }

  public void addCompletions(@NotNull CompletionParameters parameters,
                                                   @NotNull PrefixMatcher prefixMatcher,
                                                   @NotNull Consumer<? super LookupElement> lookupElementConsumer) {
    final MyClassCandidatesProcessor processor = new MyClassCandidatesProcessor(prefixMatcher, lookupElementConsumer);

    // A repeated completion call (invocation count above one) searches all project CSS files
    // straight away.
    processor.process(parameters.getInvocationCount() > 1);

    // A second, exhaustive pass runs only if no offered name matched the typed prefix and the
    // first pass did not already cover every CSS file; names offered earlier are skipped.
    if (!processor.isMatchDetected() && !processor.hasProcessedAllCssFiles()) {
      processor.process(true);
    }
  }

  @Override
  public boolean isSoft() {
    return mySoft;
  }

  @NotNull
  @Override
  protected ResolveResult[] resolveInner(boolean incomplete, @NotNull PsiFile containingFile) {
    final MyClassResolveProcessor processor = new MyClassResolveProcessor();
    // The first pass never forces a project-wide search.
    processor.process(false);

    // The exhaustive pass runs only when the first pass found nothing and had not already covered
    // all files.
    if (!processor.hasProcessedAllCssFiles() && processor.result == null && (processor.results == null || processor.results.isEmpty())) {
      processor.process(true);
    }

    // Multiple targets live in the map; a single target is kept alone in result; at most one of
    // the two is set.
    if (processor.results != null) {
      return processor.results.values().toArray(ResolveResult.EMPTY_ARRAY);
    }
    if (processor.result != null) {
      return new ResolveResult[] { processor.result };
    }
    return ResolveResult.EMPTY_ARRAY;
  }

  public boolean canResolveTo(final Class<? extends PsiElement> elementClass) {
    // Tells the platform which target classes this reference can produce: CssClass, CssIdSelector
    // or their subtypes.
    return ReflectionUtil.isAssignable(CssClass.class, elementClass) ||
           ReflectionUtil.isAssignable(CssIdSelector.class, elementClass);
  }

  protected CssResolver getCssResolver() {
    // Each call yields a new resolver, so settings applied in one pass do not leak into another.
    return CssResolveManager.getInstance().getNewResolver();
  }

  protected XmlAttribute getContextAttribute() {
    // Uses the element itself when it is an attribute, otherwise its enclosing attribute.
    return (myElement instanceof XmlAttribute) ? (XmlAttribute) myElement : PsiTreeUtil.getParentOfType(myElement, XmlAttribute.class);
  }
  protected XmlTag getContextTag() {
    return PsiTreeUtil.getParentOfType(myElement, XmlTag.class);
  }

  /**
   * Shared traversal for resolution and completion: the context tag is captured once at
   * construction, process configures a resolver and visits rulesets, and subclasses decide per
   * selector name in handleSelector, where returning false stops the walk.
   */
  private abstract class MyPsiElementProcessor {
    protected final XmlTag myTag;
    private boolean myProcessedAllCssFiles = false;

    MyPsiElementProcessor() {
      myTag = getContextTag();
    }

    protected abstract boolean isCollectingCompletionVariants();

    public boolean hasProcessedAllCssFiles() {
      return myProcessedAllCssFiles;
    }

    void process(boolean forceProcessAllFilesInProject) {
      // Without an enclosing tag nothing is searched and the all-files flag stays false.
      if (myTag == null) return;

      final XmlAttribute attribute = getContextAttribute();
      final CssResolver resolver = getCssResolver();
      resolver.setResolvedAttrName(attribute != null ? attribute.getName() : null);
      resolver.setCollectingCompletionVariants(isCollectingCompletionVariants());
      resolver.setProcessAllCssFilesMode(forceProcessAllFilesInProject);

      final String lowerAttrName = attribute != null ? StringUtil.toLowerCase(attribute.getName()):null;
      // The target kind is id unless the attribute name contains "class" or "stylename":
      // "styleName" gives CLASS, "for" gives ID, and no attribute gives CLASS.
      final CssSelectorSuffixType targetType = lowerAttrName != null && !lowerAttrName.contains("class") && !lowerAttrName.contains("stylename") ? CssSelectorSuffixType.ID:CssSelectorSuffixType.CLASS;

      resolver.processAllRulesetsForTag(myTag, cssRuleset -> {
        for (CssSelector selector : cssRuleset.getSelectors()) {
          // Ampersand selectors are expanded into their evaluated forms; suffix names come from
          // those forms, but navigation points at the original selector.
          if (selector.isAmpersandSelector()) {
            if (!selector.processAmpersandEvaluatedSelectors(
              evaluated -> handleMatchedSelectors(targetType, evaluated, selector))) {
              return false;
            }
          } else if (!handleMatchedSelectors(targetType, selector, null)) {
            return false;
          }
        }
        return true;
      });

      // Callers read this to decide whether a second, forced pass could still find more.
      myProcessedAllCssFiles = resolver.hasProcessedAllCssFilesInProject();
    }

    private boolean handleMatchedSelectors(@NotNull CssSelectorSuffixType targetType,
                                           @NotNull CssSelector selector,
                                           @Nullable PsiElement navigationElement) {
      for (CssSimpleSelector simpleSelector : selector.getSimpleSelectors()) {
        for (CssSelectorSuffix selectorSuffix : simpleSelector.getSelectorSuffixes()) {
          if (targetType == selectorSuffix.getType()) {
            final String name = selectorSuffix.getName();
            if (name != null) {
              // For ordinary selectors no navigation element is passed, so the suffix itself is
              // the navigation target.
              if (!handleSelector(name, selectorSuffix, ObjectUtils.notNull(navigationElement, selectorSuffix)))
                return false;
            }
          }
        }
      }
      return true;
    }
    abstract boolean handleSelector(@NotNull String name, @NotNull CssSelectorSuffix selectorSuffix, @NotNull PsiElement navigationElement);
  }

  private class MyClassCandidatesProcessor extends MyPsiElementProcessor {
    @NotNull
    private final Set<String> myProcessedNames = new THashSet<>();
    private final PrefixMatcher myPrefixMatcher;
    private final Consumer<? super LookupElement> myLookupElementConsumer;
    /**
     * Becomes true once any offered name matches the typed prefix.
     */
    private boolean myMatchDetected;

    MyClassCandidatesProcessor(@NotNull PrefixMatcher prefixMatcher,
                               @NotNull Consumer<? super LookupElement> lookupElementConsumer) {
      myPrefixMatcher = prefixMatcher;
      myLookupElementConsumer = lookupElementConsumer;
    }

    @Override
    protected boolean isCollectingCompletionVariants() {
      return true;
    }

    @Override
    boolean handleSelector(@NotNull String name, @NotNull CssSelectorSuffix selectorSuffix, @NotNull PsiElement navigationElement) {
      if (!myProcessedNames.contains(name)) {
        final CssSimpleSelector selector = PsiTreeUtil.getStubOrPsiParentOfType(selectorSuffix, CssSimpleSelector.class);

        if (selector != null) {
          final String elementName = selector.getElementName();
          // A selector whose element name equals the context tag's name, such as div.foo for a div
          // tag, yields a lookup that is given the tag's file; all other selectors get a lookup
          // without a file.
          if (!elementName.isEmpty() && Comparing.strEqual(myTag.getName(), elementName, myCaseSensitive)) {
            myProcessedNames.add(name);
            myMatchDetected |= myPrefixMatcher.prefixMatches(name);
            myLookupElementConsumer.consume(CssCompletionUtil.lookupForSelectorSuffix(name, selectorSuffix, navigationElement, myTag.getContainingFile()));
            return true;
          }
        }
        // The name is recorded before consuming, so later selectors with the same name are
        // ignored.
        myProcessedNames.add(name);
        myMatchDetected |= myPrefixMatcher.prefixMatches(name);
        myLookupElementConsumer.consume(CssCompletionUtil.lookupForSelectorSuffix(name, selectorSuffix, navigationElement, null));
      }
      return true;
    }

    public boolean isMatchDetected() {
      return myMatchDetected;
    }
  }

  private class MyClassResolveProcessor extends MyPsiElementProcessor {
    final String myReferenceText;
    /**
     * Holds the only target while there is exactly one; moved into results when a second distinct
     * target appears.
     */
    ResolveResult result;
    HashMap<PsiElement, ResolveResult> results;

    MyClassResolveProcessor() {
      myReferenceText = getCanonicalText();
    }

    @Override
    protected boolean isCollectingCompletionVariants() {
      return false;
    }

    @Override
    boolean handleSelector(@NotNull String cssSelectorName, @NotNull CssSelectorSuffix selectorSuffix, @NotNull PsiElement navigationElement) {
      // Targets already collected are skipped, whether stored in the map or as the single result.
      if (results != null && results.containsKey(navigationElement)) {
        return true;
      }
      if (result != null) {
        final PsiElement element = result.getElement();
        if (element != null && element.isEquivalentTo(navigationElement)) return true;
      }
      // For reference text "foo", the first ".foo" fills result; a second distinct ".foo" moves
      // the first into a new map and adds itself there.
      if (Comparing.strEqual(myReferenceText, cssSelectorName, myCaseSensitive)) {
        if (result != null) {
          results = new HashMap<>(3);
          results.put(result.getElement(), result);
          result = null;
        }
        if (results == null) {
          result = new PsiElementResolveResult(navigationElement);
        } else {
          results.put(navigationElement, new PsiElementResolveResult(navigationElement));
        }
        return true;
      }
      // Non-matching names do not stop the walk, so every ruleset is still visited.
      return true;
    }
  }

  @NotNull
  public String getUnresolvedMessagePattern() {
    // Message pattern shown when the reference cannot be resolved.
    return CssBundle.message("invalid.css.selector");
  }
}
