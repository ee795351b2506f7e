package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Providers of typedefs by the name the typedef declares. The value stored with a typedef is its
 * type, optionally followed by a separator and additional data that a framework attaches.
 */
public class JSTypedefIndex extends StringStubIndexExtension<JSElement> {
  public static final StubIndexKey<String, JSElement> KEY = StubIndexKey.createIndexKey("js.typedef");

  private static final char ADDITIONAL_DATA_SEPARATOR = '\u0001';

  @NotNull
  @Override
  public StubIndexKey<String, JSElement> getKey() {
    return KEY;
  }

  @NotNull
  public static String getTypeByIndexValue(@NotNull String indexValue) {
    final int separator = indexValue.indexOf(ADDITIONAL_DATA_SEPARATOR);
    return separator >= 0 ? indexValue.substring(0, separator) : indexValue;
  }

  @Nullable
  public static String getAdditionalDataByIndexValue(@NotNull String indexValue) {
    final int separator = indexValue.indexOf(ADDITIONAL_DATA_SEPARATOR);
    return separator >= 0 ? indexValue.substring(separator + 1) : null;
  }

  /**
   * Replaces any additional data the value already has.
   */
  @NotNull
  public static String addAdditionalData(@NotNull String indexValue, @NotNull String additionalData) {
    return getTypeByIndexValue(indexValue) + ADDITIONAL_DATA_SEPARATOR + additionalData;
  }
}
