/*
 * Narrows the type of a value tested by `switch (typeof x)` for the clause range a flow point
 * belongs to. `create` turns every case clause into a type first and keeps the previous operation
 * when any clause cannot be converted. `applyForPrevType` then derives typeof facts for the range
 * from `getFactsFromTypeofSwitch`. With a default clause it filters the incoming type by those
 * facts; otherwise it builds a union of the range's implied types, maps each constituent onto it,
 * and applies the facts again.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnknownType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeFacts;
import com.intellij.lang.javascript.psi.types.guard.JSTypeFacts.SimpleFact;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class JSNarrowTypeByTypeofSwitchOperation extends JSNarrowTypeBySwitchOperationBase {

  @NotNull
  public static JSTypeOperation create(@NotNull JSTypeOperation prev, @NotNull JSSwitchStatement statement, int clauseStart, int clauseEnd) {
    JSCaseClause[] clauses = statement.getCaseClauses();

    List<JSType> types = getLiteralTypes(clauses);

    if (types.size() != clauses.length) return prev;
    return new JSNarrowTypeByTypeofSwitchOperation(prev, statement, types, clauseStart, clauseEnd);
  }

  /**
   * For each case-clause in the statement creates Literal type with text of string expression.
   */
  @NotNull
  private static List<JSType> getLiteralTypes(@NotNull JSCaseClause[] clauses) {
    // A default clause maps to a never type so it still occupies its index; `mapNotNull` drops
    // anything else that is not a non-empty string literal, which is what shortens the list that
    // `create` checks.
    List<JSType> list = ContainerUtil.mapNotNull(clauses, el -> {
      if (el.isDefault()) {
        return new TypeScriptNeverJSTypeImpl(el);
      }
      JSExpression expression = el.getCaseExpression();
      if (expression instanceof JSLiteralExpression && ((JSLiteralExpression)expression).isStringLiteral()) {
        String value = ((JSLiteralExpression)expression).getStringValue();
        if (!StringUtil.isEmpty(value)) {
          return JSNamedTypeFactory.createType(value, JSTypeSourceFactory.createTypeSource(el, true), JSTypeContext.INSTANCE);
        }
      }
      return null;
    });
    return list;
  }

  private JSNarrowTypeByTypeofSwitchOperation(@NotNull JSTypeOperation prev,
                                              @NotNull JSSwitchStatement statement,
                                              @NotNull List<JSType> clauseTypes,
                                              int clauseStart,
                                              int clauseEnd) {
    super(prev, statement, clauseTypes, clauseStart, clauseEnd);
  }

  /**
   * Gets the implied type from a typeof switch case clause.
   */
  @NotNull
  private static JSType getImpliedTypeFromTypeofCase(@NotNull JSType originalType,
                                                     @NotNull JSType caseType,
                                                     @NotNull JSApplyTypeOperationContext context) {
    // Two cases widen the case type: "function" leaves an `any` value as is, and "object" on an
    // unknown value becomes object | null, because typeof reports "object" for null as well.
    if (caseType instanceof JSPrimitiveFunctionType && JSTypeUtils.isAnyType(originalType)) {
      // special case to narrow down "any" based on typeof === "function"
      return originalType;
    }

    if (caseType instanceof JSObjectType && originalType instanceof JSUnknownType) {
      JSTypeSource source = context.getDefaultTypeSource();
      return JSTypeGuardUtil.getUnionType(ContainerUtil.immutableList(caseType, new JSNullType(source)), source);
    }

    return caseType;
  }

  @Override
  @NotNull
  protected JSType applyForPrevType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
    // mapping all super class clause-types
    List<JSType> types = ContainerUtil.mapNotNull(myAllClauseTypes, context::expandOperationType);
    // Expansion must succeed for every clause; a dropped one would shift the indexes that
    // `myClauseStart` and `myClauseEnd` address.
    if (types.size() != myAllClauseTypes.size()) return type;

    EnumSet<SimpleFact> switchFacts = getFactsFromTypeofSwitch(types);
    JSExpression reference = context.getContextReference();
    // Under default there is no positive case to build from, so only constituents whose own facts
    // include every derived fact survive.
    if (myHasDefaultClause) {
      return TypeScriptTypeRelations.filterType(type,
                                        t -> {
                                          Set<SimpleFact> simpleFacts = JSTypeFacts.TYPE_FACTS.getFacts(t, reference, context.strictNullChecks());
                                          return simpleFacts.containsAll(switchFacts);
                                        }, reference);
    }

    // The clause range is inclusive, hence `myClauseEnd + 1`; `myClauseEnd` must be below the list
    // size.
    List<JSType> ownCases = types.subList(myClauseStart, myClauseEnd + 1);
    List<JSType> resultTypes = ContainerUtil.map(ownCases, (JSType it) -> getImpliedTypeFromTypeofCase(type, it, context));

    JSType impliedType = JSTypeFacts.TYPE_FACTS
      .getTypeWithFacts(JSTypeGuardUtil.getUnionType(resultTypes, context.getDefaultTypeSource()), switchFacts, reference, context.strictNullChecks());

    JSType mappedType = TypeScriptTypeRelations.mapType(type, t -> narrowTypeForTypeofSwitch(impliedType, t, context));
    // The facts are applied a second time after mapping, because mapping can leave constituents
    // the facts exclude.
    return JSTypeFacts.TYPE_FACTS.getTypeWithFacts(mappedType, switchFacts, reference, context.strictNullChecks());
  }

  /**
   * Picks the candidate when it fits into the constituent. A constituent that is instantiable
   * becomes `constituent & candidate` when it has no base constraint or the candidate fits that
   * constraint. Any other constituent is returned unchanged.
   */
  private static JSType narrowTypeForTypeofSwitch(@NotNull JSType candidate,
                                                  @NotNull JSType type,
                                                  @NotNull JSApplyTypeOperationContext context) {
    ProcessingContext subtyping = context.getSubtypingProcessingContext();
    if (TypeScriptTypeRelations.isTypeSubtypeOf(candidate, type, subtyping)) {
      return candidate;
    }
    if (TypeScriptTypeRelations.isInstantiable(type)) {
      JSType constraint = JSTypeGuardUtil.getBaseConstraintOfType(type, context.getContextReference());
      if (constraint == null || TypeScriptTypeRelations.isTypeSubtypeOf(candidate, constraint, subtyping)) {
        return JSIntersectionTypeImpl
          .getIntersectionType(ContainerUtil.immutableList(type, candidate), context.getDefaultTypeSource());
      }
    }
    return type;
  }

  @NotNull
  private EnumSet<SimpleFact> getFactsFromTypeofSwitch(@NotNull List<JSType> types) {
    EnumSet<SimpleFact> result = EnumSet.noneOf(SimpleFact.class);
    // Example with cases "string", default, "number" and a range of just the default clause (start
    // 1, end 1): the first loop adds the negated fact for number. The second loop has no negated
    // string fact to remove. The third loop adds the negated fact for string, giving not-number
    // and not-string.
    if (myHasDefaultClause) {
      for (int i = myClauseEnd + 1; i < types.size(); i++) {
        JSType type = types.get(i);
        // Never types mark the default clause and contribute no fact.
        if (!(type instanceof TypeScriptNeverJSTypeImpl)) result.add(getFactsForTypeofVariant(getTypeofVariantTypeText(type), false));
      }
      // Clears negated facts for clauses up to the range end; the next loop then restores those of
      // clauses before the range, so only clauses inside the range stay removed.
      for (int i = 0; i < myClauseEnd + 1; i++) {
        String simpleType = getTypeofVariantTypeText(types.get(i));
        if (hasTypeOfFact(simpleType)) {
          result.remove(getFactsForTypeofVariant(simpleType, false));
        }
      }
      for (int i = 0; i < myClauseStart; i++) {
        JSType type = types.get(i);
        if (!(type instanceof TypeScriptNeverJSTypeImpl)) result.add(getFactsForTypeofVariant(getTypeofVariantTypeText(type), false));
      }
    }
    else {
      // Without default, each clause in the range contributes its positive fact. For cases
      // "string", "string" with a range starting at 1, the fact is added and then removed by the
      // loop below, leaving an empty set.
      for (int i = myClauseStart; i < myClauseEnd + 1; i++) {
        result.add(getFactsForTypeofVariant(getTypeofVariantTypeText(types.get(i)), true));
      }
      for (int i = 0; i < myClauseStart; i++) {
        JSType type = types.get(i);
        String simpleType = getTypeofVariantTypeText(type);
        // The guard skips texts that have no typeof fact of their own.
        if (hasTypeOfFact(simpleType)) {
          result.remove(getFactsForTypeofVariant(simpleType, true));
        }
      }
    }
    return result;
  }

  @NotNull
  private static String getTypeofVariantTypeText(@NotNull JSType type) {
    // A union of true and false is reported as "boolean", matching the typeof result, instead of
    // its own type text.
    if (TypeScriptTypeRelations.isBooleanUnionType(type)) return "boolean";
    return StringUtil.toLowerCase(type.getTypeText());
  }

  @NotNull
  private static SimpleFact getFactsForTypeofVariant(@NotNull String literalTypeText, boolean assumeTrue) {
    // `assumeTrue` selects the fact that holds when typeof equals the text (true) or when it
    // differs (false).
    return JSTypeFacts.getFactsForPrimitiveType(literalTypeText, assumeTrue);
  }

  private static boolean hasTypeOfFact(@NotNull String simpleType) {
    return SimpleFact.hasTypeOfFact(simpleType);
  }
}
