/*
 * Resolves a TypeScript reference expression to the declarations it names. `resolve` first handles
 * special parents (a self reference, a type predicate). For a call-like expression with complete
 * code it narrows all candidates to one overload. Otherwise `doResolveReference` feeds a
 * `TypeScriptResolveProcessor`, either through the qualifier's evaluated types or, for unqualified
 * and local references, through local declarations and then global ones; qualified lookups can
 * fall back to providers and indices. Module parents are appended to the results, and an undefined
 * or global-this result is replaced by the reference itself.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.types.OverloadStrictness;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.WalkUpResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.typescript.TypeScriptResolveHelper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered as a `ResolveCache.PolyVariantResolver`, so `resolve` may return several results, for
 * example all overloads of a function.
 */
public class TypeScriptReferenceExpressionResolver extends JSReferenceExpressionResolver implements ResolveCache.PolyVariantResolver<JSReferenceExpressionImpl> {

  public TypeScriptReferenceExpressionResolver(final JSReferenceExpressionImpl node, final boolean forceSlow) {
    super(node, forceSlow);
  }

  @Override
  public @NotNull ResolveResult @NotNull [] resolve(final @NotNull JSReferenceExpressionImpl expression, final boolean incompleteCode) {
    // `doResolveReference` asserts a non-null name, so this guard must run before it.
    if (myReferencedName == null) return ResolveResult.EMPTY_ARRAY;

    final PsiElement currentParent = JSResolveUtil.getTopReferenceParent(myParent);

    // A reference that names its own top parent resolves straight to that parent, with no scope
    // walk.
    if (JSResolveUtil.isSelfReference(currentParent, myRef)) {
      return new ResolveResult[]{new JSResolveResult(currentParent)};
    }
    // Inside a type predicate the name resolves to the parameter the predicate matches.
    if (currentParent instanceof TypeScriptTypePredicate) {
      return new ResolveResult[]{new JSResolveResult(((TypeScriptTypePredicate)currentParent).getParameterMatchName())};
    }

    // Overload narrowing runs only for complete code; with incomplete code every candidate is kept
    // through plain resolution.
    if (!incompleteCode) {
      final JSCallLikeExpression callLikeExpression = TypeScriptSignatureChooser.getCallLikeExpression(expression);

      if (callLikeExpression != null) {
        // Candidates are requested with `incompleteCode` set, the mode in which `resolve` skips
        // this overload branch.
        final ResolveResult[] results = expression.multiResolve(true);
        final PsiElement rawQualifier = myQualifier;
        // With a `super` qualifier that is not valid, the candidates are returned unnarrowed.
        if (rawQualifier instanceof JSSuperExpression && !TypeScriptUtil.isValidSuperQualifier(rawQualifier)) return results;
        return new JSTypeSignatureChooser(callLikeExpression).chooseOverload(results, OverloadStrictness.UNIQUE);
      }
    }

    // Reached for incomplete code, or when the reference is not the callee of a call-like
    // expression.
    final ResolveResult[] resolveResults = doResolveReference(incompleteCode);

    // The module itself is appended after any resolved declarations, so a module name always has
    // at least one result.
    if (currentParent instanceof TypeScriptModule) {
      return ArrayUtil.mergeArrays(resolveResults, new ResolveResult[]{new JSResolveResult(currentParent)});
    }
    if (isDummyResolve(resolveResults)) return new ResolveResult[] {new JSResolveResult(myRef)};

    return resolveResults;
  }

  /**
   * True when `undefinedResolve` accepts the results, or when they are null or empty and
   * `isGlobalThis` holds. A non-empty, non-undefined result is never dummy.
   */
  private boolean isDummyResolve(ResolveResult[] resolveResults) {
    if (undefinedResolve(resolveResults)) return true;
    if (resolveResults != null && resolveResults.length != 0) return false;
    return isGlobalThis();
  }

