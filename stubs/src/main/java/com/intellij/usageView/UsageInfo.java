// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.usageView;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * A usage found by a search: the element that holds it, the reference when there is one, and the
 * range of the usage in the element.
 */
public class UsageInfo {
  public static final UsageInfo[] EMPTY_ARRAY = new UsageInfo[0];

  private final PsiElement myElement;
  private final PsiReference myReference;
  private final TextRange myRangeInElement;
  public final boolean isNonCodeUsage;
  private boolean myDynamicUsage;

  public UsageInfo(@NotNull PsiElement element, int startOffset, int endOffset, boolean isNonCodeUsage) {
    myElement = element;
    myReference = null;
    myRangeInElement = new TextRange(startOffset, endOffset);
    this.isNonCodeUsage = isNonCodeUsage;
  }

  public UsageInfo(@NotNull PsiElement element, boolean isNonCodeUsage) {
    this(element, 0, element.getTextLength(), isNonCodeUsage);
  }

  public UsageInfo(@NotNull PsiElement element) {
    this(element, false);
  }

  public UsageInfo(@NotNull PsiReference reference) {
    myElement = reference.getElement();
    myReference = reference;
    myRangeInElement = reference.getRangeInElement();
    isNonCodeUsage = false;
  }

  @Nullable
  public PsiElement getElement() {
    return myElement != null && myElement.isValid() ? myElement : null;
  }

  @Nullable
  public PsiReference getReference() {
    return myReference;
  }

  @Nullable
  public TextRange getRangeInElement() {
    return myRangeInElement;
  }

  @Nullable
  public PsiFile getFile() {
    PsiElement element = getElement();
    return element == null ? null : element.getContainingFile();
  }

  @Nullable
  public VirtualFile getVirtualFile() {
    PsiFile file = getFile();
    return file == null ? null : file.getVirtualFile();
  }

  public boolean isValid() {
    return getElement() != null;
  }

  public boolean isDynamicUsage() {
    return myDynamicUsage;
  }

  public void setDynamicUsage(boolean dynamicUsage) {
    myDynamicUsage = dynamicUsage;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    UsageInfo info = (UsageInfo)o;
    return isNonCodeUsage == info.isNonCodeUsage &&
           Objects.equals(myElement, info.myElement) &&
           Objects.equals(myRangeInElement, info.myRangeInElement);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myElement, myRangeInElement, isNonCodeUsage);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myElement + ", " + myRangeInElement + ")";
  }
}
