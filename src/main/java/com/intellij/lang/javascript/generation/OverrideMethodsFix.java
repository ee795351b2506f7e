/*
 * Writes the text of overriding members into a class. Fields are declared again as a name with an
 * optional TypeScript type and the code style's semicolon. Functions delegate to super: a getter
 * returns the super property and a setter assigns it. Any other method calls super with the same
 * arguments and returns the result unless its return type is void.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.validation.fixes.BaseCreateMembersFix;
import com.intellij.util.containers.MultiMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Overrides members of the superclasses in a class: a method calls the overridden one and returns
 * what it returns, a field is declared again with its type.
 */
public class OverrideMethodsFix extends BaseCreateMembersFix<JSQualifiedNamedElement> {
  public OverrideMethodsFix(@NotNull JSClass jsClass) {
    super(jsClass);
  }

  @NotNull
  @Override
  public String getName() {
    return "Override members";
  }

  @Nullable
  @Override
  public String buildFunctionText(JSQualifiedNamedElement element, @Nullable MultiMap<String, String> types) {
    if (element instanceof JSField) {
      final String name = element.getName();
      if (name == null) return null;
      final JSType type = ((JSField)element).getJSType();
      // The type is written only for TypeScript and only when known, after passing through
      // getProcessedType with this class and the field. Example: a field count of type number
      // gives "count: number;" when the style uses semicolons.
      final String typeText = type != null && DialectDetector.isTypeScript(myJsClass) ? getProcessedType(type, myJsClass, element) : null;
      return name + (typeText != null ? ": " + typeText : "") + JSCodeStyleSettings.getSemicolon(myJsClass);
    }
    // Every element that is not a field, functions included, is built by the base fix.
    return super.buildFunctionText(element, types);
  }

  @NotNull
  @Override
  protected String buildFunctionBodyText(@NotNull JSFunction function) {
    final String name = function.getName();
    final String semicolon = JSCodeStyleSettings.getSemicolon(myJsClass);
    if (function.isGetProperty()) return "return super." + name + semicolon;
    if (function.isSetProperty()) {
      final JSParameterListElement[] parameters = function.getParameters();
      // A setter with no declared parameter assigns a value named "value", for example "super.x =
      // value;".
      return "super." + name + " = " + (parameters.length > 0 ? parameters[0].getName() : "value") + semicolon;
    }
    final StringBuilder call = new StringBuilder("super.").append(name).append('(');
    final JSParameterListElement[] parameters = function.getParameters();
    for (int i = 0; i < parameters.length; i++) {
      if (i > 0) call.append(", ");
      // Rest parameters are spread back, so m(a, ...rest) becomes "return super.m(a, ...rest);"
      // for a non-void method.
      if (parameters[i].isRest()) call.append("...");
      call.append(parameters[i].getName());
    }
    call.append(')').append(semicolon);
    final JSType returnType = function.getReturnType();
    // Only a return type that is the void type drops the return, so an unknown (null) return type
    // still gets "return".
    return returnType instanceof JSVoidType ? call.toString() : "return " + call;
  }
}
