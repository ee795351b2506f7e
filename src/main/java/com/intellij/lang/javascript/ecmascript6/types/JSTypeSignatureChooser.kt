/*
 * Picks which overload signatures of a call best fit its arguments, explicit type arguments and
 * qualifier. Candidates arrive as types, function items or resolve results and become
 * FunctionTypeWithKind values. Several filtering passes then run: argument and type-argument
 * counts first, then assignability with contextual function arguments' inferred return types
 * relaxed, then a full check. Each pass keeps only the candidates tied at the best priority seen
 * so far. Call data is read through getters from the wrapped JSCallItem, or from a JSDummyCallItem
 * when built from raw values. Public entry points narrow this to one signature, a return type or
 * the matching resolve results.
 */
package com.intellij.lang.javascript.ecmascript6.types

import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser
import com.intellij.lang.javascript.ecmascript6.types.OverloadStrictness.FULL
import com.intellij.lang.javascript.ecmascript6.types.OverloadStrictness.NO_INFERRED_RETURN_TYPE_CHECK
import com.intellij.lang.javascript.ecmascript6.types.OverloadStrictness.UNIQUE
import com.intellij.lang.javascript.psi.JSCallItem
import com.intellij.lang.javascript.psi.JSCallLikeExpression
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSFunctionExpression
import com.intellij.lang.javascript.psi.JSFunctionItem
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeUtils
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImplicitOverloadedAliasElement
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator
import com.intellij.lang.javascript.psi.resolve.JSResolveResult
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink
import com.intellij.lang.javascript.psi.types.JSAnyType
import com.intellij.lang.javascript.psi.types.JSCodeBasedType
import com.intellij.lang.javascript.psi.types.JSGenericTypeEvaluationFunction
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService
import com.intellij.lang.javascript.psi.types.JSUnionType
import com.intellij.lang.javascript.psi.types.TypeScriptJSFunctionTypeImpl
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator
import com.intellij.psi.PsiElement
import com.intellij.psi.ResolveResult
import com.intellij.util.ProcessingContext
import com.intellij.util.containers.ContainerUtil

import java.util.Collections

class JSTypeSignatureChooser(private val callItem: JSCallItem) {
  /**
   * Only call-like expressions have a method expression. It is used solely to build the processing
   * context for the assignability passes, so other call items get a context built from null.
   */
  private val methodExpression: JSExpression?
    get() = when (callItem) {
      is JSCallLikeExpression -> callItem.methodExpression
      else -> null
    }
  private val context: PsiElement?
    get() = callItem.psiContext

  /**
   * Contextual argument types are requested. Being a getter, each access asks the call item again
   * rather than caching.
   */
  private val argumentProviders: List<JSType?>
    get() = callItem.getArgumentTypes(true)

  private val qualifierType: JSType?
    get() = callItem.qualifierType

  private val callTypeArguments: Array<JSTypeDeclaration>
    get() = callItem.typeArguments

  /**
   * With assignableOnly the FULL check runs and a best candidate that is not assignable is
   * rejected. Otherwise UNIQUE lets a lone candidate through unchecked. The answer is the source
   * function item of the first chosen signature.
   */
  fun chooseOverloadFunction(functions: Collection<JSFunctionItem>, assignableOnly: Boolean): JSFunctionItem? {
    return chooseOverload(mapFunctionToTypes(functions), if (assignableOnly) FULL else UNIQUE).firstOrNull()?.let {
      if (assignableOnly && !it.overloadType.isAssignable) null
      else asFunctionItem(it)
    }
  }

  /**
   * Pairs a function type with the allowed count range of explicit type arguments and the priority
   * it reached in the latest pass. For a TypeScript function type with generics <A, B = X>, max is
   * 2 and min is 1.
   */
  class FunctionTypeWithKind(val jsFunction: JSFunctionType,
                             val maxTypeParameters: Int,
                             val minTypeParameters: Int,
                             val overloadType: OverloadPriority,
                             private val genericEvaluationFunction: JSGenericTypeEvaluationFunction?) {
    /**
     * Each pass stores copies, so a candidate list from an earlier pass keeps its own priorities
     * while the next pass records new ones.
     */
    fun copyWithPriority(newOverloadType: OverloadPriority): FunctionTypeWithKind {
      return FunctionTypeWithKind(jsFunction, maxTypeParameters, minTypeParameters, newOverloadType, genericEvaluationFunction)
    }
  }

