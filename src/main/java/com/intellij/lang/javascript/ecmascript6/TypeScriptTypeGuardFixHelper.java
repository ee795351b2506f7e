/*
 * Builds quick fixes that insert type guards when a property is accessed on an expression whose
 * type is a union. Each union member is sorted by whether it declares the property, and the other
 * properties with literal types are gathered as possible discriminants, dropping any name that is
 * non-literal somewhere or that appears only in later members. From these it offers guards on
 * discriminant values, on each member that has the property, and a negated guard for members
 * lacking it, all made through JSFixFactory. The guard forms (if statement, ternary, && or ||,
 * switch) depend on whether the expression sits in a statement that can be wrapped and whether it
 * is already inside a condition. It returns false and adds nothing when no member has the
 * property, which includes every non-union type.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.highlighting.TypeGuardSurroundKind;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSConditionOwner;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeGuardFixHelper {
  public static boolean addTypeGuardFixes(@NotNull JSExpression qualifier, @NotNull Collection<LocalQuickFix> fixes, @NotNull String name) {
    // The type is expanded recursively before the union test, so only the resulting top-level type
    // decides whether any guard is offered.
    JSType qualifierType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(JSResolveUtil.getExpressionJSType(qualifier));

    List<JSType> candidateTypes = new ArrayList<JSType>();
    // Maps a property name to its literal type as seen on a member that has the accessed property;
    // put overwrites, so the last such member wins for each name.
    HashMap<String, JSType> candidateLiteralTypes = new HashMap<String, JSType>();
    // example: "foo !== 'bar'"
    HashMap<String, JSType> candidateNegativeLiteralTypes = new HashMap<String, JSType>();
    // The union members that lack the accessed property.
    List<JSType> notHavingPropTypes = new ArrayList<JSType>();
    // literalProps holds names found with a literal type so far; bannedPropsForLiterals holds
    // names that can no longer discriminate, either non-literal in some member or not present in
    // the first member.
    HashSet<String> literalProps = new HashSet<String>();
    HashSet<String> bannedPropsForLiterals = new HashSet<String>();
    if (qualifierType instanceof JSUnionType) {
      List<JSType> types = ((JSUnionType)qualifierType).getTypes();
      // Index of the current member: the first member (i == 0) seeds literalProps, and later
      // members can only keep names already in it.
      int i = -1;

      for (JSType type : types) {
        i++;
        JSRecordType recordType = type.asRecordType();
        boolean hasProperty = recordType.hasProperty(name);

        for (JSRecordType.PropertySignature member : recordType.getProperties()) {
          String memberName = member.getMemberName();

          // The accessed property cannot guard itself, and a banned name stays banned for every
          // later member.
          if (name.equals(memberName) || bannedPropsForLiterals.contains(memberName)) {
            continue;
          }

          if (i > 0 && !literalProps.contains(memberName)) {
            // Allow use literals only if they are present in all candidate types.
            // Otherwise we may create condition check that is always true:
            //   foo === 'a1' (foo: 'a1' | 'a2')
            bannedPropsForLiterals.add(memberName);
            continue;
          }

          JSType memberType = member.getJSType();
          if (JSTypeUtils.isLiteralType(memberType, true)) {
            literalProps.add(memberName);
            // Example for {kind: 'a', x: number} | {kind: 'b'} accessing x: member 0 has x, so
            // kind maps to 'a' here; member 1 lacks x and kind is already in literalProps, so kind
            // maps to 'b' in the negative map.
            if (hasProperty) {
              candidateLiteralTypes.put(memberName, memberType);
            }
            else {
              candidateNegativeLiteralTypes.put(memberName, memberType);
            }
          }
          else {
            // A single non-literal occurrence rules the name out as a discriminant.
            bannedPropsForLiterals.add(memberName);
          }
        }

        if (hasProperty) {
          candidateTypes.add(type);
        }
        else {
          notHavingPropTypes.add(type);
        }
      }
    }

    int properCandidatesCount = candidateTypes.size();
    if (properCandidatesCount == 0) {
      return false;
    }
    // With exactly one member lacking the property, a negated guard can single it out, so it is
    // counted as one more candidate below.
    boolean hasOnlyOneNonMatch = notHavingPropTypes.size() == 1;

    // candidatesCount tallies guard options; only while it is 2 or less are the ternary or &&/||
    // forms added next to if statements. In the kind example: 1 + 1 = 2, then 3 after the kind
    // literal, then 4 after the negative literal, so no extras are offered.
    int candidatesCount = properCandidatesCount + (hasOnlyOneNonMatch ? 1 : 0);
    boolean isInConditional = isInConditionInstruction(qualifier);
    boolean isStatementInsertionAllowed = isStatementInsertionAllowed(qualifier);
    // Each unbanned literal name seen on a member that has the property gives an equality guard on
    // that literal and, where statements can be inserted and the type is a string or enum literal,
    // a switch.
    for (String key : literalProps) {
      if (!bannedPropsForLiterals.contains(key) && candidateLiteralTypes.containsKey(key)) {
        JSType type = candidateLiteralTypes.get(key);
        addAllTypeGuardFixes(qualifier, fixes, type, key, false, false, isInConditional, isStatementInsertionAllowed, true);
        if (isStatementInsertionAllowed && isSwitchableType(type)) {
          fixes.add(JSFixFactory.getInstance().createInsertTypeGuardFix(qualifier, type, TypeGuardSurroundKind.SwitchStatement, key, false,
                                                                        true));
        }
        candidatesCount++;
      }
    }
    // A negated literal guard is offered only when members lacking the property produced exactly
    // one literal name.
    if (candidateNegativeLiteralTypes.size() == 1) {
      String key = candidateNegativeLiteralTypes.keySet().iterator().next();
      if (!bannedPropsForLiterals.contains(key)) {
        JSType candidate = candidateNegativeLiteralTypes.get(key);
        addAllTypeGuardFixes(qualifier, fixes, candidate, key, true, false, isInConditional, isStatementInsertionAllowed, true);
        candidatesCount++;
      }
    }
    // A plain type guard for each member that has the property; this loop always runs at least
    // once here, so at least one fix is added.
    for (JSType candidateType : candidateTypes) {
      addAllTypeGuardFixes(qualifier, fixes, candidateType, null, false, candidatesCount <= 2, isInConditional, isStatementInsertionAllowed, true);
    }
    if (notHavingPropTypes.size() > 0) {
      // When every lacking member is null or undefined, one negated guard is built from the first
      // of them, and canSimplifyNullCheck decides the nullable flag passed to the fix.
      if (notHavingPropTypes.stream().allMatch(t -> t instanceof JSNullType || t instanceof JSUndefinedType)) {
        addAllTypeGuardFixes(qualifier, fixes, notHavingPropTypes.get(0), null, true, candidatesCount <= 2, isInConditional, isStatementInsertionAllowed, canSimplifyNullCheck(candidateTypes));
      }
      else if (hasOnlyOneNonMatch) {
        addAllTypeGuardFixes(qualifier, fixes, notHavingPropTypes.get(0), null, true, candidatesCount <= 2, isInConditional, isStatementInsertionAllowed, true);
      }
    }
    return true;
  }

  /**
   * Returns false if any type, including one nested in a union at any depth, is a string, number
   * or bigint type; an empty list gives true.
   */
  public static boolean canSimplifyNullCheck(List<? extends JSType> types) {
    for (JSType type : types) {
      if (type instanceof JSStringType ||
          type instanceof JSNumberType ||
          type instanceof JSBigIntType) {
        return false;
      }
      else if (type instanceof JSUnionType && !canSimplifyNullCheck(((JSUnionType)type).getTypes())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Only string literal types and resolvable types that resolve to an enum literal are offered a
   * switch.
   */
  private static boolean isSwitchableType(@Nullable JSType type) {
    if (type instanceof JSStringLiteralTypeImpl) {
      return true;
    }
    if (type instanceof JSResolvableType) {
      @NotNull final JSResolvedTypeInfo typeInfo = ((JSResolvableType)type).resolveType();
      return typeInfo.isEnumLiteral();
    }
    return false;
  }

  private static boolean isStatementInsertionAllowed(@NotNull JSExpression expression) {
    // The nearest statement that contains the expression or is the expression itself; only
    // expression and var statements can be wrapped in an if or switch.
    JSStatement statement = PsiTreeUtil.getNonStrictParentOfType(expression, JSStatement.class);

    return statement instanceof JSExpressionStatement || statement instanceof JSVarStatement;
  }

  private static boolean isInConditionInstruction(@NotNull JSExpression expression) {
    // The search stops at the enclosing statement, so only a condition inside the same statement
    // counts.
    final JSConditionOwner conditionalExpression = PsiTreeUtil.getContextOfType(expression, JSConditionOwner.class, true, JSStatement.class);
    if (conditionalExpression != null && PsiTreeUtil.isContextAncestor(conditionalExpression.getCondition(), expression, false)) {
      return true;
    }

    final JSBinaryExpression binaryExpression = PsiTreeUtil.getContextOfType(expression, JSBinaryExpression.class, true, JSStatement.class);
    // The expression also counts as in a condition when it lies in the left operand of && or ||.
    if (binaryExpression != null
        && (binaryExpression.getOperationSign() == JSTokenTypes.ANDAND || binaryExpression.getOperationSign() == JSTokenTypes.OROR)
        && PsiTreeUtil.isContextAncestor(binaryExpression.getLOperand(), expression, false)) {
      return true;
    }

    return false;
  }

  /**
   * Adds an if-statement guard when statements can be inserted; when they cannot, or addExtras is
   * set, it also adds a ternary guard outside a condition, or both && and || guards inside one.
   */
  private static void addAllTypeGuardFixes(@NotNull JSExpression qualifier,
                                           @NotNull Collection<LocalQuickFix> fixes, @NotNull JSType type,
                                           @Nullable String discriminatedPropertyName,
                                           boolean isNegative,
                                           boolean addExtras,
                                           boolean isConditionalContext,
                                           boolean isStatementInsertionAllowed,
                                           boolean allowSimplifyForNullable) {

    if (isStatementInsertionAllowed) {
      fixes.add(JSFixFactory.getInstance().createInsertTypeGuardFix(qualifier, type, TypeGuardSurroundKind.IfStatement, discriminatedPropertyName, isNegative, allowSimplifyForNullable));
    }

    if (!isStatementInsertionAllowed || addExtras) {
      if (!isConditionalContext) {
        fixes.add(JSFixFactory.getInstance().createInsertTypeGuardFix(qualifier, type, TypeGuardSurroundKind.Ternary, discriminatedPropertyName, isNegative, allowSimplifyForNullable));
      }
      else {
        fixes.add(JSFixFactory.getInstance().createInsertTypeGuardFix(qualifier, type, TypeGuardSurroundKind.And, discriminatedPropertyName, isNegative, allowSimplifyForNullable));
        fixes.add(JSFixFactory.getInstance().createInsertTypeGuardFix(qualifier, type, TypeGuardSurroundKind.Or, discriminatedPropertyName, isNegative, allowSimplifyForNullable));
      }
    }
  }
}
