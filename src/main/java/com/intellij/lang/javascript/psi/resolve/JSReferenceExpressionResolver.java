/*
 * Resolves a JavaScript/TypeScript reference expression to its candidate declarations and returns
 * them as poly-variant results. The fields are read from the reference once, in the constructor.
 * resolve first tries three quick exits: a missing name, a self reference and the registered
 * reference providers. It then collects local declarations (unqualified or local-qualifier
 * references) or the members of the qualifier's evaluated types (qualified references), and falls
 * back to a symbol-index walk seeded with those partial results. Results for unqualified global
 * names are cached in a per-file map keyed by name, which is dropped whenever the PSI modification
 * count changes.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.statistics.JSResolveStatisticsCollector;
import com.intellij.lang.typescript.TypeScriptResolveHelper;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.PsiModificationTracker;

import gnu.trove.THashMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance captures the reference's name, parent, file and qualifier in its constructor, and
 * resolve works from these fields rather than from its expression argument.
 */
public class JSReferenceExpressionResolver implements ResolveCache.PolyVariantResolver<JSReferenceExpressionImpl> {

  /**
   * Results computed with and without performance limits are cached under separate keys, so a
   * limited search never answers a call that asked for a full one.
   */
  private static final Key<ParameterizedCachedValue<Map<String, ResolveResult[]>, PsiFile>> TOP_LEVEL_RESULTS_KEY = Key.create("top.level.cached.results");
  private static final Key<ParameterizedCachedValue<Map<String, ResolveResult[]>, PsiFile>> TOP_LEVEL_RESULTS_WITH_IGNORE_PERF_LIMITS_KEY = Key.create("top.level.cached.results.with.ignore.perf.limits");

  /**
   * Key function for removeDuplicates: the element of a valid result, and null for an invalid one.
   */
  private static final Function<ResolveResult, PsiElement> RESOLVE_RESULT_TO_VALID_ELEMENT= el -> el.isValidResult() ? el.getElement() : null;

  /**
   * Read once from a system property, default 20. A value that isn't an integer makes
   * Integer.valueOf throw during class initialization. resolveFromIndices replaces more than this
   * many results with a single too-many-candidates result unless limits are ignored.
   */
  public static final int MAX_RESULTS_COUNT_TO_KEEP = Integer.valueOf(System.getProperty("js.max.results.count.to.keep", "20"));

  protected final JSReferenceExpressionImpl myRef;
  protected final PsiElement myParent;
  protected final PsiFile myContainingFile;
  @Nullable
  protected final String myReferencedName;
  protected final JSExpression myQualifier;
  /**
   * Selects the local branch of resolve. Within that branch, a null qualifier also allows a global
   * lookup when no local declaration matches.
   */
  protected final boolean myUnqualifiedOrLocalResolve;
  private final boolean myIgnorePerformanceLimits;
  @Nullable
  private PsiFile myLimitingScopeFile;

  public JSReferenceExpressionResolver(@NotNull JSReferenceExpressionImpl expression, boolean ignorePerformanceLimits) {
    myRef = expression;
    myContainingFile = expression.getContainingFile();
    // Called from the constructor, so an override runs before the subclass's own fields are
    // assigned and can depend only on its argument.
    myReferencedName = adjustReferencedName(myRef);
    myParent = myRef.getParent();
    myQualifier = myRef.getResolveQualifier();
    myUnqualifiedOrLocalResolve = JSReferenceExpressionImpl.isLocalResolveQualifier(myQualifier);
    myIgnorePerformanceLimits = ignorePerformanceLimits;
    myLimitingScopeFile = null;
  }

