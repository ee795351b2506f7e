// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.resolve;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Resolves references through their resolvers. Nothing is cached here; a reference that is being
 * resolved already on this thread, as complete or as incomplete code, resolves to null when asked
 * again the same way and recursion is to be prevented (a complete resolve may ask the incomplete one).
 */
public class ResolveCache {
  private static final ThreadLocal<Set<List<Object>>> ourResolving = ThreadLocal.withInitial(HashSet::new);

  @FunctionalInterface
  public interface AbstractResolver<TRef extends PsiReference, TResult> {
    TResult resolve(@NotNull TRef ref, boolean incompleteCode);
  }

  @FunctionalInterface
  public interface PolyVariantResolver<T extends PsiPolyVariantReference> extends AbstractResolver<T, ResolveResult[]> {
    @Override
    @NotNull
    ResolveResult[] resolve(@NotNull T t, boolean incompleteCode);
  }

  @NotNull
  public static ResolveCache getInstance(@NotNull Project project) {
    // A new, empty instance each call; the IDE keeps one cache per project.
    return new ResolveCache();
  }

  @Nullable
  public <TRef extends PsiReference, TResult> TResult resolveWithCaching(@NotNull TRef ref,
                                                                         @NotNull AbstractResolver<TRef, TResult> resolver,
                                                                         boolean needToPreventRecursion,
                                                                         boolean incompleteCode) {
    if (!needToPreventRecursion) return resolver.resolve(ref, incompleteCode);
    Set<List<Object>> resolving = ourResolving.get();
    List<Object> key = List.of(ref, incompleteCode);
    if (!resolving.add(key)) return null;
    try {
      return resolver.resolve(ref, incompleteCode);
    }
    finally {
      resolving.remove(key);
    }
  }

  @NotNull
  public <T extends PsiPolyVariantReference> ResolveResult[] resolveWithCaching(@NotNull T ref,
                                                                                @NotNull PolyVariantResolver<T> resolver,
                                                                                boolean needToPreventRecursion,
                                                                                boolean incompleteCode) {
    ResolveResult[] result = resolveWithCaching(ref, (AbstractResolver<T, ResolveResult[]>)resolver, needToPreventRecursion, incompleteCode);
    return result == null ? ResolveResult.EMPTY_ARRAY : result;
  }
}