  /**
   * Two exclusive paths. Qualified references (and `this`/`super` qualifiers that are not valid)
   * use qualifier types, then providers, then indices. Otherwise local declarations are searched
   * and then globals, and providers and indices are never consulted.
   */
  private ResolveResult @NotNull [] doResolveReference(boolean incompleteCode) {
    assert myReferencedName != null;
    final TypeScriptResolveProcessor<ResolveResultSink> localProcessor =
      new TypeScriptResolveProcessor<>(new ResolveResultSink(myRef, myReferencedName, false, incompleteCode), myContainingFile, myRef);
    // Computed once: the qualified path uses it for the processor and passes it on to
    // `resolveFromIndices`.
    boolean typeContext = JSResolveUtil.isExprInTypeContext(myRef);
    boolean preferNoGlobalResultFromIndexes = false;
    if (!myUnqualifiedOrLocalResolve ||
        myQualifier instanceof JSThisExpression && !TypeScriptUtil.isValidThisQualifier(myQualifier) ||
        myQualifier instanceof JSSuperExpression && !TypeScriptUtil.isValidSuperQualifier(myQualifier)) {
      localProcessor.setTypeContext(typeContext);

      // Each type evaluated for the qualifier has its members fed into `localProcessor`, which
      // collects matches in its sink.
      JSTypeEvaluator.evaluateTypes(myQualifier, myContainingFile, localProcessor);
      final ResolveResultSink resultSink = localProcessor.getResultSink();
      JSResolveResult candidateResult = resultSink.getCandidateResult();

      // Stop after the qualifier pass when the processor's state is suitable, a complete match was
      // found, or a candidate carries a resolve problem.
      if (localProcessor.resolved.isSuitableForReferenceResolve() ||
          resultSink.getCompleteResult() != null ||
          (candidateResult != null && candidateResult.getResolveProblemKey() != null)
         ) {
        final ResolveResult[] results = localProcessor.getResultsAsResolveResults();
        // An empty result with state `ResolvedAllowsExtras` does not end the search. It continues
        // to providers and indices, with a flag asking them to prefer no global result.
        if (results.length > 0 || localProcessor.resolved != QualifiedItemProcessor.TypeResolveState.ResolvedAllowsExtras) return results;
        preferNoGlobalResultFromIndexes = true;
      }
    }
    else {
      localProcessor.setToProcessHierarchy(true);
      // In a strict type context the walk goes up by exported scopes instead of by plain local
      // scopes.
      if (localProcessor.isStrictTypeContext()) {
        processLocalDeclarationsByExportScopes(localProcessor, myRef);
      }
      else {
        processLocalDeclarations(localProcessor, myRef, false, null);
      }
      final ResolveResult[] results = localProcessor.getResultsAsResolveResults();
      // A complete local match ends the search. Otherwise global declarations are added to the
      // same processor, and local and global results come back together.
      if (localProcessor.getResultSink().getCompleteResult() != null) return results;
      TypeScriptResolveHelper.processGlobalThings(localProcessor, ResolveState.initial(), myRef);
      return localProcessor.getResultsAsResolveResults();
    }

    // Any non-null provider result, even an empty one, wins over the index lookup.
    final ResolveResult[] providersResults = resolveFromProviders();
    if (providersResults != null) return providersResults;
    
    return resolveFromIndices(localProcessor, preferNoGlobalResultFromIndexes, typeContext);
  }

  /**
   * Walks upward from `startElement`. Exported scopes (modules, files, embedded modules) process
   * their own declarations. Any other element processes local declarations bounded by the next
   * exported scope or context, then jumps there. The walk stops when `processDeclarations` returns
   * false or the sink holds a complete result.
   */
  private void processLocalDeclarationsByExportScopes(@NotNull TypeScriptResolveProcessor<ResolveResultSink> localProcessor,
                                                             @NotNull JSElement startElement) {
    // search for declarations up name spaces starting from current one
    PsiElement each = startElement;
    while(each != null) {
      if (!(each instanceof JSExpressionCodeFragment) && isExportedScope(each)) {
        if (!each.processDeclarations(localProcessor, ResolveState.initial(), each, myRef)) return;
      } else {
        PsiElement nextScope = getExportedScopeOrContext(each);
        // A code fragment is not used as a bound. Local processing then runs unbounded and the
        // walk ends after this step, because the next element becomes null.
        if (nextScope instanceof JSExpressionCodeFragment) nextScope = null;
        processLocalDeclarations(localProcessor, each, true, nextScope);
        if (localProcessor.getResultSink().getCompleteResult() != null) return;
        each = nextScope;
      }
      each = getExportedScopeOrContext(each);
    }
  }

