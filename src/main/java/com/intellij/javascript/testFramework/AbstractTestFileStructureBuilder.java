package com.intellij.javascript.testFramework;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSTestFileType;
import com.intellij.openapi.util.Key;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the suites and tests of one test framework in test files.
 *
 * @param <T> the structure it builds
 */
public abstract class AbstractTestFileStructureBuilder<T extends AbstractTestFileStructure> {
  /**
   * Each builder instance gets a key of its own; the name only labels it.
   */
  @NotNull private final Key<CachedValue<T>> myCacheKey = Key.create(getClass().getName() + ".structure");

  /**
   * The structure of the file as it is now, built anew only after the file has changed.
   */
  @NotNull
  public T fetchCachedTestFileStructure(@NotNull JSFile file) {
    // The value depends on the file alone, so it is rebuilt after the file changes, and the same
    // instance is returned until then.
    return CachedValuesManager.getCachedValue(file, myCacheKey,
                                              () -> CachedValueProvider.Result.create(buildTestFileStructure(file), file));
  }

  @NotNull
  public abstract T buildTestFileStructure(@NotNull JSFile file);

  /**
   * What a file with a structure that is not empty holds.
   */
  @NotNull
  public abstract JSTestFileType getTestFileType();
}
