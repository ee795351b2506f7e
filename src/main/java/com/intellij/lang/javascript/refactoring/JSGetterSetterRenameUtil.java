package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Accessor pairs are renamed together with the field behind them: a field "_foo" (the code style's
 * field prefix) backs the property "foo" whose get and set functions live in the same class.
 */
public final class JSGetterSetterRenameUtil {
  private JSGetterSetterRenameUtil() {
  }

  public static boolean isGetterSetterFunction(@Nullable PsiElement element) {
    return element instanceof JSFunction && (((JSFunction)element).isGetProperty() || ((JSFunction)element).isSetProperty());
  }

  public static boolean isFieldWithAccessors(@Nullable PsiElement element) {
    // A function is never taken as a field.
    if (!(element instanceof JSVariable) || element instanceof JSFunction) return false;
    JSVariable field = (JSVariable)element;
    JSClass clazz = JSUtils.getMemberContainingClass(field);
    String propertyName = getPropertyNameForField(field);
    // Only class members whose names carry the field prefix can back accessors.
    if (clazz == null || propertyName == null) return false;
    // Either accessor is enough.
    return clazz.findFunctionByNameAndKind(propertyName, JSFunction.FunctionKind.GETTER) != null ||
           clazz.findFunctionByNameAndKind(propertyName, JSFunction.FunctionKind.SETTER) != null;
  }

  /**
   * The name of the property a field backs by the code style's prefixes, or null when the field
   * name does not start with the field prefix.
   */
  @Nullable
  public static String getPropertyNameForField(@NotNull JSVariable field) {
    String name = field.getName();
    if (name == null) return null;
    JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(field);
    String fieldPrefix = StringUtil.notNullize(settings.FIELD_PREFIX);
    // With an empty field prefix every name would count as a field. A name equal to the prefix has
    // no property part.
    if (fieldPrefix.isEmpty() || !name.startsWith(fieldPrefix) || name.length() == fieldPrefix.length()) return null;
    // With field prefix "_" and property prefix "", "_foo" gives "foo"; with property prefix "p"
    // it gives "pfoo".
    return StringUtil.notNullize(settings.PROPERTY_PREFIX) + name.substring(fieldPrefix.length());
  }
}