  // Call item that only carries the given context, arguments, qualifier and type arguments
  private class JSDummyCallItem(private val psiContext: PsiElement?,
                        private val argumentProviders: List<JSType?>,
                        private val qualifierType: JSType?,
                        private val callTypeArguments: Array<JSTypeDeclaration>) : JSCallItem {
    override fun getPsiContext(): PsiElement? {
      return psiContext
    }

    /**
     * The contextual flag is ignored; the same stored list is always returned.
     */
    override fun getArgumentTypes(contextual: Boolean): List<JSType?> {
      return argumentProviders
    }

    override fun getQualifierType(): JSType? {
      return qualifierType
    }

    override fun getTypeArguments(): Array<JSTypeDeclaration> {
      return callTypeArguments
    }
  }

  /**
   * Wraps raw call data in a JSDummyCallItem so every getter above reads it the same way as from a
   * real call.
   */
  constructor(context: PsiElement, argumentProviders: List<JSType?>,
              qualifierType: JSType?,
              callTypeArguments: Array<JSTypeDeclaration>) : this(JSDummyCallItem(context,
                                                                                  argumentProviders,
                                                                                  qualifierType,
                                                                                  callTypeArguments))

  fun argumentsCount(): Int {
    return argumentProviders.size
  }

  /**
   * Uses UNIQUE strictness; with applyGenerics each chosen signature has the call's generic
   * arguments substituted, otherwise the raw function type is returned.
   */
  fun resolveOverloadsWithApplying(types: Collection<JSType>, applyGenerics: Boolean): List<JSType> {
    return chooseOverload(types, UNIQUE).map { mapToFunctionType(applyGenerics, it) }.toList()
  }

  /**
   * Only the first chosen signature counts. When it has a source function item, the new-or-return
   * type is taken first and its generics are evaluated against the call. Otherwise generics are
   * applied to the whole function type before its new-or-return type is taken.
   */
  fun resolveOverloadsReturnTypeWithApplying(types: Collection<JSType>): JSType? {
    val functionTypeWithKind = chooseOverload(types, UNIQUE).firstOrNull() ?: return null
    val jsFunctionType = functionTypeWithKind.jsFunction
    val functionItem = asFunctionItem(functionTypeWithKind)
    if (functionItem != null) {
      val newOrReturnType = JSTypeUtils.getNewOrReturnType(jsFunctionType, callItem.isNewExpression)
      return JSGenericTypesEvaluator.getEvaluator(context).evaluateGenerics(
        newOrReturnType, callItem, functionItem, JSGenericTypesEvaluator.DEFAULT_CONTEXT)
    }
    return JSTypeUtils.getNewOrReturnType(mapToFunctionType(true, functionTypeWithKind), callItem.isNewExpression)
  }

  /**
   * Returns possibly unresolved functions, without generic arguments applying
   */
  fun chooseOverload(types: Collection<JSType>, strictness: OverloadStrictness): List<FunctionTypeWithKind> {
    // Results all share the best priority reached, because each pass keeps only ties at the best
    // level.
    val results = resolveOverloadsWithParametersCheck(types, strictness)

    return if (results.isEmpty()) results
    else when {
      // In this mode, ties that passed only without the return-type check are returned as a group
      // rather than narrowed to one.
      strictness == NO_INFERRED_RETURN_TYPE_CHECK && results[0].overloadType == OverloadPriority.ASSIGNABLE_WITHOUT_RETURN_TYPE_CHECK -> results
      // Any assignable best result collapses the list to a single signature via the string-literal
      // preference below; non-assignable ties are returned whole.
      !results.isEmpty() && results[0].overloadType.isAssignable -> listOf(chooseOverload(results))
      else -> results
    }
  }

