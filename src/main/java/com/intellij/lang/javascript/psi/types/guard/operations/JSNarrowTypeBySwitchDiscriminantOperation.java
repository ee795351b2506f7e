/*
 * Narrows a switch discriminant's type inside a run of case clauses. One type per clause is
 * computed in the constructor, in source order: default becomes never and a case without an
 * expression becomes any. At apply time every clause type is expanded, the types in the
 * [clauseStart, clauseEnd] range are joined into a union, and the incoming type keeps only the
 * members comparable with that union. When the range holds a default clause, or is the synthetic
 * [-1, -1] range, unit types that no case in the whole switch matches are added back. An unknown
 * incoming type with no default becomes the union itself if it is primitive, and an object type
 * otherwise.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.JSUnknownType;
import com.intellij.lang.javascript.psi.types.TypeScriptObjectJSTypeImpl;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNarrowTypeBySwitchDiscriminantOperation extends JSNarrowTypeBySwitchOperationBase {
  /**
   * Creates a switch operation for switch cases from [clauseStart, clauseEnd] interval
   *
   * @param prev parent operation
   * @param statement switch statement corresponding to given operation.
   * @param clauseStart inclusive start of branch range
   * @param clauseEnd inclusive end of branch range
   */
  public JSNarrowTypeBySwitchDiscriminantOperation(@NotNull JSTypeOperation prev,
                                                   @NotNull JSSwitchStatement statement,
                                                   int clauseStart, int clauseEnd) {
    // Clause types are built before the base constructor runs, and their indexes match
    // statement.getCaseClauses(), so the base's range indexes address both lists.
    super(prev, statement, getClauseTypes(statement), clauseStart, clauseEnd);
  }

  @NotNull
  private static List<JSType> getClauseTypes(@NotNull JSSwitchStatement statement) {
    JSCaseClause[] clauses = statement.getCaseClauses();

    List<JSType> clauseTypes =
      ContainerUtil.map(
        clauses,
        el -> {
          // Using never for default makes the default contribute nothing to a union of case types.
          if (el.isDefault()) {
            /* By definition default should not intersect with any of the explicit cases.
             * We can represent it with NeverType */
            return new TypeScriptNeverJSTypeImpl(JSTypeSourceFactory.createTypeSource(statement, true));
          }

          JSExpression expression = el.getCaseExpression();

          // A case clause without an expression gives any, so it matches everything instead of
          // failing.
          return expression == null ? JSAnyType.get(statement, false) : JSTypeGuardUtil.getOperationType(expression);
        }
      );

    return clauseTypes;
  }

  @Override
  @NotNull
  protected JSType applyForPrevType(@NotNull JSApplyTypeOperationContext context,
                                    @NotNull JSType type) {
    // With no clauses there is nothing to compare against, so the type passes through.
    if (myAllClauseTypes.isEmpty()) return type;

    List<JSType> expandedAllSwitchTypes =
      ContainerUtil.mapNotNull(
        myAllClauseTypes,
        el -> context.expandOperationType(el)
      );

    // mapNotNull drops failed expansions, so a smaller list means at least one failed and the
    // indexes no longer line up with the clauses; narrowing is then skipped.
    if (expandedAllSwitchTypes.size() != myAllClauseTypes.size()) {
      return type;
    }

    List<JSType> clauseTypes =
      myIsSyntheticDefault ? Collections.emptyList() : expandedAllSwitchTypes.subList(myClauseStart, myClauseEnd + 1);

    // For example, `case "a": case "b":` gives the union "a" | "b".
    JSType discriminantType = JSTypeGuardUtil.getUnionType(clauseTypes, context.getDefaultTypeSource());

    if (type instanceof JSUnknownType && !myHasDefaultClause) {
      return narrowUnknownType(discriminantType);
    }

    JSType caseType = getEffectiveCaseType(context, type, discriminantType);

    // Without a default in range, the branch is reached only through a matching case.
    if (!myHasDefaultClause) {
      return caseType;
    }

    // The default keeps non-unit members and unit members that match no case in the whole switch,
    // not only in this range; for example, "a" | "b" | "c" with cases "a" and "b" keeps "c".
    JSType defaultType =
      TypeScriptTypeRelations.filterType(
        type,
        el -> !JSTypeGuardUtil.isUnitType(el) || !containsType(context, expandedAllSwitchTypes, el),
        context.getContextReference());

    // A never case type, such as a range holding only default, adds nothing, so the default type
    // is returned alone.
    return caseType instanceof TypeScriptNeverJSTypeImpl
           ? defaultType
           : JSTypeGuardUtil.getUnionType(ContainerUtil.immutableList(caseType, defaultType), context.getDefaultTypeSource());
  }

  @NotNull
  private static JSType narrowUnknownType(@NotNull JSType discriminantType) {
    // A primitive discriminant union is returned as it is; anything else becomes an object type in
    // a static context, carrying the discriminant's source.
    if (discriminantType instanceof JSPrimitiveType) {
      return discriminantType;
    }

    return new TypeScriptObjectJSTypeImpl(discriminantType.getSource(), JSTypeContext.STATIC);
  }

  private static boolean containsType(@NotNull JSApplyTypeOperationContext context,
                                      @NotNull List<JSType> types,
                                      @Nullable JSType type) {
    // Both sides go through getRegularTypeOfLiteralType, so the same literal compares equal
    // whichever form each side came in.
    JSType canonicalType = TypeScriptTypeRelations.getRegularTypeOfLiteralType(type);

    return types.stream().anyMatch(
      clauseType -> TypeScriptTypeRelations.getRegularTypeOfLiteralType(clauseType)
        .isEquivalentTo(canonicalType, context.getProcessingContext())
    );
  }

  @NotNull
  private static JSType getEffectiveCaseType(@NotNull JSApplyTypeOperationContext context,
                                             @NotNull JSType type,
                                             @NotNull JSType discriminantType) {
    // A never discriminant comes from a default-only range; it is passed through, and the caller
    // then uses the default type instead.
    if (discriminantType instanceof TypeScriptNeverJSTypeImpl) {
      return discriminantType;
    }

    // Each union member is converted the same way as in containsType before the comparability
    // check.
    JSType typeToProcess =
      discriminantType instanceof JSUnionType
      ? ((JSUnionType)discriminantType).transformTypes(TypeScriptTypeRelations::getRegularTypeOfLiteralType)
      : discriminantType;

    JSExpression reference = context.getContextReference();

    // Only members of the incoming type that are comparable with the case types survive.
    JSType rawType =
      TypeScriptTypeRelations.filterType(
        type,
        el -> TypeScriptTypeRelations.areTypesComparable(typeToProcess, el, context.getProcessingContext()),
        reference);

    // Primitive members are refined with the case literals, so a string member matched by `case
    // "a"` can become that literal.
    return JSTypeGuardUtil.replacePrimitivesWithLiterals(rawType, discriminantType, reference);
  }
}
