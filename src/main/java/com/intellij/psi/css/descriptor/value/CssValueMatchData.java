package com.intellij.psi.css.descriptor.value;

import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The result of matching the elements of a value against a grammar node: whether the node matched,
 * which elements it took, and the results of its child nodes.
 */
public class CssValueMatchData {
  @NotNull private final CssValueDescriptor myDescriptor;
  private final boolean myMatched;
  @NotNull private final List<PsiElement> myMatchedElements;
  @NotNull private final List<CssValueMatchData> myChildren;

  public CssValueMatchData(@NotNull CssValueDescriptor descriptor,
                           boolean matched,
                           @NotNull List<PsiElement> matchedElements,
                           @NotNull List<CssValueMatchData> children) {
    // The lists are kept as passed, not copied, so callers should not change them afterwards.
    myDescriptor = descriptor;
    myMatched = matched;
    myMatchedElements = matchedElements;
    myChildren = children;
  }

  @NotNull
  public static CssValueMatchData notMatched(@NotNull CssValueDescriptor descriptor, @NotNull List<PsiElement> matchedElements) {
    // No children, so findDeepestNotMatchedData returns the node itself.
    return new CssValueMatchData(descriptor, false, matchedElements, Collections.emptyList());
  }

  @NotNull
  public CssValueDescriptor getDescriptor() {
    return myDescriptor;
  }

  public boolean isMatched() {
    return myMatched;
  }

  /**
   * The elements of the value this node took, in order.
   */
  @NotNull
  public List<PsiElement> getMatchedElements() {
    return myMatchedElements;
  }

  @NotNull
  public List<CssValueMatchData> getChildren() {
    return myChildren;
  }

  /**
   * The last element this node took, null when it took none.
   */
  @Nullable
  public PsiElement getLastMatchedElement() {
    return ContainerUtil.getLastItem(myMatchedElements);
  }

  /**
   * For a failed match, the innermost node that failed (this one when no child failed); null for a
   * successful match.
   */
  @Nullable
  public CssValueMatchData findDeepestNotMatchedData() {
    if (myMatched) return null;
    // Only the first failed child is followed; a group whose second child failed leads into that
    // child.
    for (CssValueMatchData child : myChildren) {
      if (!child.isMatched()) {
        return child.findDeepestNotMatchedData();
      }
    }
    return this;
  }

  /**
   * The innermost grammar node that took the element, null when none did.
   */
  @Nullable
  public CssValueDescriptor findDeepestDescriptorForElement(@NotNull PsiElement element) {
    // Children are searched first so the innermost node wins; among siblings the first that took
    // the element does.
    for (CssValueMatchData child : myChildren) {
      CssValueDescriptor result = child.findDeepestDescriptorForElement(element);
      if (result != null) return result;
    }
    return myMatchedElements.contains(element) ? myDescriptor : null;
  }

  @Override
  public String toString() {
    // Such as "matched <length> 2": state, node and how many elements it took.
    return (myMatched ? "matched " : "not matched ") + myDescriptor.getPresentableName() + " " + myMatchedElements.size();
  }
}
