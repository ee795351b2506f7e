package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Classes and interfaces by their short names. An interface is keyed by its name and a class by
 * the same name with a leading mark, so completion can tell the two apart from the keys alone.
 */
public class JSClassIndex extends StringStubIndexExtension<JSElement> {
  public static final StubIndexKey<String, JSElement> KEY = StubIndexKey.createIndexKey("js.class");

  /**
   * Prefix for classes only: class "Foo" is keyed "$Foo", interface "Foo" is keyed "Foo".
   */
  private static final String CLASS_MARK = "$";

  @NotNull
  @Override
  public StubIndexKey<String, JSElement> getKey() {
    return KEY;
  }

  @NotNull
  public static String getNameToIndex(@NotNull String name, boolean isInterface) {
    // Lookups must pass the same isInterface flag as the indexer, or they miss the entry.
    return isInterface ? name : CLASS_MARK + name;
  }
}
