package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Providers of base type entries by the type whose bases they declare. A type is keyed by its
 * qualified name; the static side of a type is keyed by its name followed by a dot, the way the
 * type serializer marks a static context.
 */
public class JSBaseTypesIndex extends StringStubIndexExtension<JSElement> {
  public static final StubIndexKey<String, JSElement> KEY = StubIndexKey.createIndexKey("js.base.types");

  /**
   * Appended to mark the static side: with STATIC, "a.B" is keyed "a.B.", otherwise "a.B".
   */
  private static final String STATIC_MARK = ".";

  @NotNull
  @Override
  public StubIndexKey<String, JSElement> getKey() {
    return KEY;
  }

  @NotNull
  public static String getTextForProcessingHierarchy(@NotNull String qualifiedName, @NotNull JSContext context) {
    // Every context other than STATIC leaves the name unmarked, so instance lookups use the
    // qualified name as is.
    return context == JSContext.STATIC ? qualifiedName + STATIC_MARK : qualifiedName;
  }

  @NotNull
  public static String getTextForProcessingHierarchy(@NotNull JSQualifiedName qualifiedName, @NotNull JSContext context) {
    return getTextForProcessingHierarchy(qualifiedName.getQualifiedName(), context);
  }

  /**
   * The key of a namespace; the global namespace has the empty key.
   */
  @NotNull
  public static String getTextForProcessingHierarchy(@NotNull JSNamespace namespace) {
    final JSQualifiedName qualifiedName = namespace.getQualifiedName();
    // Checked here because the overload it delegates to needs a non-null qualified name.
    if (qualifiedName == null) return "";
    return getTextForProcessingHierarchy(qualifiedName, namespace.getJSContext());
  }

  /**
   * The key of a type written as text, e.g. a base type taken from a doc comment: generic arguments
   * and the like are dropped so only the name of the type remains. A key that is already marked as
   * static stays as it is.
   */
  @NotNull
  public static String getTextForProcessingHierarchy(@NotNull String typeText) {
    // Returned early so that a key already ending in the static mark keeps its trailing dot and is
    // not converted again.
    if (typeText.endsWith(STATIC_MARK)) return typeText;
    return JSTypeUtils.getTypeMatchingNamespace(typeText);
  }

  /**
   * Turns a key back into the namespace it stands for, or null when it does not name one.
   */
  @Nullable
  public static JSNamespace deserializeHierarchyElement(@NotNull String serializedType, boolean strict) {
    // A strict key makes the type count as explicitly declared; otherwise it gets the empty
    // source.
    final JSTypeSource source = strict ? JSTypeSource.EXPLICITLY_DECLARED : JSTypeSource.EMPTY;
    // Always parsed in the instance context, even for a key that ends in the static mark.
    final JSType type = JSNamedTypeFactory.createType(serializedType, source, JSContext.INSTANCE);
    // Any type that is not a namespace gives null.
    return type instanceof JSNamespace ? (JSNamespace)type : null;
  }
}
