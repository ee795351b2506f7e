// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.psi.PsiElement;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * An inspection as the profile sees it: its names, default level, options and suppression.
 */
public abstract class InspectionProfileEntry {
  private static final String INSPECTION_SUFFIX = "Inspection";
  private static final String OPTION = "option";
  private static final String NAME = "name";
  private static final String VALUE = "value";

  /**
   * The short name: by default the class name without the "Inspection" suffix.
   */
  @NotNull
  public String getShortName() {
    return getShortName(getClass().getSimpleName());
  }

  /**
   * The class name without the "Inspection" suffix, e.g. "JSUnusedLocalSymbolsInspection" gives "JSUnusedLocalSymbols".
   */
  @NotNull
  public static String getShortName(@NotNull String className) {
    return className.endsWith(INSPECTION_SUFFIX) ? className.substring(0, className.length() - INSPECTION_SUFFIX.length()) : className;
  }

  @NotNull
  public String getDisplayName() {
    return getShortName();
  }

  @NotNull
  public String getGroupDisplayName() {
    return "";
  }

  public boolean isEnabledByDefault() {
    return false;
  }

  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WARNING;
  }

  @Nullable
  public JComponent createOptionsPanel() {
    return null;
  }

  /**
   * Reads the options written by {@link #writeSettings}: each option child sets the public field of its name. An enum
   * value that names no constant sets the field to null.
   */
  public void readSettings(@NotNull Element node) throws InvalidDataException {
    for (Object child : node.getChildren(OPTION)) {
      Element option = (Element)child;
      String name = option.getAttributeValue(NAME);
      String value = option.getAttributeValue(VALUE);
      Field field = name == null ? null : findOptionField(name);
      if (field == null || value == null) {
        continue;
      }
      try {
        field.set(this, parseOption(field.getType(), value));
      }
      catch (IllegalAccessException | IllegalArgumentException e) {
        throw new InvalidDataException("Cannot read option " + name + " of " + getShortName() + ": " + e.getMessage());
      }
    }
  }

  /**
   * Writes each public option field (boolean, number, string or enum) that has a value as
   * {@code <option name="field" value="value"/>}.
   */
  public void writeSettings(@NotNull Element node) throws WriteExternalException {
    for (Field field : getClass().getFields()) {
      if (!isOptionField(field)) {
        continue;
      }
      Object value;
      try {
        value = field.get(this);
      }
      catch (IllegalAccessException e) {
        throw new WriteExternalException(e.getMessage());
      }
      if (value != null) {
        Element option = new Element(OPTION);
        option.setAttribute(NAME, field.getName());
        option.setAttribute(VALUE, value instanceof Enum ? ((Enum<?>)value).name() : String.valueOf(value));
        node.addContent(option);
      }
    }
  }

  @Nullable
  private Field findOptionField(@NotNull String name) {
    try {
      Field field = getClass().getField(name);
      return isOptionField(field) ? field : null;
    }
    catch (NoSuchFieldException e) {
      return null;
    }
  }

  private static boolean isOptionField(@NotNull Field field) {
    int modifiers = field.getModifiers();
    if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || Modifier.isTransient(modifiers)) {
      return false;
    }
    Class<?> type = field.getType();
    return type.isPrimitive() || type == String.class || type.isEnum() || type == Boolean.class || Number.class.isAssignableFrom(type);
  }

  @Nullable
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object parseOption(@NotNull Class<?> type, @NotNull String value) {
    if (type == String.class) return value;
    if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(value);
    if (type == int.class || type == Integer.class) return Integer.parseInt(value);
    if (type == long.class || type == Long.class) return Long.parseLong(value);
    if (type == double.class || type == Double.class) return Double.parseDouble(value);
    if (type == float.class || type == Float.class) return Float.parseFloat(value);
    if (type.isEnum()) {
      try {
        return Enum.valueOf((Class<? extends Enum>)type, value);
      }
      catch (IllegalArgumentException e) {
        return null;
      }
    }
    throw new IllegalArgumentException("unsupported option type " + type.getName());
  }

  /**
   * In this stub this always returns false, because getSuppressors gives no suppressors; IntelliJ
   * asks the suppressors registered for the element's language.
   */
  public boolean isSuppressedFor(@NotNull PsiElement element) {
    String toolId = getShortName();
    for (InspectionSuppressor suppressor : getSuppressors(element)) {
      if (suppressor.isSuppressedFor(element, toolId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * In this stub the result is always an empty array, for the same reason, where IntelliJ collects
   * the suppress fixes offered by the language's suppressors.
   */
  public SuppressQuickFix @NotNull [] getBatchSuppressActions(@Nullable PsiElement element) {
    if (element == null) {
      return SuppressQuickFix.EMPTY_ARRAY;
    }
    List<SuppressQuickFix> fixes = new ArrayList<>();
    for (InspectionSuppressor suppressor : getSuppressors(element)) {
      Collections.addAll(fixes, suppressor.getSuppressActions(element, getShortName()));
    }
    return fixes.toArray(SuppressQuickFix.EMPTY_ARRAY);
  }

  /**
   * The suppressors registered for the element's language; none are registered here.
   */
  @NotNull
  public static Set<InspectionSuppressor> getSuppressors(@NotNull PsiElement element) {
    return Collections.emptySet();
  }
}
