// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.usageView;

import com.intellij.openapi.util.ProperTextRange;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * A usage found by a search: the element that holds it, the reference when there is one, and the
 * range of the usage in the element.
 */
public class UsageInfo {
  public static final UsageInfo[] EMPTY_ARRAY = new UsageInfo[0];

  /**
   * Kept as the element itself, with a fixed range; the IDE holds smart pointers that follow the
   * element and its range through edits.
   */
  private final PsiElement myElement;
  private final PsiReference myReference;
  private final ProperTextRange myRangeInElement;
  public final boolean isNonCodeUsage;
  private boolean myDynamicUsage;

  public UsageInfo(@NotNull PsiElement element, int startOffset, int endOffset, boolean isNonCodeUsage) {
    myElement = element;
    myReference = null;
    myRangeInElement = new ProperTextRange(startOffset, endOffset);
    this.isNonCodeUsage = isNonCodeUsage;
  }

  public UsageInfo(@NotNull PsiElement element, boolean isNonCodeUsage) {
    this(element, 0, element.getTextLength(), isNonCodeUsage);
  }

  /**
   * A usage at a reference, or at a whole element that is not one. (An element that is also a
   * reference, such as a reference expression, is taken as the reference.)
   */
  public UsageInfo(@NotNull Object referenceOrElement) {
    if (referenceOrElement instanceof PsiReference) {
      PsiReference reference = (PsiReference)referenceOrElement;
      myElement = reference.getElement();
      myReference = reference;
      TextRange range = reference.getRangeInElement();
      myRangeInElement = new ProperTextRange(range.getStartOffset(), range.getEndOffset());
    }
    else {
      PsiElement element = (PsiElement)referenceOrElement;
      myElement = element;
      myReference = null;
      myRangeInElement = new ProperTextRange(0, element.getTextLength());
    }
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
  public ProperTextRange getRangeInElement() {
    return myRangeInElement;
  }

  @NotNull
  public Project getProject() {
    return myElement.getProject();
  }

  @NotNull
  public SmartPsiElementPointer<?> getSmartPointer() {
    // Creates a new pointer on each call; the IDE's UsageInfo makes one when constructed and
    // returns that same pointer.
    return SmartPointerManager.getInstance(getProject()).createSmartPsiElementPointer(myElement);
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
