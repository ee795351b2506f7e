// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.scope;

import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives the declarations that a scope offers; returning false from execute stops the walk.
 */
public interface PsiScopeProcessor {
  interface Event {
    Event SET_DECLARATION_HOLDER = new Event() {
      @Override
      public String toString() {
        return "SET_DECLARATION_HOLDER";
      }
    };
  }

  boolean execute(@NotNull PsiElement element, @NotNull ResolveState state);

  @Nullable
  default <T> T getHint(@NotNull Key<T> hintKey) {
    return null;
  }

  default void handleEvent(@NotNull Event event, @Nullable Object associated) {
  }
}