  @Override
  @NotNull
  public ResolveResult[] resolve(@NotNull final JSReferenceExpressionImpl expression, boolean incompleteCode) {
    // With no name there is nothing to match, and every later step would assert on it.
    if (myReferencedName == null) {
      return ResolveResult.EMPTY_ARRAY;
    }

    final PsiElement currentParent = JSResolveUtil.getTopReferenceParent(myParent);
    // When the reference is itself the target being defined, the top reference parent is returned
    // as the only result without any search.
    if (JSResolveUtil.isSelfReference(currentParent, myRef)) { // foo.bar.baz = new JBar(foo1.blah[0])
      return new ResolveResult[] {new JSResolveResult(currentParent)};
    }

    // Provider references take precedence. A null return means no provider produced anything,
    // which is different from an empty result.
    ResolveResult[] resultsFromProviders = resolveFromProviders();
    if (resultsFromProviders != null) {
      return resultsFromProviders;
    }

    ResolveResultSink sink = new ResolveResultSink(myRef, myReferencedName, false, incompleteCode);

    SinkResolveProcessor<ResolveResultSink> localProcessor;
    if (myUnqualifiedOrLocalResolve) {
      localProcessor = createLocalResolveProcessor(sink);
      // Lets the local processor also walk inherited members of enclosing classes while collecting
      // declarations.
      localProcessor.setToProcessHierarchy(true);
      JSReferenceExpressionImpl.doProcessLocalDeclarations(myRef, myQualifier, localProcessor, false, false, null);
      PsiElement element = localProcessor.getResult();
      if (element != null) {
        ResolveResult[] results = localProcessor.getResultsAsResolveResults();
        // A minor-importance implicit element is only a weak match, so global results replace it
        // when there are any.
        if (element instanceof JSImplicitElement && ((JSImplicitElement)element).hasMinorImportance()) {
          return mergeIncompleteLocalResolveWithGlobal(results, incompleteCode);
        }
        JSResolveStatisticsCollector.getInstance().consume(JSResolveStatisticsCollector.ResolveSource.LOCAL, results.length);
        return results;
      }
      // Unqualified names with no local match go to the global lookup. An empty global result can
      // still become a self-resolving dummy, for example for `undefined` or `globalThis`.
      if (myQualifier == null) {
        ResolveResult[] results = resolveGlobalReference(incompleteCode);
        if (isDummyResolve(localProcessor, results)) {
          return dummyResult(myRef);
        }

        return results;
      }
    } else {
      // Qualified case: the qualifier's types are evaluated, and the processor receives the
      // members of each type named like the reference.
      QualifiedItemProcessor<ResolveResultSink> processor = createQualifiedItemProcessor(sink);
      processor.setTypeContext(true);
      JSTypeEvaluator.evaluateTypes(myQualifier, myContainingFile, processor);
      // Stops here once the type walk yields a complete match or the processor reports that no
      // further results are possible.
      if (processor.noMoreResultsPossible() || processor.getResultSink().getCompleteResult() != null) {
        ResolveResult[] results = processor.getResultsAsResolveResults();
        JSResolveStatisticsCollector.getInstance().consume(JSResolveStatisticsCollector.ResolveSource.QUALIFIED, results.length);
        return results;
      }
      // Otherwise the qualified processor's partial results seed the index search below through
      // addLocalResults.
      localProcessor = processor;
    }

    ResolveResult[] resultsInIndices = resolveFromIndices(localProcessor, false, false);

    // Invalid results map to null through RESOLVE_RESULT_TO_VALID_ELEMENT before duplicates are
    // removed.
    resultsInIndices = TypeScriptPsiUtil.removeDuplicates(
      Arrays.asList(resultsInIndices),
      RESOLVE_RESULT_TO_VALID_ELEMENT,
      myRef
    ).toArray(ResolveResult.EMPTY_ARRAY);

    if (isDummyResolve(localProcessor, resultsInIndices)) return dummyResult(myRef);

    return resultsInIndices;
  }

  /**
   * True when the reference should resolve to itself: an unqualified `undefined` with no valid
   * result, or an empty result for `globalThis` or after an XML literal was met during local
   * processing.
   */
  private boolean isDummyResolve(@NotNull SinkResolveProcessor<ResolveResultSink> processor, @Nullable ResolveResult[] result) {
    if (undefinedResolve(result)) {
      return true;
    }

    if (result == null || result.length == 0) {
      if (processor.isEncounteredXmlLiteral()) {
        return true;
      }

      if (isGlobalThis()) return true;
    }
    return false;
  }

