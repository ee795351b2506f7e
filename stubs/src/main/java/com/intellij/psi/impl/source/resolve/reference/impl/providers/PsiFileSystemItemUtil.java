// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class PsiFileSystemItemUtil {
  /**
   * The path from the directory of src to dst, with "../" for each level up, or null when they
   * have no common directory.
   */
  @Nullable
  public static String findRelativePath(@NotNull PsiFileSystemItem src, @NotNull PsiFileSystemItem dst) {
    List<PsiFileSystemItem> srcChain = chain(src.isDirectory() ? src : src.getParent());
    List<PsiFileSystemItem> dstChain = chain(dst);
    int common = 0;
    while (common < srcChain.size() && common < dstChain.size() && srcChain.get(common).equals(dstChain.get(common))) {
      common++;
    }
    if (common == 0) return null;
    StringBuilder path = new StringBuilder();
    for (int i = common; i < srcChain.size(); i++) {
      path.append("../");
    }
    for (int i = common; i < dstChain.size(); i++) {
      path.append(dstChain.get(i).getName());
      if (i < dstChain.size() - 1) path.append('/');
    }
    return path.toString();
  }

  @NotNull
  private static List<PsiFileSystemItem> chain(@Nullable PsiFileSystemItem item) {
    List<PsiFileSystemItem> result = new ArrayList<>();
    for (PsiFileSystemItem e = item; e != null; e = e.getParent()) {
      result.add(0, e);
    }
    return result;
  }
}
