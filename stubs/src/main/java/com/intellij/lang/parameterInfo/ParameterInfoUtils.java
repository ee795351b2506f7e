// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.parameterInfo;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers of parameter info handlers.
 */
public final class ParameterInfoUtils {
  private ParameterInfoUtils() {
  }

  /** The closest element of the class that holds the element at the offset (or just before it). */
  @Nullable
  public static <T extends PsiElement> T findParentOfType(PsiFile file, int offset, Class<T> parentClass) {
    if (file == null) return null;
    PsiElement element = file.findElementAt(offset);
    if (element == null && offset > 0) element = file.findElementAt(offset - 1);
    for (PsiElement e = element; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      if (parentClass.isInstance(e)) return parentClass.cast(e);
    }
    return null;
  }

  /** The number of delimiters among the children of the list that end before the offset. */
  public static int getCurrentParameterIndex(@NotNull ASTNode argList, int offset, @NotNull IElementType delimiterType) {
    int index = 0;
    for (ASTNode child = argList.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getStartOffset() >= offset) break;
      if (child.getElementType() == delimiterType) index++;
    }
    return index;
  }
}