  protected boolean isGlobalThis() {
    return myQualifier == null && "globalThis".equals(myReferencedName);
  }

  @NotNull
  private ResolveResult[] mergeIncompleteLocalResolveWithGlobal(@NotNull ResolveResult[] incompleteResults, boolean incompleteCode) {
    ResolveResult[] globalResults = resolveGlobalReference(incompleteCode);
    if (globalResults.length == 0) {
      return incompleteResults;
    }

    if (globalResults.length == 1) {
      PsiElement element = globalResults[0].getElement();
      if (element != null && JSResolveUtil.isSameReference(myRef, element)) { // no results analog
        return incompleteResults;
      }
    }

    return globalResults;
  }

  @NotNull
  private ResolveResult[] resolveGlobalReference(boolean incompleteCode) {
    Map<String, ResolveResult[]> results = null;
    if (!(myParent instanceof JSDefinitionExpression) || JSResolveUtil.isEcmaScript5(myRef)) {
      if (TypeScriptSignatureChooser.getCallLikeExpression(myRef) == null) {
        results = getCachedTopLevelResultsMap();
        if (results != null) {
          ResolveResult[] result = results.get(myReferencedName);
          if (result != null) {
            return result;
          }
        }
      }
    }

    assert myReferencedName != null; // ensured by caller
    // Reached on a cache miss or when caching doesn't apply. The global-declaration processor is
    // then completed by an index search.
    QualifiedItemProcessor<ResolveResultSink> processor = processGlobalDeclarations(myReferencedName, myRef, incompleteCode);
    // Passing true for skipJsLibsFiles takes effect only in a global type context, because
    // resolveFromIndices ANDs it with isGlobalContext.
    ResolveResult[] result = resolveFromIndices(processor, true, false);

    result = TypeScriptPsiUtil.removeDuplicates(
      Arrays.asList(result),
      RESOLVE_RESULT_TO_VALID_ELEMENT,
      myRef
    ).toArray(ResolveResult.EMPTY_ARRAY);

    // Empty arrays are stored as well, so a name that resolves to nothing isn't searched again
    // until the next modification.
    if (results != null) {
      results.put(myReferencedName, result);
    }

    return result;
  }

  @NotNull
  private static QualifiedItemProcessor<ResolveResultSink> processGlobalDeclarations(@NotNull String referencedName,
                                                                                     @NotNull PsiElement ref,
                                                                                     boolean incompleteCode) {
    final ResolveResultSink sink = new ResolveResultSink(ref, referencedName, false, incompleteCode);
    final QualifiedItemProcessor<ResolveResultSink> processor =
      JSDialectSpecificHandlersFactory.forElement(ref).createQualifiedItemProcessor(sink, ref);
    processor.setTypeContext(true);
    TypeScriptResolveHelper.processGlobalThings(processor, ResolveState.initial(), ref);
      return processor;
  }

  @NotNull
  public static ResolveResult[] resolveGlobalReference(@NotNull String referenceName,
                                                       @NotNull PsiElement place,
                                                       boolean incompleteCode) {
    final QualifiedItemProcessor<ResolveResultSink> processor = processGlobalDeclarations(referenceName, place, incompleteCode);
    ResolveResult[] sinkResult = processor.getResultsAsResolveResults();

    final GlobalSearchScope scope = JSIndexBasedResolveUtil.getScopeForGlobalResolve(JSResolveUtil.getResolveScope(place));
    // Too costly for this scope and name: only the declarations found by the processor are
    // returned.
    if (!JSIndexBasedResolveUtil.cheapEnoughToProcessByQName(scope, place.getProject(), referenceName)) {
      return sinkResult;
    }
    Collection<JSPsiElementBase> indexData = JSClassResolver.getInstance().findElementsByQNameIncludingImplicit(referenceName, scope);

    if (indexData.isEmpty()) return sinkResult;
    ResolveResult[] result = Arrays.copyOf(sinkResult, sinkResult.length + indexData.size(), ResolveResult[].class);
    int index = sinkResult.length;

    for (JSPsiElementBase element : indexData) {
      result[index++] = new JSResolveResult(element);
    }

    return result;
  }