  /**
   * Returns a list of FunctionType signatures checked against their arguments
   * which might have the priority attached during check
   * Note: non strict mode might return just one FunctionType without checking for assignability
   */
  private fun resolveOverloadsWithParametersCheck(types: Collection<JSType>,
                                                  strictness: OverloadStrictness): List<FunctionTypeWithKind> {
    // Types the mapping closure turns into null are dropped here, so the candidate count may be
    // smaller than types.size.
    val candidates = toFunctionTypeWithKind(types)

    // Outside FULL mode a lone candidate is returned with UNKNOWN priority and never checked
    // against the arguments.
    if (!strictness.isFull && candidates.size == 1) return candidates

    val checkedSimple = ArrayList<FunctionTypeWithKind>()
    var bestMatch = OverloadPriority.UNKNOWN

    val argumentsLength = argumentProviders.size
    val typeArgumentsLength = callTypeArguments.size

    // Count pre-filter: only candidates tied at the best count-check result stay in checkedSimple.
    for (currentFunction in candidates) {
      val preCheck = preConditionCheck(currentFunction, argumentsLength, typeArgumentsLength)
      bestMatch = checkBestMatch(currentFunction, preCheck, checkedSimple, bestMatch)
    }

    // Outside FULL mode the assignability passes are skipped when at most one candidate survives,
    // or when none passed the count check. FULL mode goes on even then and checks count-failed
    // candidates for assignability.
    if (!strictness.isFull && (checkedSimple.size <= 1 ||
                               bestMatch != OverloadPriority.ASSIGNABLE_WITHOUT_PARAMETER_CHECK)) return checkedSimple

    val processingContext = JSTypeComparingContextService.getProcessingContextWithCallEnvironment(methodExpression)

    // return types check

    val checkedWithoutReturnType = ArrayList<FunctionTypeWithKind>()
    // The relaxed pass runs only when some argument is a function expression with contextual
    // overloads and parameters. Its inferred return type could otherwise reject a valid overload.
    if (checkedSimple.size > 0 && hasContextualFunctionArguments(argumentProviders)) {
      bestMatch = checkOverloads(checkedSimple, checkedWithoutReturnType, processingContext, bestMatch, true)

      // The full pass is skipped when the relaxed pass found nothing at the without-return-type
      // level, when a non-FULL call already has a single match, or when the caller asked not to
      // check inferred return types.
      if (bestMatch != OverloadPriority.ASSIGNABLE_WITHOUT_RETURN_TYPE_CHECK ||
          checkedWithoutReturnType.size == 1 && !strictness.isFull ||
          strictness == NO_INFERRED_RETURN_TYPE_CHECK) {
        return checkedWithoutReturnType // optimization
      }
    }
    else {
      // With no contextual function arguments, the count-filtered list goes straight to the full
      // pass.
      checkedWithoutReturnType.addAll(checkedSimple)
    }

    val result = ArrayList<FunctionTypeWithKind>()
    // The full pass starts from the best priority so far. A candidate doing worse than that start
    // is dropped, so result can end up empty.
    checkOverloads(checkedWithoutReturnType, result, processingContext, bestMatch, false)

    return result
  }

  /**
   * Runs checkOverload on every candidate, collects the ties at the best level into result and
   * returns that level.
   */
  private fun checkOverloads(candidates: List<FunctionTypeWithKind>,
                             result: MutableList<FunctionTypeWithKind>,
                             processingContext: ProcessingContext,
                             startBestMatch: OverloadPriority,
                             skipReturnType: Boolean): OverloadPriority {
    var bestMatch = startBestMatch
    for (functionTypeWithKind in candidates) {
      val overloadPriority = checkOverload(
        functionTypeWithKind,
        argumentProviders,
        callTypeArguments,
        processingContext,
        skipReturnType)
      bestMatch = checkBestMatch(functionTypeWithKind, overloadPriority, result, bestMatch)
    }
    return bestMatch
  }

  private fun hasContextualFunctionArguments(argumentProviders: List<JSType?>): Boolean {
    return argumentProviders.any {
      if (it is JSPsiBasedTypeOfType && it.element is JSFunctionExpression) {
        isFunctionWithInferredType(it, it.evaluate())
      }
      else false
    }
  }

