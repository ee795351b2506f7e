// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.usageView;

import com.intellij.psi.ElementDescriptionUtil;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashSet;
import java.util.Set;

public final class UsageViewUtil {
  private UsageViewUtil() {
  }

  /**
   * The usages without repeats, first occurrences kept in order.
   */
  public static UsageInfo @NotNull [] removeDuplicatedUsages(UsageInfo @NotNull [] usages) {
    Set<UsageInfo> set = new LinkedHashSet<>();
    for (UsageInfo usage : usages) {
      set.add(usage);
    }
    return set.toArray(UsageInfo.EMPTY_ARRAY);
  }

  @NotNull
  public static String getType(@NotNull PsiElement element) {
    return ElementDescriptionUtil.getElementDescription(element, UsageViewTypeLocation.INSTANCE);
  }

  @NotNull
  public static String getLongName(@NotNull PsiElement element) {
    return ElementDescriptionUtil.getElementDescription(element, UsageViewLongNameLocation.INSTANCE);
  }
}
