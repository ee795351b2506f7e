package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.openapi.util.Pair;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a provider contributes to the indexes besides itself: implicit elements, typedefs, base
 * types of the names it declares, and user strings.
 */
public interface JSElementIndexingData {
  /**
   * The keys of the user strings; each framework registers the keys it puts.
   */
  JSImplicitElement.UserStringsRegistry ourUserStringKeysRegisty = new JSImplicitElement.UserStringsRegistry();

  void addImplicitElement(@NotNull JSImplicitElement element);

  /**
   * May be null, as may typedefs, base types and user strings; check before iterating.
   */
  @Nullable
  Collection<JSImplicitElement> getImplicitElements();

  void addAccessorsFromObjectLiteral(@NotNull JSObjectLiteralExpression objectLiteral);

  @Nullable
  Collection<Pair<String, String>> getTypedefs();

  void addTypedef(String name, String type);

  @Nullable
  Collection<Pair<String, String>> getBaseTypes();

  void addBaseType(@NotNull String qualifiedName, @NotNull String baseType);

  boolean isClassExplicitly();

  void setIsClassExplicitly();

  boolean isInterfaceExplicitly();

  void setIsInterfaceExplicitly();

  @Nullable
  Map<String, String> getUserStrings();

  /**
   * The key should be registered in ourUserStringKeysRegisty; a registry's checkRegistered throws
   * on keys it has never seen.
   */
  void putUserString(@NotNull String key, @NotNull String value);

  boolean isEmpty();

  @NotNull
  JSElementIndexingDataStructure toStructure();

  void setAddUnderlyingElementToSymbolIndex(boolean addUnderlyingElementToSymbolIndex);

  boolean addUnderlyingElementToSymbolIndex();
}