  /**
   * A call with no explicit type arguments always passes the type-argument test. For parameters
   * (a, b?), min is 1 and max is 2, so three arguments give INCORRECT_PARAMETERS_LENGTH. For <T, U
   * = string>, one or two type arguments pass, while three give INCORRECT_GENERICS_LENGTH.
   */
  private fun preConditionCheck(jsFunction: FunctionTypeWithKind,
                                argumentsLength: Int,
                                callTypeArgumentsLength: Int): OverloadPriority {
    val parameters = jsFunction.jsFunction.parameters
    val min = TypeScriptSignatureChooser.getMinArgumentCount(parameters)
    val max = TypeScriptSignatureChooser.getMaxArgumentCount(parameters)
    if (min <= argumentsLength && max >= argumentsLength) {
      if (callTypeArgumentsLength <= jsFunction.maxTypeParameters &&
          (callTypeArgumentsLength <= 0 || callTypeArgumentsLength >= jsFunction.minTypeParameters)) {
        return OverloadPriority.ASSIGNABLE_WITHOUT_PARAMETER_CHECK
      }
      else return OverloadPriority.INCORRECT_GENERICS_LENGTH
    }
    else return OverloadPriority.INCORRECT_PARAMETERS_LENGTH
  }

  /**
   * Prefers the first overload that has any string-literal-typed parameter; otherwise the first in
   * list order wins.
   */
  private fun chooseOverload(overloads: List<FunctionTypeWithKind>): FunctionTypeWithKind {
    for (overload in overloads) {
      for (parameter in overload.jsFunction.parameters) {
        if (parameter.simpleType is JSStringLiteralTypeImpl) return overload
      }
    }
    return overloads[0]
  }

  private fun mapToFunctionType(applyGenerics: Boolean, functionWithKind: FunctionTypeWithKind): JSType {
    if (applyGenerics) return TypeScriptGenericTypesEvaluator.applyTypeScriptGenericArguments(functionWithKind.jsFunction, callItem, asFunctionItem(functionWithKind))
    else return functionWithKind.jsFunction
  }

  fun chooseOverload(results: Array<ResolveResult>): Array<ResolveResult> {
    return chooseOverload(results, FULL)
  }

  /**
   * Candidate types come from the results via the closure, and each chosen signature is mapped
   * back to its ResolveResult.
   */
  fun chooseOverload(results: Array<ResolveResult>, strictness: OverloadStrictness): Array<ResolveResult> {
    return chooseOverload(
      ContainerUtil.map2List(
        results,
        JSTypeSignatureChooserChooseOverloadListClosure), strictness)
      .map { it.resolveResult }
      .toTypedArray()

  }

  fun chooseOverload(results: List<ResolveResultSink.JSResolveResultForSymbolProcessor>,
                     alwaysCheckArguments: Boolean): List<ResolveResultSink.JSResolveResultForSymbolProcessor> {
    return chooseOverload(results, if (alwaysCheckArguments) FULL else UNIQUE)
  }
  /**
   * Zero or one result needs no choice and is returned as is.
   */
  fun chooseOverload(results: List<ResolveResultSink.JSResolveResultForSymbolProcessor>,
                     strictness: OverloadStrictness): List<ResolveResultSink.JSResolveResultForSymbolProcessor> {
    if (results.size <= 1) {
      return results
    }
    val functions = mapToFunctionTypes(results)

    // A single function candidate wins alone; non-function results in the input are dropped.
    if (functions.size == 1) {
      return functions.values.toList()
    }

    if (functions.size > 1) {
      // Chosen signatures are mapped back to their resolve results through the type-to-result map.
      val overloads = chooseOverload(functions.keys, strictness)
      if (overloads.isNotEmpty()) {
        return ContainerUtil.map2List(overloads, JSTypeSignatureChooserChooseOverloadClosure2(functions))
      }
    }

    // Reached when no function candidates exist or none was chosen. The comparator puts functions
    // first, so with any function candidate the first result is a function.
    Collections.sort(results, TypeScriptSignatureChooser.FUNCTIONS_FIRST_RESOLVE_RESULT)

    return if (functions.isNotEmpty()) listOf(results.first())
    else chooseNonFunctionalOverload(results)
  }

  /**
   * A set made only of TypeScript variables is kept whole; any other mix yields just its first
   * result.
   */
  private fun chooseNonFunctionalOverload(results: List<ResolveResultSink.JSResolveResultForSymbolProcessor>): List<ResolveResultSink.JSResolveResultForSymbolProcessor> {
    val elements = results.map { it.resolveResult.element }
    return if (elements.all { it is TypeScriptVariable }) results
    else listOf(results.first())
  }