  @Nullable
  protected ResolveResult[] resolveFromProviders() {
    // The first provider reference that yields a non-empty multiResolve result or a non-null
    // resolve wins, and later providers are not consulted.
    for(PsiReference ref: ReferenceProvidersRegistry.getReferencesFromProviders(myRef)) {
      if (ref instanceof PsiPolyVariantReference) {
        final ResolveResult[] result = ((PsiPolyVariantReference)ref).multiResolve(false);
        if (result.length > 0) {
          return result;
        }
      } else {
        final PsiElement psiElement = ref.resolve();
        if (psiElement != null) {
          return new ResolveResult[] { new JSResolveResult(psiElement)};
        }
      }
    }
    
    return null;
  }

  @NotNull
  protected SinkResolveProcessor<ResolveResultSink> createLocalResolveProcessor(@NotNull ResolveResultSink sink) {
    return new SinkResolveProcessor<>(myReferencedName, myRef, sink);
  }

  @NotNull
  protected QualifiedItemProcessor<ResolveResultSink> createQualifiedItemProcessor(@NotNull ResolveResultSink sink) {
    return JSDialectSpecificHandlersFactory.forElement(myRef).createQualifiedItemProcessor(sink, myRef);
  }

  protected ResolveResult[] resolveFromIndices(@NotNull SinkResolveProcessor<ResolveResultSink> localResolveProcessor) {
    // Convenience overload that does not skip library files and does collect names from type-only
    // contexts.
    return resolveFromIndices(localResolveProcessor, false, true);
  }

  protected ResolveResult[] resolveFromIndices(@NotNull SinkResolveProcessor<ResolveResultSink> localResolveProcessor,
                                               boolean skipJsLibsFiles,
                                               boolean collectNamesFromTypeOnlyContext) {
    assert myReferencedName != null;
    final WalkUpResolveProcessor processor = new WalkUpResolveProcessor(myReferencedName, myContainingFile, myRef);
    // Library files are skipped only for a global type context, whatever the caller asked.
    skipJsLibsFiles &= processor.myTypeInfo.isGlobalContext();
    processor.addLocalResults(localResolveProcessor);

    // prepareProcessor may veto the index search. Local results already added are still returned.
    if (prepareProcessor(processor, localResolveProcessor)) {
      JSResolveUtil.tryProcessXmlFileImplicitElements(myRef, processor);
      // Injected-language elements whose name equals the referenced name get a qualified check.
      // Returning true keeps the scan going.
      JSResolveUtil.tryProcessAllElementsInInjectedContext(myContainingFile, jsElement -> {
        if (myReferencedName.equals(jsElement.getName())) {
          processor.doQualifiedCheck(jsElement);
        }
        return true;
      });

      JSIndexBasedResolveUtil.processAllSymbols(processor, myIgnorePerformanceLimits, myLimitingScopeFile, skipJsLibsFiles, collectNamesFromTypeOnlyContext);
    }

    ResolveResult[] results = getResultsFromProcessor(processor);
    JSResolveStatisticsCollector.getInstance().consume(JSResolveStatisticsCollector.ResolveSource.SYMBOL, results.length);
    // An unresolved definition target, including a destructuring-assignment left side, falls back
    // to getResultsForDefinition.
    if (results.length == 0 && (myParent instanceof JSDefinitionExpression ||
                                JSDestructuringUtil.parentIsDestructuringAssignmentLHS(myRef))) {
      return getResultsForDefinition();
    }

    return !myIgnorePerformanceLimits && results.length > MAX_RESULTS_COUNT_TO_KEEP ?
           JSResolveResult.tooManyCandidatesResult() :
           results;
  }

  protected ResolveResult[] getResultsFromProcessor(final WalkUpResolveProcessor processor) {
    return processor.getResults();
  }

