// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.paths;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class PathReferenceManager {
  private static final PathReferenceManager INSTANCE = new PathReferenceManager();

  @NotNull
  public static PathReferenceManager getInstance() {
    return INSTANCE;
  }

  public PsiReference @NotNull [] createReferences(@NotNull PsiElement psiElement, boolean soft, boolean endingSlashNotAllowed,
                                                    boolean relativePathsAllowed, PathReferenceProvider... additionalProviders) {
    List<PsiReference> references = new ArrayList<>();
    // Only the providers passed in are asked here; the host also adds its own path references and
    // honours the slash and relative-path flags, which this stub ignores.
    for (PathReferenceProvider provider : additionalProviders) {
      provider.createReferences(psiElement, references, soft);
    }
    return references.toArray(PsiReference.EMPTY_ARRAY);
  }
}