  /**
   * Aliases are unwrapped to their backing element, and non-function elements are skipped. Keys
   * keep insertion order, and two results with an equal function type leave only the later one in
   * the map.
   */
  private fun mapToFunctionTypes(results: List<ResolveResultSink.JSResolveResultForSymbolProcessor>): MutableMap<JSType, ResolveResultSink.JSResolveResultForSymbolProcessor> {
    val functions = LinkedHashMap<JSType, ResolveResultSink.JSResolveResultForSymbolProcessor>()
    for (resultForSymbolProcessor in results) {
      val result = resultForSymbolProcessor.resolveResult
      var element = result.element
      if (element is TypeScriptImplicitOverloadedAliasElement) {
        element = element.backingElement
      }
      if (element is JSFunction) {
        val type = TypeScriptTypeParser.buildFunctionType(
          element as JSFunctionItem
        )
        var functionType: JSType = type
        if (result is JSResolveResult) {
          val substitutor = result.typeSubstitutor
          // The resolve result's type substitutor is applied, so each key reflects the generic
          // arguments bound during resolution.
          functionType = JSTypeUtils.applyGenericArguments(functionType, substitutor)!!
        }
        functions[functionType] = resultForSymbolProcessor
      }
    }
    return functions
  }


  /**
   * A smaller ordinal counts as better. If the kept list is at priority 3 and a candidate scores
   * 1, the list is cleared and restarted with it. A candidate scoring 3 is appended, and one
   * scoring 5 is ignored.
   */
  private fun checkBestMatch(jsFunction: FunctionTypeWithKind,
                             currentPriority: OverloadPriority,
                             preFiltered: MutableList<FunctionTypeWithKind>, oldBestMatch: OverloadPriority): OverloadPriority {
    if (oldBestMatch.ordinal > currentPriority.ordinal) {
      preFiltered.clear()
      preFiltered.add(jsFunction.copyWithPriority(currentPriority))
      return currentPriority
    }
    else if (currentPriority.ordinal == oldBestMatch.ordinal) {
      preFiltered.add(jsFunction.copyWithPriority(currentPriority))
    }
    return oldBestMatch
  }


  /**
   * Checks run in order: arguments against parameters, the qualifier against the declared this
   * type, then generic compatibility for TypeScript functions. The first failure returns a
   * not-assignable priority split by argument count.
   */
  private fun checkOverload(type: FunctionTypeWithKind,
                            argumentProviders: List<JSType?>,
                            callTypeArguments: Array<JSTypeDeclaration>,
                            processingContext: ProcessingContext,
                            skipReturnType: Boolean): OverloadPriority {
    val functionContext = type.jsFunction.sourceFunctionItem
    val typeScript = type.jsFunction.isTypeScript
    val argumentsLength = argumentProviders.size
    val jsFunctionType = type.jsFunction
    val parameters = jsFunctionType.parameters
    // Each argument is evaluated in the candidate's own context, and in the relaxed pass inferred
    // return types become any.
    val actualArguments = argumentProviders.map { mapContextualType(it, functionContext, skipReturnType) }
    val decorators = JSTypeUtils.getParameterTypeDecorators(actualArguments)
    if (!JSTypeUtils.areArgumentsAssignable(parameters, decorators,
                                processingContext, false, false, typeScript)) {
      return notAssignableWithParameterLength(argumentsLength, parameters)
    }

    val thisType = jsFunctionType.thisType
    val qualifierType = this.qualifierType
    // The this type is checked only when both it and a qualifier exist.
    if (thisType != null && qualifierType != null) {
      if (!thisType.isDirectlyAssignableType(qualifierType, processingContext)) {
        return notAssignableWithParameterLength(argumentsLength, parameters)
      }
    }

    val actualSource = asFunctionItem(type)
    if (actualSource is TypeScriptFunction) {
      val types = ContainerUtil.map(parameters, JSTypeSignatureChooserCheckOverloadTypesClosure)
      if (TypeScriptGenericTypesEvaluator.getInstance().hasGenericsCompatibilityErrors(
          types,
          actualArguments,
          actualSource)) {
        return notAssignableWithParameterLength(argumentsLength, parameters)
      }
    }

    if (skipReturnType) return OverloadPriority.ASSIGNABLE_WITHOUT_RETURN_TYPE_CHECK
    // Explicit type arguments whose count differs from the declared generics lower the match to
    // ASSIGNABLE. For example, f<number>() against <T, U = string> passes the count check but is
    // not exact.
    return if (callTypeArguments.isNotEmpty() && type.maxTypeParameters != callTypeArguments.size) OverloadPriority.ASSIGNABLE
    else OverloadPriority.ASSIGNABLE_EXACT
  }

