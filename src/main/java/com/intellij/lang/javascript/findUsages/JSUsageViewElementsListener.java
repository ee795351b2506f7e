/*
 * Flags JavaScript usages whose reference does not resolve strictly to the searched element as
 * dynamic. It then excludes such usages by default in the refactoring preview tab. Both hooks
 * unwrap the UsageInfo from a UsageInfo2UsageAdapter and defer to the public
 * isJavaScriptDynamicUsage. That method extracts the single reference matching the usage's text
 * range and tests it against the view's targets. Usages of any other class are left as they are.
 */
package com.intellij.lang.javascript.findUsages;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.impl.JSPropertyNameReference;
import com.intellij.lang.javascript.psi.resolve.JSReferenceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.util.ProperTextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.PsiElementUsageTarget;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageInfo2UsageAdapter;
import com.intellij.usages.UsageTarget;
import com.intellij.usages.UsageView;
import com.intellij.usages.impl.UsageViewElementsListener;
import com.intellij.usages.impl.UsageViewImpl;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSUsageViewElementsListener implements UsageViewElementsListener {
  @Override
  public void beforeUsageAdded(@NotNull UsageView view, @NotNull Usage usage) {
    if (!(usage instanceof UsageInfo2UsageAdapter)) {
      return;
    }
    UsageInfo usageInfo = ((UsageInfo2UsageAdapter)usage).getUsageInfo();
    // The flag set here is read back by isExcludedByDefault.
    if (isJavaScriptDynamicUsage(view, usageInfo)) {
      usageInfo.setDynamicUsage(true);
    }
  }

  @Override
  public boolean isExcludedByDefault(@NotNull UsageView view, @NotNull Usage usage) {
    // Exclusion applies only in a view whose tab text equals the refactoring usage-view title;
    // views with any other tab text never exclude a usage.
    if (!RefactoringBundle.message("usageView.tabText").equals(view.getPresentation().getTabText())) {
      return false;
    }
    if (!(usage instanceof UsageInfo2UsageAdapter)) {
      return false;
    }

    UsageInfo usageInfo = ((UsageInfo2UsageAdapter)usage).getUsageInfo();
    // Both the stored flag and a fresh check must hold. A usage flagged dynamic elsewhere but
    // resolving strictly here therefore stays included.
    return usageInfo.isDynamicUsage() && isJavaScriptDynamicUsage(view, usageInfo);
  }

  private static boolean isJavaScriptDynamicUsage(@NotNull UsageView usageView, @NotNull UsageInfo usageInfo) {
    List<PsiElement> targets;
    // Only UsageViewImpl exposes targets. Targets that are not PSI element targets, or whose
    // element is null, are dropped. Other views give an empty list, which skips the per-target
    // check below.
    if (usageView instanceof UsageViewImpl) {
      UsageTarget[] usageTargets = ((UsageViewImpl)usageView).getTargets();
      targets = ContainerUtil.mapNotNull(usageTargets, usageTarget ->
        usageTarget instanceof PsiElementUsageTarget ? ((PsiElementUsageTarget)usageTarget).getElement() : null
      );
    }
    else {
      targets = Collections.emptyList();
    }
    return isJavaScriptDynamicUsage(usageInfo, targets);
  }

  /**
   * Returns true for a dummy resolve or a non-strict resolve. It also returns true for a
   * JSReferenceExpression that reaches every target while JSReferenceUtil confirms none of them by
   * name. A null reference, from zero or several matching references, gives false.
   */
  public static boolean isJavaScriptDynamicUsage(@NotNull UsageInfo usageInfo, @NotNull Collection<PsiElement> targets) {
    PsiReference reference = extractReference(usageInfo);

    if (reference instanceof JSReferenceExpression && JSResolveUtil.isDummyResolve((JSReferenceExpression)reference)) {
      return true;
    }
    if (reference instanceof JSPropertyNameReference && JSResolveUtil.isDummyResolve((JSPropertyNameReference)reference)) {
      return true;
    }

    if (reference != null && !JSResolveUtil.isResolveStrict(reference)) {
      return true;
    }
    if (reference instanceof JSReferenceExpression) {
      JSReferenceExpression referenceExpression = (JSReferenceExpression)reference;
      if (JSResolveUtil.isDummyResolve(referenceExpression)) {
        return true;
      }
      final String referenceName = referenceExpression.getReferenceName();
      // With one target, for example, the usage is dynamic only if the reference reaches it but
      // JSReferenceUtil does not match it by name. A target the reference does not reach, or one
      // matched by name, makes the usage non-dynamic. With no targets or no name, the result is
      // false.
      if (!targets.isEmpty() && referenceName != null) {
        for (PsiElement target : targets) {
          if (!referenceExpression.isReferenceTo(target)) {
            return false;
          }
          if (JSReferenceUtil.isReferenceTo(referenceExpression, referenceName, target)) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }

  @Nullable
  private static PsiReference extractReference(@NotNull UsageInfo usageInfo) {
    PsiElement usageInfoElement = usageInfo.getElement();
    if (!(usageInfoElement instanceof JSElement)) return null;

    ProperTextRange rangeInElement = usageInfo.getRangeInElement();
    if (rangeInElement == null) return null;

    PsiReference suitableReference = null;
    for (PsiReference ref : usageInfoElement.getReferences()) {
      if (rangeInElement.equals(ref.getRangeInElement())) {
        if (suitableReference != null) {
          return null; //more than one reference fits UsageInfo text range
        }
        else {
          suitableReference = ref;
        }
      }
    }

    return suitableReference;
  }
}
