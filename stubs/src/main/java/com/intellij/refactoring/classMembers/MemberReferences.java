// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashSet;
import java.util.Set;

final class MemberReferences {
  private MemberReferences() {
  }

  /**
   * The candidates, other than the member itself, that references inside the member resolve to.
   */
  @NotNull
  static <T extends PsiElement> Set<T> usedMembers(@NotNull T member, @NotNull Set<T> candidates) {
    Set<T> result = new LinkedHashSet<>();
    PsiTreeUtil.processElements(member, element -> {
      for (PsiReference reference : element.getReferences()) {
        PsiElement resolved = reference.resolve();
        if (resolved != null && resolved != member && candidates.contains(resolved)) {
          //noinspection unchecked
          result.add((T)resolved);
        }
      }
      return true;
    });
    return result;
  }
}
