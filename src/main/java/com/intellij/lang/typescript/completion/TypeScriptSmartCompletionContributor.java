package com.intellij.lang.typescript.completion;

import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The completion items TypeScript types give beyond names: the string literal values of literal
 * types (and unions of them), and the texts to offer for members whose names are computed.
 */
public final class TypeScriptSmartCompletionContributor {
  private TypeScriptSmartCompletionContributor() {
  }

  /**
   * The item for a member with a computed name, {@code [expr]}: the value when the expression is, or
   * evaluates to, a string literal, otherwise the computed name itself in brackets.
   */
  @Nullable
  public static ItemWithAction getSpecialItemForCompletion(@NotNull JSComputedPropertyNameOwner element, @Nullable PsiElement place) {
    ES6ComputedName computedName = element.getComputedPropertyName();
    JSExpression expression = computedName != null ? computedName.getExpression() : null;
    if (expression == null) return null;
    // A quoted literal gives its value directly with no type lookup. For example, ['a-b'] yields
    // a-b.
    if (expression instanceof JSLiteralExpression && ((JSLiteralExpression)expression).isQuotedLiteral()) {
      return new ItemWithAction(StringUtil.unquoteString(expression.getText()), null, element);
    }
    // forPropertyName is true, so the value comes without quotes, as a property name.
    List<ItemWithAction> items = getSpecialItemsForCompletion(JSResolveUtil.getExpressionJSType(expression), place, null, true);
    // Only a single string literal stands for one value. None, or several from a union, fall back
    // to the bracketed text.
    if (items.size() == 1) {
      ItemWithAction item = items.get(0);
      // Items from getSpecialItemsForCompletion carry no element, so the item gets the owner here.
      item.element = element;
      return item;
    }
    // For example, [Symbol.iterator] is offered as that text, brackets included.
    return new ItemWithAction("[" + expression.getText() + "]", null, element);
  }

  /**
   * The values a type allows that can be typed in as literals: each string literal of the type or
   * of its union members.
   *
   * @param excluded        the texts not to offer again
   * @param forPropertyName whether the items name properties, and so are given without quotes
   */
  @NotNull
  public static List<ItemWithAction> getSpecialItemsForCompletion(@Nullable JSType type,
                                                                @Nullable PsiElement place,
                                                                @Nullable Collection<String> excluded,
                                                                boolean forPropertyName) {
    // A fresh mutable list, as on the other path.
    if (type == null) return new ArrayList<>();
    // Insertion-ordered set: a literal found in several union members gives one item, in the order
    // first met.
    Set<String> literals = new LinkedHashSet<>();
    collectStringLiterals(type, literals);
    // Without a place, the quote falls back to a double quote.
    String quote = place != null ? JSCodeStyleSettings.getQuote(place) : "\"";
    List<ItemWithAction> result = new ArrayList<>();
    for (String literal : literals) {
      // For example, the literal foo gives "foo" or 'foo' by the code style, or foo for a property
      // name.
      String text = forPropertyName ? literal : quote + literal + quote;
      // excluded is compared with the final text, quotes included, so it must hold texts in the
      // same form.
      if (excluded != null && excluded.contains(text)) continue;
      result.add(new ItemWithAction(text, null, null));
    }
    return result;
  }

  /**
   * Intersections are walked like unions, each member in turn, and nested ones recursively. Any
   * other type adds nothing.
   */
  private static void collectStringLiterals(@NotNull JSType type, @NotNull Set<String> result) {
    if (type instanceof JSStringLiteralTypeImpl) {
      result.add(((JSStringLiteralTypeImpl)type).getLiteral());
    }
    else if (type instanceof JSUnionOrIntersectionType) {
      for (JSType member : ((JSUnionOrIntersectionType)type).getTypes()) {
        collectStringLiterals(member, result);
      }
    }
  }
}