  /**
   * True only for contextually overloaded arguments evaluating to a function type with at least
   * one parameter.
   */
  private fun isFunctionWithInferredType(arg: JSPsiBasedTypeOfType, evaluate: JSType): Boolean {
    if (arg.isWithContextualOverloads && evaluate is JSFunctionType) {
      val parameters = evaluate.parameters
      if (parameters.isNotEmpty()) {
        return true
      }
    }
    return false
  }

  /**
   * A null or non-PSI-based argument type skips evaluation and goes straight to contextual mapping
   * for the overload's function context.
   */
  private fun mapContextualType(jsType: JSType?, functionContext: PsiElement?, skipReturnType: Boolean): JSType {
    var toProcess = jsType
    if (jsType is JSPsiBasedTypeOfType) {
      var evaluate = jsType.evaluate()
      if (skipReturnType && evaluate is JSFunctionType && isFunctionWithInferredType(jsType, evaluate)) {
        val returnType = evaluate.returnType
        if (isInferredReturnType(returnType)) {
          // The inferred return type is replaced by any so the function body's result cannot by
          // itself rule out an overload during the relaxed pass.
          evaluate = evaluate.copyWithReturnType(JSAnyType.get(evaluate.source))
        }
      }
      toProcess = evaluate
    }
    return TypeScriptGenericTypesEvaluator.getExplicitTypeOrAnyIfTypeScript(context,
                                                                            TypeScriptSignatureChooser.mapContextualTypeForOverload(
                                                                              toProcess,
                                                                              functionContext,
                                                                              callItem))
  }

  /**
   * A return type counts as inferred when it is code-based, or a union containing such a type at
   * any depth.
   */
  private fun isInferredReturnType(returnType: JSType?): Boolean {
    if (returnType is JSCodeBasedType) return true
    if (returnType is JSUnionType) {
      if (returnType.types.any { isInferredReturnType(it) }) return true
    }
    return false
  }

  /**
   * Separates failures where the argument count equals the parameter count from the rest, so they
   * rank at different priorities.
   */
  private fun notAssignableWithParameterLength(argumentsLength: Int,
                                               parameters: List<JSParameterTypeDecorator>): OverloadPriority {
    return if (argumentsLength == parameters.size) OverloadPriority.NOT_ASSIGNABLE_SAME_PARAMETERS_LENGTH
    else OverloadPriority.NOT_ASSIGNABLE_PARAMETERS
  }

  /**
   * Every candidate starts at UNKNOWN priority and has no generic evaluation function.
   */
  private fun toFunctionTypeWithKind(types: Collection<JSType>): List<FunctionTypeWithKind> {
    return types.asSequence().mapNotNull(JSTypeSignatureChooserToFunctionTypeWithKindClosure).map {
      FunctionTypeWithKind(
        it,
        maxTypeParametersLength(it),
        minTypeParametersLength(it),
        OverloadPriority.UNKNOWN,
        null)
    }.toList()
  }

  private fun maxTypeParametersLength(it: JSFunctionType) =
    if (it is TypeScriptJSFunctionTypeImpl) it.genericDeclarations.size else 0

  /**
   * Returns the index of the first generic with a default, so <A, B = X, C> gives 1. With no
   * defaults it returns the full count, and non-TypeScript function types give 0.
   */
  private fun minTypeParametersLength(jsFunction: JSFunctionType): Int {
    return if (jsFunction is TypeScriptJSFunctionTypeImpl) {
      jsFunction.genericDeclarations.forEachIndexed { index, genericDeclaration ->
        if (genericDeclaration.defaultType != null) return index
      }
      jsFunction.genericDeclarations.size
    }
    else 0
  }

  private fun mapFunctionToTypes(functions: Collection<JSFunctionItem>): List<JSFunctionType> {
    return ContainerUtil.map(functions, JSTypeSignatureChooserMapFunctionToTypesClosure)
  }

  /**
   * Null-tolerant; yields null when the function type has no source function item.
   */
  private fun asFunctionItem(kind: FunctionTypeWithKind?): JSFunctionItem? {
    return kind?.jsFunction?.sourceFunctionItem
  }
}
