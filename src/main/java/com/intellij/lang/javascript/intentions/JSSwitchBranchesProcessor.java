/*
 * Lists the case labels a switch statement could have and marks which of them already appear.
 * findTypeForCases resolves and expands the type of the switch expression. getExistingVariants
 * pairs each case clause's offset with its type, rewriting literals and enum members so that both
 * sides can be compared. getAllCaseVariants then walks the expanded type (a string literal, an
 * enum, an enum member or a union) and returns code text for each variant, together with the
 * offset of a matching existing case or -1. No state is kept between calls; all data is passed
 * through arguments.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.openapi.util.Pair;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSwitchBranchesProcessor {
  @Nullable
  public static JSType findTypeForCases(@Nullable JSSwitchStatement statement) {
    if (statement == null) return null;
    JSExpression expression = statement.getSwitchExpression();
    if (expression == null) return null;
    // The raw expression type is not used directly: it goes through expandTypeForSwitch so that
    // its parts can be enumerated as variants.
    JSType jsType = JSResolveUtil.getExpressionJSType(expression);
    return expandTypeForSwitch(jsType);
  }

  @Nullable
  public static JSType expandTypeForSwitch(@Nullable JSType jsType) {
    // The order matters: expansion runs first, then any incomplete generic substitution in the
    // expanded result is completed, and getValuableType is applied last to that final type.
    JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(jsType);

    if (type instanceof JSTypeWithIncompleteSubstitution) {
      type = ((JSTypeWithIncompleteSubstitution)type).substituteCompletely();
    }

    return JSTypeUtils.getValuableType(type);
  }

  //list of pairs - {cases textOffset, case expression text}
  public static List<Pair<Integer, String>> getAllCaseVariants(JSSwitchStatement statement) {
    // The case type and the existing variants both come from the same statement, and the quote
    // character follows the code style settings that apply to it.
    return getAllCaseVariants(findTypeForCases(statement), getExistingVariants(statement), JSCodeStyleSettings.getQuote(statement));
  }

  /*
   * @param cases - type of cases in switch
   * @param existingVariants - list of existing variants in switch: {offset, expression type}
   * @param quote - char to quote string literals types
   * @return list of pairs - {offset of first matching case, case expression text}
   */
  @NotNull
  public static List<Pair<Integer, String>> getAllCaseVariants(@Nullable JSType cases,
                                                               @NotNull List<Pair<Integer, JSType>> existingVariants,
                                                               @Nullable String quote) {
    return getAllCaseVariants(cases, existingVariants, quote, false);
  }

  /*
   * @param cases - type of cases in switch
   * @param existingVariants - list of existing variants in switch: {offset, expression type}
   * @param quote - char to quote string literals types
   * @param strict - skip string literal types that allow widening
   * @return list of pairs - {offset of first matching case, case expression text}
   */
  @NotNull
  public static List<Pair<Integer, String>> getAllCaseVariants(@Nullable JSType cases,
                                                               @NotNull List<Pair<Integer, JSType>> existingVariants,
                                                               @Nullable String quote,
                                                               boolean strict) {
    List<Pair<Integer, String>> result = new ArrayList<>();

    if (cases instanceof JSStringLiteralTypeImpl) {
      if (strict && ((JSStringLiteralTypeImpl)cases).allowWidening()) {
        // in strict mode a widening string literal gives no case
        return ContainerUtil.emptyList();
      }
      String literal = ((JSStringLiteralTypeImpl)cases).getLiteral();
      // Matching uses the literal text here rather than type equivalence, so an existing case with
      // the same string counts whether or not its type allows widening.
      Pair<Integer, JSType> firstMatchingLiteral = getFirstMatchingLiteral(existingVariants, literal);

      // A null quote falls back to a double quote, and only the first character is used for
      // escaping, so a non-null quote must not be empty.
      if (quote == null) quote = "\"";
      StringBuilder buffer = new StringBuilder();
      JSStringUtil.escapeSimpleStringChars(literal, quote.charAt(0), true, false, false, buffer);
      String variant = quote + buffer + quote;

      // An offset of -1 means that no existing case covers this variant.
      result.add(Pair.create(firstMatchingLiteral != null ? firstMatchingLiteral.getFirst() : -1, variant));
    }
    else if (cases instanceof JSResolvableType) {
      JSResolvableType resolvableType = (JSResolvableType)cases;
      JSResolvedTypeInfo resolvedInfo = resolvableType.resolveType();

      // A single enum member yields one variant, while a whole enum yields one variant per named
      // field, each built as an enum literal type so that its code text reads like N.a.
      if (resolvedInfo.isEnumLiteral()) {
        result.add(getWithOffset(existingVariants, cases));
      }
      else if (resolvedInfo.isEnum()) {
        TypeScriptEnum decls = resolvedInfo.getDeclarationOfType(TypeScriptEnum.class);
        if (decls != null) {
          for (JSField field : decls.getFields()) {
            String fieldName = field.getName();
            if (fieldName != null) {
              result.add(getWithOffset(existingVariants, JSNamedTypeFactory.createEnumLiteralType(resolvableType, field)));
            }
          }
        }
      }
    }
    else if (cases instanceof JSUnionType) {
      // Each union member is handled by the three-argument overload, so strict is false inside
      // unions, and nested unions are flattened by the recursion.
      for (JSType type : ((JSUnionType)cases).getTypes()) {
        result.addAll(getAllCaseVariants(type, existingVariants, quote));
      }
    }

    // Any other kind of type produces an empty list.
    return result;
  }

  @NotNull
  private static Pair<Integer, String> getWithOffset(@NotNull List<Pair<Integer, JSType>> existingVariants, @NotNull JSType type) {
    // If several existing cases are equivalent to the type, the offset of the first one in list
    // order is used.
    Pair<Integer, JSType> existingVariant =
      ContainerUtil.find(existingVariants, pair -> pair.getSecond().isEquivalentTo(type, null));

    return Pair.create(existingVariant != null ? existingVariant.getFirst() : -1, type.getTypeText(JSType.TypeTextFormat.CODE));
  }

  @Nullable
  private static Pair<Integer, JSType> getFirstMatchingLiteral(@NotNull List<Pair<Integer, JSType>> existingVariants,
                                                               @Nullable String literal) {
    return ContainerUtil.find(existingVariants, pair -> pair.getSecond() instanceof JSStringLiteralTypeImpl
                                                        && Objects.equals(((JSStringLiteralTypeImpl)pair.getSecond()).getLiteral(),
                                                                          literal));
  }

  @NotNull
  public static List<Pair<Integer, JSType>> getExistingVariants(@Nullable JSSwitchStatement statement) {
    if (statement == null) return ContainerUtil.emptyList();

    List<Pair<Integer, JSType>> existingTypes = new ArrayList<>();
    JSType typeForCases = findTypeForCases(statement);

    // Each clause's type is normalized against the switch type before it is stored; clauses whose
    // type comes out null are left out, so the result can be shorter than the clause list.
    for (JSCaseClause clause : statement.getCaseClauses()) {
      JSExpression expression = clause.getCaseExpression();
      JSType type = replaceByEnumConstantOrLiteralIfNeeded(JSResolveUtil.getExpressionJSType(expression), expression, typeForCases);
      if (type != null) {
        existingTypes.add(Pair.create(clause.getTextOffset(), type));
      }
    }

    return existingTypes;
  }

  /**
   * in this method we replace all enum constants types(field types) by enum literal types(N.a)
   * to prevent false alarms with same literals evaluated as string/number constants like: `case N.a:` `case 1:`
   *
   * let's imagine, we have switch: `switch(enumConstant){ case 0:}`, enumConstant has literal type N
   * enum N {a = 0}
   */
  @Nullable
  private static JSType replaceByEnumConstantOrLiteralIfNeeded(@Nullable JSType type,
                                                               @Nullable JSExpression context,
                                                               @Nullable JSType typeForCases) {
    // Without an expression there is nothing to resolve, so the type is returned unchanged.
    if (context == null) return type;

    // Example: with enum N {a = 0} and switch(x: N), the clause case 0 has literal type 0;
    // findMatchForLiteral finds field a with constant 0 and returns N.a, which then compares as
    // equivalent to the N.a variant.
    if (type instanceof JSLiteralType) {
      JSType match = findMatch(type, typeForCases, JSSwitchBranchesProcessor::findMatchForLiteral);
      if (match != null) return match;
    }
    else if (type instanceof JSTypeImpl) {
      JSResolvedTypeInfo resolvedInfo = ((JSTypeImpl)type).resolveType();
      if (resolvedInfo.isEnumLiteral()) {
        JSType match = findMatch(type, typeForCases, JSSwitchBranchesProcessor::findMatchForEnum);
        if (match != null) return match;
      }
    }

    return type;
  }

  @Nullable
  private static JSType findMatch(@NotNull JSType type,
                                  @Nullable JSType typeForCases,
                                  BiFunction<JSType, JSType, JSType> matchFinder) {
    // The whole switch type is tried first, then each union member in order, and the first
    // non-null match wins.
    JSType singleMatch = matchFinder.apply(type, typeForCases);

    if (singleMatch != null) return singleMatch;

    if (typeForCases instanceof JSUnionType) {
      for (JSType jsType : ((JSUnionType)typeForCases).getTypes()) {
        JSType matchingEnum = matchFinder.apply(type, jsType);

        if (matchingEnum != null) return matchingEnum;
      }
    }
    return null;
  }

  @Nullable
  private static JSType findMatchForLiteral(JSType type, JSType jsType) {
    if (jsType instanceof JSTypeImpl) {
      if (type instanceof JSLiteralType) {
        JSType matchingEnum = findMatchingEnumType((JSLiteralType)type, ((JSTypeImpl)jsType));

        if (matchingEnum != null) return matchingEnum;
      }
    }
    return null;
  }

  @Nullable
  private static JSType findMatchForEnum(JSType type, JSType jsType) {
    if (type instanceof JSTypeImpl) {
      if (jsType instanceof JSLiteralType) {
        JSType matchingEnum = findMatchingEnumType((JSLiteralType)jsType, (JSTypeImpl)type);

        // The literal from the switch side is returned, not the enum type that was found, so the
        // case is recorded as that literal.
        if (matchingEnum != null) return jsType;
      }
    }
    return null;
  }

  @Nullable
  private static JSType findMatchingEnumType(@NotNull JSLiteralType type, @NotNull JSTypeImpl enumOrEnumLiteral) {
    JSResolvedTypeInfo info = enumOrEnumLiteral.resolveType();
    EnumConstantValue value = info.getEnumConstValue();

    // An enum member whose own constant value equals the literal matches itself directly;
    // otherwise the fields of the enum declaration are searched.
    if (matchesConstantValue(type, value)) return enumOrEnumLiteral;

    if (info.isEnumWithLiteralValues()) {
      Collection<TypeScriptEnum> enums = info.getDeclarationsOfType(TypeScriptEnum.class);

      if (enums.size() != 1) return null; // only a single enum declaration is searched

      TypeScriptEnum decl = enums.iterator().next();
      for (JSField field : decl.getFields()) {
        if (field instanceof TypeScriptEnumField) {
          EnumConstantValue constValue = ((TypeScriptEnumField)field).getConstantValue();
          if (matchesConstantValue(type, constValue)) {
            // When several fields share the constant, the first field in declaration order is
            // chosen.
            return JSNamedTypeFactory.createEnumLiteralType(enumOrEnumLiteral, field);
          }
        }
      }
    }

    return null;
  }

  private static boolean matchesConstantValue(@NotNull JSLiteralType type, @NotNull EnumConstantValue value) {

    // String literals are compared with the string value and number literals with the numeric
    // value; any other literal kind never matches.
    return type instanceof JSStringLiteralTypeImpl && ((JSStringLiteralTypeImpl)type).getLiteral().equals(value.getStringValue()) ||
           type instanceof JSNumberLiteralTypeImpl && ((JSNumberLiteralTypeImpl)type).getLiteral().equals(value.getNumericValue());
  }
}
