// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The name of a stub index; one instance per name.
 */
public final class StubIndexKey<K, Psi extends PsiElement> {
  private static final Map<String, StubIndexKey<?, ?>> ourKeys = new ConcurrentHashMap<>();

  private final String myName;

  private StubIndexKey(@NotNull String name) {
    myName = name;
  }

  @NotNull
  public static <K, Psi extends PsiElement> StubIndexKey<K, Psi> createIndexKey(@NonNls @NotNull String name) {
    //noinspection unchecked
    return (StubIndexKey<K, Psi>)ourKeys.computeIfAbsent(name, StubIndexKey::new);
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return myName;
  }
}
