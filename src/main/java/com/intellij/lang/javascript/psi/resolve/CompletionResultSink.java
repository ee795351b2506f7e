/*
 * Collects the declarations that resolve finds at a completion place in JavaScript, TypeScript or
 * ActionScript code, and turns them into lookup elements. The constructor reads the place once: it
 * fixes the place filter, the smart-completion expected type, the parameter the argument maps to
 * and a qualified name to skip. During resolve, accepts screens each candidate, addResult counts
 * distinct names against the limit, and startingParent tracks nesting depth and the range of
 * results that came from the enclosing class. Afterwards getResultsAsObjects or
 * pushVariantsWithOverflowHandling passes the collected elements through SinkLookupElementMerger.
 * The merger expands ES6 elements, splits overloads, attaches priorities and type substitutors,
 * and builds the lookup items.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.completion.JSCompletionContributor;
import com.intellij.lang.javascript.completion.JSCompletionHelper;
import com.intellij.lang.javascript.completion.JSCompletionUtil;
import com.intellij.lang.javascript.completion.JSLookupElementInfo;
import com.intellij.lang.javascript.completion.JSLookupElementInfoImpl;
import com.intellij.lang.javascript.completion.JSLookupElementMerger;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.completion.JSSmartCompletionVariantsHandler;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSPackageWrapper;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSNamesValidation;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompletionResultSink extends ResultSink {
  /**
   * True when the place is a reference that sits directly inside a new expression; it selects the
   * expected-type target in TypeScript and narrows class variants in toLookupElement.
   */
  private final boolean myIsAfterNew;
  /**
   * Expected type for smart completion, set only in the constructor when computeExpectedType holds
   * and a type is found; otherwise it stays null and no expected-type filtering or boosting
   * happens.
   */
  private JSType mySmartCompletionExpectedType;
  @NotNull
  private JSCompletionPlaceFilter myPlaceFilter = JSCompletionPlaceFilter.Holder.ANY;
  /**
   * Index in the results where the first enclosing class's variants begin; stays -1 until
   * startingParent first meets a JSClass, and the end index stays -1 until
   * flushMyThisClassVariantsEnd runs.
   */
  private int myThisClassVariantsStart = -1;
  private int myThisClassVariantsEnd = -1;
  protected ProcessingContext mySmartCompletionInheritanceProcessingContext;

  /**
   * Name of the parameter that receives the argument being completed; a variant with the same name
   * gets the boosted same-file priority.
   */
  private String myReferencedParameterName;
  /**
   * Qualified name of the declaration whose own name is being typed, so accepts never offers a
   * declaration as completion for itself.
   */
  private String myQualifiedNameToSkip;
  private final PrefixMatcher myPrefixMatcher;
  private final boolean myGlobalDeclarations;
  /**
   * Maximum number of variants; unlimited when there is no prefix matcher, because then nothing
   * narrows the set.
   */
  private final int myLimit;
  private final boolean myFirstOverloadOnly;
  @NotNull
  private final Set<String> myIgnoredNames;
  /**
   * Distinct names of the named elements added so far; a set, so overloads sharing a name count
   * once against the limit.
   */
  private final Set<String> myVisitedNames = new HashSet<>();

  public CompletionResultSink(@Nullable PsiElement place, @Nullable PrefixMatcher prefixMatcher) {
    // Defaults: no ignored names, only the first overload, and declarations treated as local
    // rather than global.
    this(place, prefixMatcher, Collections.emptySet(), true, false);
  }

  public CompletionResultSink(@Nullable PsiElement place,
                              @Nullable PrefixMatcher matcher,
                              @NotNull Set<String> ignoredNames,
                              boolean firstOverloadOnly,
                              boolean global) {
    super(place);
    myIgnoredNames = ignoredNames;
    myGlobalDeclarations = global;
    // For example, with no matcher the limit is Integer.MAX_VALUE, so checkOverflowLimit never
    // reports overflow.
    myLimit = matcher == null ? Integer.MAX_VALUE : JSCompletionUtil.getCompletionLimit();
    myFirstOverloadOnly = firstOverloadOnly;
    if (place != null) {
      // pass the class filter from the file's processing options to this sink
      ResolveProcessor.ProcessingOptions options = place.getContainingFile().getOriginalFile().getUserData(ResolveProcessor.PROCESSING_OPTIONS);
      if (options != null) {
        Condition<JSClass> filter = options.getFilter();
        if (filter != null) {
          acceptOnlyClasses(filter);
        }
      }
    }
    // Only the direct parent is checked, so a qualified name inside new, such as new a.B, counts
    // when the place is the whole a.B reference.
    myIsAfterNew = place instanceof JSReferenceExpression &&
                   place.getParent() instanceof JSNewExpression;


    if (place instanceof JSReferenceExpression) {
      // A class filter installed from the processing options takes precedence over the filter
      // derived from the place.
      if (myPlaceFilter == JSCompletionPlaceFilter.Holder.ANY) {
        myPlaceFilter = buildSimpleCompletionFilter(place);
      }
      if (computeExpectedType()) {
        //preparing for expected types
        final JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(isTypeScript() && myIsAfterNew ? (JSExpression)place.getParent() : (JSExpression)place);
        if (expectedType != null) {
          mySmartCompletionExpectedType = expectedType;
          mySmartCompletionInheritanceProcessingContext = JSSmartCompletionVariantsHandler.initProcessingContext(place);
        }
      }

      PsiElement parent = place.getParent();
      // When the reference is a call argument, record which parameter it feeds so that a variable
      // with that name ranks higher.
      if (parent instanceof JSArgumentList) {
        JSParameterItem jsParameter = JSResolveUtil.findParameterForUsedArgument((JSReferenceExpression)place, (JSArgumentList)parent);
        if (jsParameter != null) {
          myReferencedParameterName = jsParameter.getName();
        }
      }

      // Uses the original element rather than the completion copy, so the qualified name matches
      // what resolve reports for real declarations.
      if (JSResolveUtil.isSelfReference(parent, place)) {
        PsiElement originalParent = PsiUtilCore.getOriginalElement(parent, JSQualifiedNamedElement.class);
        if (originalParent instanceof JSQualifiedNamedElement) {
          myQualifiedNameToSkip = ((JSQualifiedNamedElement)originalParent).getQualifiedName();
        }
      }
    }
    myPrefixMatcher = matcher;
  }

  /**
   * ActionScript computes an expected type only during the smart-completion action; TypeScript
   * also computes one after new; other dialects never do.
   */
  private boolean computeExpectedType() {
    if (isActionScript()) {
      return JSCompletionContributor.getInstance().isDoingSmartCodeCompleteAction();
    }
    else if (isTypeScript()) {
      return JSCompletionContributor.getInstance().isDoingSmartCodeCompleteAction() || myIsAfterNew;
    }
    return false;
  }

  @Override
  public String getName() {
    return null;
  }

  public void setSmartCompletionInheritanceProcessingContext(ProcessingContext smartCompletionInheritanceProcessingContext) {
    mySmartCompletionInheritanceProcessingContext = smartCompletionInheritanceProcessingContext;
  }

  public ProcessingContext getSmartCompletionInheritanceProcessingContext() {
    return mySmartCompletionInheritanceProcessingContext;
  }

  @Override
  public boolean accepts(PsiElement element) {
    final String name = ResolveProcessor.getName(element);
    // A null matcher or a null name skips both the prefix test and the ignored-name test, so such
    // elements move on to the place filter.
    if (myPrefixMatcher != null && name != null &&
        (!prefixMatches(element, name) || myIgnoredNames.contains(name))) {
      return false;
    }
    if (element instanceof JSPsiElementBase) {
      if (!myPlaceFilter.isAcceptable((JSPsiElementBase)element)) return false;
    }
    // The qualified name is computed even when nothing is being skipped; constructors after new
    // get a class-qualified form here.
    String qName = getQualifiedNameForResultElement(element, name);
    if (myQualifiedNameToSkip != null && myQualifiedNameToSkip.equals(qName)) {
      return false;
    }
    return super.accepts(element);
  }

  private boolean prefixMatches(@NotNull PsiElement element, @NotNull String name) {
    // If the real name fails, an alias may still match: a TypeScript property signature named size
    // passes for the prefix "len" because its alias is length.
    if (myPrefixMatcher.prefixMatches(name)) {
      return true;
    }
    final String aliasName = getSimilarName(element, name);
    return aliasName != null && myPrefixMatcher.prefixMatches(aliasName);
  }

  @Override
  public boolean addResult(
    @Nullable PsiElement element,
    @Nullable ResolveState substitutor,
    @Nullable PsiElement placeTopParent
  ) {
    // In ActionScript smart completion, a variant that does not fit the expected type is dropped,
    // but the returned value still says whether resolve may continue.
    if (isActionScript() && mySmartCompletionExpectedType != null
        && !JSSmartCompletionVariantsHandler.isAcceptableVariant(element, mySmartCompletionExpectedType, mySmartCompletionInheritanceProcessingContext)) {
      return checkOverflowLimit();
    }

    // The && binds tighter than ||: the result is kept if the place is a this-qualified reference,
    // if there is no place, or if the element is not a private member used where it is illegal.
    if (place instanceof JSReferenceExpression &&
        ((JSReferenceExpression)place).getQualifier() instanceof JSThisExpression ||
        place == null ||
        !JSResolveUtil.isIllegalPlaceForPrivate(element, place)) {
      if (element instanceof PsiNamedElement) {
        // The name is recorded before the element is handed to the superclass, so it counts toward
        // the limit.
        String name = getElementName(element, null);
        if (name != null) myVisitedNames.add(name);
      }

      super.addResult(element, substitutor, placeTopParent);
      return checkOverflowLimit();
    }
    // A rejected private element is not counted, but the caller still gets the current limit
    // state.
    return checkOverflowLimit();
  }

  /**
   * Returns true while more results are allowed. For example, with limit 500, 490 visited names
   * and 10 ignored names, 500 >= 500 is true; one more distinct name makes it false.
   */
  private boolean checkOverflowLimit() {
    return myLimit >= myVisitedNames.size() + myIgnoredNames.size();
  }

  public void acceptOnlyClasses(@NotNull final Condition<? super JSClass> classFilter) {
    // Package wrappers always pass; any other element passes only if it is a JSClass that
    // satisfies the condition.
    myPlaceFilter = new JSCompletionPlaceFilter() {
      @Override
      public boolean isAcceptable(@NotNull JSPsiElementBase element) {
        return element instanceof JSPackageWrapper || element instanceof JSClass && classFilter.value((JSClass)element);
      }
    };
  }

  /**
   * Runs only once. With no results the end becomes 0; otherwise it is the result count, less one
   * if the last result is a class. For example, [a, b, C] with C a JSClass gives 2.
   */
  private void flushMyThisClassVariantsEnd() {
    if (myThisClassVariantsEnd == -1) {
      List<PsiElement> processorResults = getResults();

      if (processorResults == null) {
        myThisClassVariantsEnd = 0;
      }
      else {
        int rawSize = processorResults.size();
        int size = rawSize;

        if (processorResults.get(size - 1) instanceof JSClass) {
          --size; // leave out a trailing class element
        }

        myThisClassVariantsEnd = size;
      }
    }
  }

  @NotNull
  private static JSCompletionPlaceFilter buildSimpleCompletionFilter(PsiElement place) {
    if (DialectDetector.isActionScript(place) &&
        place instanceof JSReferenceExpression &&
        !ResolveProcessor.completeConstructorName(place) &&
        !(place.getParent() instanceof JSReferenceListMember)) {
      return JSCompletionPlaceFilter.Holder.ANY;
    }
    return JSCompletionPlaceFilter.forPlace(place);
  }

  @NotNull
  public List<LookupElement> getResultsAsObjects() {
    List<PsiElement> processorResults = getResults();

    return processorResults == null ? Collections.emptyList() : resultsToLookupElements(processorResults);
  }

  @NotNull
  public Collection<LookupElement> pushVariantsWithOverflowHandling(@NotNull CompletionResultSet result,
                                                                    @NotNull Set<String> pushedSmartEEVariants) {
    List<PsiElement> results = getResults();
    if (results == null) {
      return Collections.emptyList();
    }
    List<LookupElement> list = resultsToLookupElements(results);
    // Overflow is reported if the name limit was passed while collecting or if the converted list
    // reached the limit.
    if (!checkOverflowLimit() || list.size() >= myLimit) {
      JSCompletionUtil.handleOverflow(result);
    }
    return JSCompletionUtil.pushVariants(list, pushedSmartEEVariants, result);
  }

  @Nullable
  private JSType getPlaceQualifierType() {
    if (isActionScript()) {
      return null;
    }

    JSExpression qualifier = getQualifierExpression();
    if (qualifier != null) {
      return JSResolveUtil.getExpressionJSType(qualifier);
    }
    return null;
  }

  @Nullable
  private JSExpression getQualifierExpression() {
    return place instanceof JSReferenceExpression ? ((JSReferenceExpression)place).getQualifier() : null;
  }

  @NotNull
  private List<LookupElement> resultsToLookupElements(@NotNull List<? extends PsiElement> before) {
    // Seeds the names to skip with the classes that smart completion has already used, so those
    // names are not offered twice.
    List<PsiElement> processorResults = new ArrayList<>(before);
    int numberOfVariants = processorResults.size();
    Set<String> variantsFromSmartCompletion = JSCompletionContributor.getInstance().getAlreadyUsedClassesSet();

    Set<String> processedCandidateNames = new THashSet<>(numberOfVariants);
    if (variantsFromSmartCompletion != null) {
      processedCandidateNames.addAll(variantsFromSmartCompletion);
    }
    return getLookupElements(processorResults, processedCandidateNames);
  }

  @Nullable
  public static JSClass getClassFromContextualType(@Nullable JSType contextualType) {
    if (contextualType instanceof JSResolvableType) {
      JSResolvedTypeInfo resolvedTypeInfo = ((JSResolvableType)contextualType).resolveType();
      return resolvedTypeInfo.getDeclarationOfType(JSClass.class);
    }
    if (contextualType instanceof JSGenericTypeImpl) {
      return getClassFromContextualType(((JSGenericTypeImpl)contextualType).getType());
    }
    return null;
  }

  @NotNull
  private List<LookupElement> getLookupElements(@NotNull List<? extends PsiElement> processorResults,
                                                @NotNull Set<String> processedCandidateNames) {

    SinkLookupElementMerger merger = createMerger();
    final boolean typeScript = isTypeScript();

    JSType qualifierType = getPlaceQualifierType();

    // The index i is passed on because the nesting level of a result depends on its position in
    // the results list.
    for (int i = 0; i < processorResults.size(); i++) {
      PsiElement namedElement = processorResults.get(i);
      String name = getElementName(namedElement, null);
      // Elements without a usable name, or whose name is already used, are skipped rather than
      // merged.
      if (name == null || processedCandidateNames.contains(name)) {
        continue;
      }
      final int nestingLevelForResultElement = getNestingLevelForResultElement(namedElement, i);
      JSLookupPriority priority = getPriorityForResultElement(namedElement, name, nestingLevelForResultElement, typeScript);

      // The merger returns false once its limit is reached, which ends the loop early.
      if (!merger.expandAndAddResult(name, namedElement, priority, qualifierType)) break;
    }
    return merger.values();
  }

  @NotNull
  private SinkLookupElementMerger createMerger() {
    // Applies the place filter again at merge time, because expansion can bring in elements that
    // accepts never saw; elements that are not JSPsiElementBase always pass.
    JSLookupElementMerger.MergeFilter filter = new JSLookupElementMerger.MergeFilter() {
      @Override
      public boolean accept(@Nullable PsiElement element, @NotNull JSLookupPriority priority) {
        return !(element instanceof JSPsiElementBase) ||
               myPlaceFilter.isAcceptable((JSPsiElementBase)element);
      }
    };
    return new SinkLookupElementMerger(filter, myLimit);
  }


  @Nullable
  private String getElementName(@NotNull final PsiElement namedElement, @Nullable Set<String> exoticNames) {
    String realName;
    realName = ResolveProcessor.getName(namedElement);

    if (namedElement instanceof ES6ExportDefaultAssignment) {
      realName = "default";
    }

    if (realName == null) return null;

    boolean isActionScript = DialectDetector.isActionScript(namedElement);
    if (isActionScript && !JSNamesValidation.isUnqualifiedType(realName) ||
        !isActionScript && !JSSymbolUtil.isValidPropertyName(realName)) {
      // names with special symbols are converted and registered as exotic
      if (namedElement instanceof ImplicitJSVariableImpl) return null;
      if (namedElement instanceof TypeScriptModule) {
        return null;
      }
      realName = JSSymbolUtil.handleSpecialPropertyNames(realName, getPlaceQuoteChar(namedElement));

      if (exoticNames != null) exoticNames.add(realName);
    }
    return realName;
  }

  /**
   * Takes the quote character from the place's code style, or else from the element's file; with
   * neither it falls back to a double quote.
   */
  private char getPlaceQuoteChar(@NotNull PsiElement namedElement) {
    if (place != null) {
      return JSCodeStyleSettings.getQuoteChar(place);
    }
    else {
      PsiFile file = namedElement.getContainingFile();
      return file != null ? JSCodeStyleSettings.getQuoteChar(file) : '"';
    }
  }

  /**
   * The dialect handler's priority wins when there is one. Otherwise TypeScript orders symbols by
   * file scope and nesting, while other dialects always use the same-file value. Implicit
   * TypeScript elements of minor importance at nesting level 0 drop to partial-match priority.
   */
  private JSLookupPriority getPriorityForResultElement(final PsiElement namedElement,
                                                       final String realName,
                                                       final int nestingLevelForResultElement,
                                                       final boolean typeScript) {
    boolean matchesToReferencedParameterName = myReferencedParameterName != null && myReferencedParameterName.equals(realName);
    JSLookupPriority lookupPriority = null;

    if (place != null) {
      lookupPriority = JSDialectSpecificHandlersFactory.forElement(place).getSpecificCompletionVariantPriority(
        namedElement);
    }

    if (lookupPriority == null) {
      if (typeScript) {
        // Local here means the sink was built without the global flag; no file is actually
        // compared.
        boolean fromTheSameFile = !myGlobalDeclarations;
        boolean topLevelSearch = place instanceof JSReferenceExpression && ((JSReferenceExpression)place).getQualifier() == null;

        // Only unqualified completion of global declarations at nesting level 0 gets the priority
        // for top-level symbols from other files.
        if (topLevelSearch && !fromTheSameFile && nestingLevelForResultElement == 0) {
          lookupPriority = JSLookupPriority.TOP_LEVEL_SYMBOLS_FROM_OTHER_FILES;
        }
        else {
          if (fromTheSameFile) {
            lookupPriority = JSLookupPriority.getSameFileValue(matchesToReferencedParameterName, nestingLevelForResultElement);
          }
          else {
            lookupPriority =
              JSLookupPriority.getSameTypeValue(false, BaseJSSymbolProcessor.MatchType.COMPLETE,
                                                nestingLevelForResultElement);
          }
        }
      }
      else {
        lookupPriority = JSLookupPriority.getSameFileValue(matchesToReferencedParameterName, nestingLevelForResultElement);
      }

      if (typeScript && namedElement instanceof JSImplicitElement && nestingLevelForResultElement == 0) {
        if (((JSImplicitElement)namedElement).hasMinorImportance()) {
          lookupPriority = JSLookupPriority.getLookupPriority(BaseJSSymbolProcessor.MatchType.PARTIAL, false, false);
        }
      }
    }
    return lookupPriority;
  }

  @Nullable
  private String getQualifiedNameForResultElement(PsiElement namedElement, String realName) {
    if (place != null &&
        place.getParent() instanceof JSNewExpression &&
        namedElement instanceof JSFunction &&
        ((JSFunction)namedElement).isConstructor()) {
      JSClass aClass = JSUtils.getMemberContainingClass(namedElement);
      if (aClass != null) {
        return aClass.getQualifiedName() + "." + ((JSFunction)namedElement).getName();
      }
    }
    return namedElement instanceof JSQualifiedNamedElement ? ((JSQualifiedNamedElement)namedElement).getQualifiedName() : realName;
  }

  @Nullable
  protected LookupElement createLookupItem(
    @Nullable PsiElement namedElement,
    @NotNull String realName,
    @NotNull JSLookupPriority priority,
    @NotNull JSTypeSubstitutor typeSubstitutor,
    boolean hasExoticName) {
    if (!hasExoticName) {
      for (JSCompletionHelper completionHelper : JSCompletionHelper.EP_NAME.getExtensionList()) {
        LookupElement lookupElement = completionHelper.createLookupElement(namedElement, realName, true, priority);
        if (lookupElement != null) {
          return lookupElement;
        }
      }
      if (!JSLookupUtilImpl.matchElementWithContext(namedElement, place)) return null;
    }

    boolean isIndexAccess = place instanceof JSIndexedPropertyAccessExpression;
    if (hasExoticName && isIndexAccess) {
      if (!StringUtil.isQuotedString(realName)) return null;
      realName = JSStringUtil.unquoteAndUnescapeString(realName);
    }

    return JSLookupUtilImpl.
      createPrioritizedLookupItem(namedElement, realName, priority, false, typeSubstitutor,
                                  hasExoticName && !isIndexAccess, getSimilarName(namedElement, realName));
  }

  @Nullable
  private String getSimilarName(@Nullable PsiElement namedElement, @NotNull String realName) {
    if ((namedElement instanceof TypeScriptPropertySignature) && !myGlobalDeclarations) {
      // flip between array.size and array.length for typescript
      if ("size".equals(realName)) {
        return "length";
      }
      if ("length".equals(realName)) {
        return "size";
      }
      return null;
    }
    return null;
  }

  @Override
  public void startingParent(final PsiElement parent, final ResolveProcessor resolveProcessor) {
    if (parent instanceof JSClass) {
      List<PsiElement> results = super.getResults();

      int currentNestingLevelWithoutBaseClass = results == null || results.isEmpty() ? 0 :
                                                results.get(results.size() - 1) == parent ? results.size() - 1 :
                                                results.size();

      if (currentNestingLevelWithoutBaseClass > 0 && !DialectDetector.isTypeScript(parent)) {
        ++myCurrentNestingLevel;
      }

      if (myThisClassVariantsStart == -1) {
        myThisClassVariantsStart = results != null ? results.size() : 0;
        if (!resolveProcessor.isToProcessMembers()) {
          flushMyThisClassVariantsEnd();
        }
      }
      else {
        flushMyThisClassVariantsEnd();
      }
    }
    else if (parent instanceof JSFunction) {
      myCurrentNestingLevel++;
    }
  }

  @Override
  public boolean skipTopLevelItems() {
    return place instanceof JSReferenceExpression &&
           !JSResolveUtil.isExprInTypeContext((JSReferenceExpression)place) &&
           myPrefixMatcher != null &&
           myPrefixMatcher.getPrefix().length() == 0 &&
           !(place.getContainingFile() instanceof PsiCodeFragment);
  }

  @Override
  public boolean needTopLevelClassName(String className) {
    // With no matcher every class name is needed; otherwise only names that match the prefix.
    return myPrefixMatcher == null || myPrefixMatcher.prefixMatches(className);
  }

  /**
   * Merges variants with the same name into lookup elements and adds the sink's expansion,
   * overload splitting and ordering.
   */
  private final class SinkLookupElementMerger extends JSLookupElementMerger {
    /**
     * Captured once at construction; compareTo uses it to tell qualified completion from
     * unqualified completion.
     */
    private final JSExpression myQualifier;

    private SinkLookupElementMerger(@NotNull MergeFilter filter, int limit) {
      super(place, filter, limit, myFirstOverloadOnly);
      myQualifier = getQualifierExpression();
    }

    /**
     * ES6PsiUtil may expand one element, such as an import, into its declarations. If that yields
     * the element itself or nothing, the element is added as it is; otherwise each declaration is
     * added under the same name. Returns false as soon as an add reports that the limit was
     * reached.
     */
    public boolean expandAndAddResult(@NotNull String name,
                                      @Nullable PsiElement namedElement,
                                      @NotNull JSLookupPriority originalPriority,
                                      @Nullable JSType qualifierType) {
      final Set<PsiElement> declarationsSet = Collections.singleton(namedElement);
      // expand the element relative to the place via ES6PsiUtil
      final Collection<PsiElement> declarations = myPlace != null ? ES6PsiUtil.expandElements(myPlace, declarationsSet) : declarationsSet;
      if (declarations.size() <= 1) {
        //noinspection SuspiciousMethodCalls
        if (namedElement == ContainerUtil.getFirstItem(declarations) || ContainerUtil.getFirstItem(declarations) == null) {
          return addResult(namedElement, name, originalPriority, qualifierType);
        }
      }
      for (PsiElement declaration : declarations) {
        if (!addResult(declaration, name, originalPriority, qualifierType)) return false;
      }
      return true;
    }

    private boolean addResult(@Nullable PsiElement namedElement,
                              @NotNull String name,
                              @NotNull final JSLookupPriority originalPriority,
                              @Nullable JSType qualifier) {
      // A TypeScript overload implementation is replaced by its overload declarations, each with
      // its own substitutor.
      if (namedElement instanceof TypeScriptFunction) {
        if (((TypeScriptFunction)namedElement).isOverloadImplementation()) {
          final List<TypeScriptFunction> overloadDeclarations = ((TypeScriptFunction)namedElement).getOverloadDeclarations();
          for (TypeScriptFunction overloadDeclaration : overloadDeclarations) {
            JSTypeSubstitutor typeSubstitutor = getSubstitutor(qualifier, overloadDeclaration);
            boolean keepGoing = super
              .addResult(overloadDeclaration, name, originalPriority, BaseJSSymbolProcessor.MatchType.COMPLETE, typeSubstitutor);
            if (!keepGoing) return false;
          }
          return true;
        }
      }
      else if (namedElement instanceof JSVariable) {
        // A variable whose type carries several call signatures contributes each distinct function
        // item rather than the variable itself.
        Collection<JSFunctionWithSubstitutor> functions = TypeScriptSignatureChooser.getFunctionsExcludeNonFunctionsInType(namedElement);
        if (functions.size() <= 1) {
          return super.addResult(namedElement, name, originalPriority, BaseJSSymbolProcessor.MatchType.COMPLETE,
                                 getSubstitutor(qualifier, namedElement));
        }

        THashSet<JSFunctionItem> filteredFunctions = new THashSet<>();
        for (JSFunctionWithSubstitutor function : functions) {
          JSFunctionItem key = function.myFunctionItem;
          // Maps completion copies back to their originals, so a copy and its original collapse
          // into one entry in the set.
          key = (JSFunctionItem)CompletionUtil.getOriginalOrSelf(key);
          filteredFunctions.add(key);
        }
        for (JSFunctionItem overloadDeclaration : filteredFunctions) {
          JSTypeSubstitutor typeSubstitutor = getSubstitutor(qualifier, overloadDeclaration);
          boolean keepGoing = super
            .addResult(overloadDeclaration, name, originalPriority, BaseJSSymbolProcessor.MatchType.COMPLETE, typeSubstitutor);
          if (!keepGoing) return false;
        }
        return true;
      }

      return super.addResult(namedElement, name, originalPriority, BaseJSSymbolProcessor.MatchType.COMPLETE,
                             getSubstitutor(qualifier, namedElement));
    }

    @NotNull
    private JSTypeSubstitutor getSubstitutor(@Nullable JSType qualifier, @Nullable PsiElement namedElement) {
      final PsiElement place = myPlace;
      final JSTypeSubstitutor substitutor = namedElement != null &&
                                            place != null && DialectDetector.isTypeScript(place)
                                            ? TypeScriptGenericTypesEvaluator.getInstance()
                                              .getQualifierTypeSubstitutor(qualifier,
                                                                           place,
                                                                           namedElement,
                                                                           namedElement)
                                            : JSTypeSubstitutor.EMPTY;

      return substitutor;
    }

    @NotNull
    @Override
    protected JSLookupElementInfoImpl createMergeInfo(@Nullable PsiElement element,
                                                      @NotNull String name,
                                                      @NotNull JSLookupPriority originalPriority,
                                                      @NotNull BaseJSSymbolProcessor.MatchType matchType,
                                                      @Nullable JSTypeSubstitutor typeSubstitutor) {
      return new SinkLookupElementInfo(element, name, originalPriority, matchType, typeSubstitutor);
    }

    @NotNull
    @Override
    protected Collection<LookupElement> mergeOverloads(@NotNull String name,
                                                       @NotNull Collection<JSLookupElementInfo> overloads,
                                                       boolean overridesOnly) {
      if (isActionScript()) {
        HashSet<String> qualifiedNames = new HashSet<>();
        List<LookupElement> elements = new ArrayList<>();
        for (JSLookupElementInfo info : overloads) {
          PsiElement element = info.getElement();
          String qualifiedName = getQualifiedNameForResultElement(element, name);
          if (qualifiedNames.add(qualifiedName)) {
            ContainerUtil.addIfNotNull(elements, info.toLookupElement());
          }
        }
        return elements;
      }
      return super.mergeOverloads(name, overloads, overridesOnly);
    }

    @Override
    protected boolean areOverloads(@NotNull Collection<JSLookupElementInfo> elements, @NotNull JSLookupElementInfo.FunctionType type) {
      if (isActionScript()) return true;
      return super.areOverloads(elements, type);
    }

    private final class SinkLookupElementInfo extends JSLookupElementInfoImpl {

      private SinkLookupElementInfo(PsiElement element,
                                    String name,
                                    JSLookupPriority originalPriority,
                                    BaseJSSymbolProcessor.MatchType matchType,
                                    JSTypeSubstitutor typeSubstitutor) {
        super(element, name, originalPriority, matchType, typeSubstitutor);
      }

      @Override
      public int compareTo(@Nullable PsiElement context, @NotNull JSLookupPriority otherPriority,
                           @Nullable BaseJSSymbolProcessor.MatchType otherMatchType, @Nullable PsiElement otherPlace) {
        final int result = super.compareTo(context, otherPriority, otherMatchType, otherPlace);
        if (result != 0) return result;

        // for unqualified non-ActionScript completion of local declarations, equal variants are ordered after the other one
        return !myGlobalDeclarations && myQualifier == null && !isActionScript() ? 1 : result;
      }

      @Nullable
      @Override
      public LookupElement toLookupElement() {
        JSLookupPriority priority = myPriority;
        boolean typeScript = myElement != null && DialectDetector.isTypeScript(myElement);
        if (typeScript && myElement instanceof JSClass && myIsAfterNew) {
          JSClass clazz = (JSClass)myElement;
          boolean isAbstractClass = TypeScriptPsiUtil.isAbstractElement(clazz) || clazz.isInterface();
          // we should show only subtypes of expected type
          JSClass expectedClass = getClassFromContextualType(mySmartCompletionExpectedType);

          if (expectedClass != null && JSInheritanceUtil.isParentClass(clazz, expectedClass, true)) {
            if (isAbstractClass) {
              String elementName = clazz.getName();
              if (myElement != expectedClass && elementName != null) {
                return JSLookupUtilImpl.createImplementAbstractOrInterfaceLookupItem(myElement, elementName);
              }
              return null;
            }
            priority = JSLookupPriority.MATCHED_TYPE_PRIORITY;
          }
          if (isAbstractClass) {
            return null;
          }
        }

        if (myElement instanceof TypeScriptFunction) {
          if (((TypeScriptFunction)myElement).isOverloadImplementation()) return null;
        }

        // A name counts as exotic when it starts with a quote or a bracket, the forms that
        // getElementName produces for special names.
        boolean isExoticSymbol = myName.startsWith("'") || myName.startsWith("\"") || myName.startsWith("[");
        return createLookupItem(myElement, myName, priority, myTypeSubstitutor == null ? JSTypeSubstitutor.EMPTY : myTypeSubstitutor,
                                isExoticSymbol);
      }
    }
  }
}
