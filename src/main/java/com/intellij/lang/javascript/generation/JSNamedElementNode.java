/*
 * Builds the chooser label of a named member from its PSI. The label is its name, or an anonymous
 * placeholder from JSFormatUtil. A function adds its parameter list and return type, and a
 * variable adds its type, each in presentable form.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.util.Iconable;

import org.jetbrains.annotations.NotNull;

/**
 * A named member in a generate chooser: a function is shown with its parameters and return type,
 * a variable with its type.
 */
public class JSNamedElementNode extends JSChooserElementNode {
  public JSNamedElementNode(@NotNull JSPsiNamedElementBase element) {
    super(element, buildText(element), element.getIcon(Iconable.ICON_FLAG_VISIBILITY));
  }

  @NotNull
  private static String buildText(@NotNull JSPsiNamedElementBase element) {
    final String name = element.getName() != null ? element.getName() : JSFormatUtil.getAnonymousName(element);
    if (element instanceof JSFunction) {
      final JSFunction function = (JSFunction)element;
      final StringBuilder text = new StringBuilder(name).append('(');
      final JSVariable[] parameters = function.getParameterVariables();
      // Example: a function f(a: number, b) returning string yields "f(a:number, b):string". A
      // parameter without a known type gets no colon.
      for (int i = 0; i < parameters.length; i++) {
        if (i > 0) text.append(", ");
        text.append(parameters[i].getName());
        appendType(text, parameters[i].getJSType());
      }
      text.append(')');
      appendType(text, function.getReturnType());
      return text.toString();
    }
    // Elements that are neither functions nor variables show only their name.
    if (element instanceof JSVariable) {
      final StringBuilder text = new StringBuilder(name);
      appendType(text, ((JSVariable)element).getJSType());
      return text.toString();
    }
    return name;
  }

  private static void appendType(@NotNull StringBuilder text, JSType type) {
    // A null type leaves the text untouched; otherwise ":" and the type text are appended with no
    // space between them.
    if (type != null) text.append(':').append(type.getTypeText(JSType.TypeTextFormat.PRESENTABLE));
  }
}