  /**
   * Only an unqualified `undefined` is handled. It counts as undefined when there is no result or
   * none of the results is valid.
   */
  public boolean undefinedResolve(final ResolveResult[] result) {
    if ("undefined".equals(myReferencedName) && myQualifier == null) {
      if (result == null || result.length == 0) {
        return true;
      }
      for (ResolveResult resolveResult : result) {
        if (resolveResult.isValidResult()) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  @Nullable
  protected String adjustReferencedName(@NotNull JSReferenceExpression ref) {
    return ref.getReferenceName();
  }

  protected boolean prepareProcessor(final WalkUpResolveProcessor processor,
                                     @NotNull final SinkResolveProcessor<ResolveResultSink> localResolveProcessor) {
    // Outside definitions, the index search always runs and the processor's matching mode is
    // unchanged.
    boolean searchInIndexes = true;
    boolean inDefinition = false;

    if (myParent instanceof JSDefinitionExpression) {
      inDefinition = true;

      if (processor.myContext instanceof JSReferenceExpression) {
        final JSExpression jsExpression = ((JSReferenceExpression)processor.myContext).getQualifier();

        // assignment definition
        if (jsExpression != null) {
          // An assignment through a qualifier searches the indices only when the qualifier's type
          // is an instance or prototype type.
          final JSType qualifierType = JSResolveUtil.getExpressionJSType(jsExpression);
          searchInIndexes = JSTypeUtils.isInstanceOrPrototype(qualifierType);
        }
        else {
          // An unqualified definition target skips definitions, so it doesn't resolve to itself.
          processor.setSkipDefinitions(true);
        }
      }
    }

    if (inDefinition) {
      // Inside a definition, only complete matches are kept.
      processor.forceSetAddOnlyCompleteMatches();
    }

    return searchInIndexes;
  }

  /**
   * Results for an unresolved definition: the definition itself, or nothing for unqualified ES5 references.
   */
  protected ResolveResult[] getResultsForDefinition() {
    if (myQualifier == null && JSResolveUtil.isEcmaScript5(myRef)) {
      return ResolveResult.EMPTY_ARRAY;
    }
    return new ResolveResult[] {new JSResolveResult(myParent)};
  }

  protected ResolveResult[] dummyResult(final JSReferenceExpression ref) {
    // Resolving the reference to itself marks it resolved, so it isn't reported as unresolved.
    return new ResolveResult[] {new JSResolveResult(ref)};
  }

  @Nullable 
  private Map<String,ResolveResult[]> getCachedTopLevelResultsMap() {
    // A limiting scope makes results specific to one search, so they must not enter or be read
    // from the shared per-file cache.
    if (myLimitingScopeFile != null) {
      return null;
    }

    Key<ParameterizedCachedValue<Map<String, ResolveResult[]>, PsiFile>> key = myIgnorePerformanceLimits ?
                                                                               TOP_LEVEL_RESULTS_WITH_IGNORE_PERF_LIMITS_KEY :
                                                                               TOP_LEVEL_RESULTS_KEY;
    // One map per containing file, wrapped in a synchronized map because many references in the
    // file share it, and rebuilt empty after any PSI modification.
    return CachedValuesManager.getManager(myContainingFile.getProject()).getParameterizedCachedValue(myContainingFile, key, file -> {
      THashMap<String, ResolveResult[]> map = new THashMap<>();
      return new CachedValueProvider.Result<>(Collections.synchronizedMap(map), PsiModificationTracker.MODIFICATION_COUNT);
    }, false, myContainingFile);
  }

  /**
   * The only way to ensure that all elements in limitingScopeFile will be checked, is to set myIgnorePerformanceLimits.
   */
  public void setLimitingScopeFile(@Nullable PsiFile limitingScopeFile) {
    // Takes effect on the next resolve. While the file is set, global lookups bypass the per-file
    // cache.
    if (!myIgnorePerformanceLimits) {
      throw new IllegalStateException("To ensure that all elements in limitingScopeFile will be checked, myIgnorePerformanceLimits must be set.");
    }
    myLimitingScopeFile = limitingScopeFile;
  }

}
