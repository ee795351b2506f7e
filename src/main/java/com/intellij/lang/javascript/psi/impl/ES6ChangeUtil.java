package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Conversions between the shorthand and the full forms of ES6 object literal properties
 * ({@code {a}} and {@code {a: a}}) and of destructuring properties ({@code {a} = o} and
 * {@code {a: a} = o}).
 */
public final class ES6ChangeUtil {
  private ES6ChangeUtil() {
  }

  /**
   * Replaces a shorthand property ({@code {a}}, or {@code {a = 1}} of a pattern) with
   * {@code name: valueText} and returns the new property.
   */
  @NotNull
  public static JSElement expandShorthandPropertyWithValue(@NotNull final JSProperty property, @NotNull final String valueText) {
    final String name = property.getName();
    // Without a name no "name: value" text can be built, so this throws instead of returning null.
    if (name == null) throw new IncorrectOperationException("Property without a name: " + property.getText());
    // A name "a" with valueText "b" gives the text "a: b". The replace call returns the element
    // actually put in the tree.
    final PsiElement expanded = JSChangeUtil.createObjectLiteralPropertyFromText(name + ": " + valueText, property);
    return (JSElement)property.replace(expanded);
  }

  /**
   * Makes (without inserting it) the full form of a shorthand destructuring property with another
   * variable name: {@code {a = 1}} with {@code b} gives {@code a: b = 1}.
   */
  @NotNull
  public static JSElement expandDestructuringPropertyWithVariableName(@NotNull final JSDestructuringShorthandedProperty property,
                                                                      @NotNull final String variableName) {
    final String name = property.getName();
    if (name == null) throw new IncorrectOperationException("Property without a name: " + property.getText());
    // For {a = 1} with "b": "a" + ": " + "b" + " = 1" gives "a: b = 1". Without an initializer the
    // suffix is empty and the result is "a: b".
    return createDestructuringProperty(name + ": " + variableName + getDefaultValueSuffix(property), property);
  }

  /**
   * Replaces a shorthand destructuring property with its full form, {@code {a}} with
   * {@code {a: a}}, and returns the new property.
   */
  @Nullable
  public static JSElement expandDestructuringProperty(@NotNull final JSDestructuringShorthandedProperty property) {
    final String name = property.getName();
    // Unlike the other expanders, this returns null for a nameless property instead of throwing.
    if (name == null) return null;
    // The variable keeps the property's name, so {a} becomes {a: a} and {a = 1} becomes {a: a =
    // 1}.
    return (JSElement)property.replace(expandDestructuringPropertyWithVariableName(property, name));
  }

  /**
   * Replaces a property whose value repeats its key ({@code a: a}, {@code a: a = 1}) with the
   * shorthand form and returns the new element; other elements stay and null is returned.
   */
  @Nullable
  public static JSElement replaceWithShorthand(@NotNull final JSElement candidate) {
    if (candidate instanceof JSProperty) {
      final JSProperty property = (JSProperty)candidate;
      final String name = property.getName();
      if (name == null) return null;
      final JSExpression value = property.getValue();
      // For an assignment value such as "a: a = 1", the whole value text "a = 1" becomes the
      // shorthand. Otherwise only the name is kept.
      final String text = value instanceof JSAssignmentExpression ? value.getText() : name;
      return (JSElement)candidate.replace(JSChangeUtil.createObjectLiteralPropertyFromText(text, candidate));
    }
    if (candidate instanceof JSDestructuringProperty) {
      final JSInitializerOwner element = ((JSDestructuringProperty)candidate).getDestructuringElement();
      if (element == null) return null;
      // The destructuring element's text (e.g. "a = 1" of "a: a = 1") becomes the shorthand.
      return (JSElement)candidate.replace(createDestructuringProperty(element.getText(), candidate));
    }
    return null;
  }

  @NotNull
  private static String getDefaultValueSuffix(@NotNull final JSInitializerOwner owner) {
    final JSExpression initializer = owner.getInitializer();
    // Example: initializer "1" gives " = 1"; no initializer gives an empty suffix.
    return initializer != null ? " = " + initializer.getText() : "";
  }

  @NotNull
  private static JSElement createDestructuringProperty(@NotNull final String text, @NotNull final PsiElement context) {
    // The text is parsed as the pattern of "var {text} = 0;" so it is read as a destructuring
    // property. The "= 0" only completes the statement.
    final JSStatement statement = JSPsiElementFactory.createJSStatement("var {" + text + "} = 0;", context);
    final JSDestructuringProperty property = PsiTreeUtil.findChildOfType(statement, JSDestructuringProperty.class);
    if (property == null) throw new IncorrectOperationException("Cannot create a destructuring property from '" + text + "'");
    return property;
  }
}