  /**
   * An explicit context from `JSResolveUtil.getContext` takes priority, and a file without one
   * ends the walk. Otherwise it climbs statement, execution-scope, class and file ancestors. It
   * returns the first one that is an exported scope or sits directly in one, or null.
   */
  private static @Nullable PsiElement getExportedScopeOrContext(@Nullable PsiElement stopAt) {
    if (stopAt == null) return null;

    final PsiElement context = JSResolveUtil.getContext(stopAt);
    if (context != null) return context;
    if (stopAt instanceof PsiFile) return null;
    PsiElement res = (PsiElement)getParentCandidate(stopAt);

    while (res != null && !isExportedScope(res)) {
      // Stopping one level below the exported scope lets the caller process that element's locals
      // before moving into the scope itself.
      if (isExportedScope(res.getContext())) {
        return res;
      }
      res = (PsiElement)getParentCandidate(res);
    }

    return res;     
  }

  private static @Nullable NavigatablePsiElement getParentCandidate(@Nullable final PsiElement stopAt) {
    return PsiTreeUtil.getParentOfType(stopAt, JSStatement.class, JSExecutionScope.class, JSClass.class, PsiFile.class);
  }

  private static boolean isExportedScope(@Nullable PsiElement context) {
    return context instanceof TypeScriptModule || context instanceof PsiFile || ES6PsiUtil.isEmbeddedModule(context);
  }

  private void processLocalDeclarations(@NotNull final TypeScriptResolveProcessor<ResolveResultSink> localProcessor,
                                        @NotNull final PsiElement context, boolean typeContext, @Nullable PsiElement stopAt) {
    // Delegates with the resolver's qualifier. `stopAt` bounds how far up local declarations are
    // collected, and null means no bound.
    JSReferenceExpressionImpl.doProcessLocalDeclarations(context, myQualifier, localProcessor, false, false, typeContext, stopAt);
  }

  @Override
  protected @Nullable String adjustReferencedName(@NotNull JSReferenceExpression ref) {
    return adjustPrimitiveTypes(ref);
  }

  /**
   * Only unqualified names in a strict type context change. For example, `boolean` becomes
   * "Boolean", `number` becomes "Number" and `bigint` becomes "BigInt", while `a.string` or
   * `string` in a value position stays as is. Returns null when the reference has no name.
   */
  public static @Nullable String adjustPrimitiveTypes(@NotNull JSReferenceExpression ref) {
    String referenceName = ref.getReferenceName();

    if (JSResolveUtil.isExprInStrictTypeContext(ref) && ref.getQualifier() == null) {
      if ("boolean".equals(referenceName)) {
        referenceName = "Boolean";
      }
      else if ("bigint".equals(referenceName)) {
        // Written out because `StringUtil.capitalize` would give "Bigint".
        referenceName = "BigInt";
      }
      else if ("string".equals(referenceName) || "number".equals(referenceName)) {
        referenceName = StringUtil.capitalize(referenceName);
      }
    }
    return referenceName;
  }

  @Override
  protected boolean prepareProcessor(final WalkUpResolveProcessor processor,
                                     final @NotNull SinkResolveProcessor<ResolveResultSink> localProcessor) {
    // Once dynamic classes were met, only complete matches are added, unless the qualifier is
    // `this`. In every other case partial results are allowed. Definitions are never skipped here.
    if (localProcessor.isEncounteredDynamicClasses() && !(myQualifier instanceof JSThisExpression)) {
      processor.setAddOnlyCompleteMatches();
    }
    else {
      processor.allowPartialResults();
    }
    processor.setSkipDefinitions(false);
    return true;
  }

  @Override
  protected ResolveResult[] getResultsForDefinition() {
    if (myQualifier == null) return ResolveResult.EMPTY_ARRAY;
    if (myQualifier instanceof JSReferenceExpression) {
      JSType qualifierType = JSResolveUtil.getExpressionJSType(myQualifier);
      if (qualifierType != null && !(qualifierType instanceof JSAnyType)) {
        final JSTypeSource source = qualifierType.getSource();
        if (source != null && source.isStrict()) {
          return ResolveResult.EMPTY_ARRAY;
        }
      }
    }
    return new ResolveResult[] {new JSResolveResult(myParent)};
  }
}
