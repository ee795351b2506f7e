package com.intellij.lang.javascript.refactoring.util;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.util.MoveRenameUsageInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference to a class member that moves to another class. When the reference has to be
 * qualified with the member's new class, that class is given.
 */
public class JSMemberUsageInfo extends MoveRenameUsageInfo {
  @NotNull public final JSAttributeListOwner member;
  /**
   * The expression that gets qualified when the member moves.
   */
  @NotNull public final JSReferenceExpression reference;
  /**
   * Null when the reference can stay as it is; the qualifying step then skips it.
   */
  @Nullable public final JSClass qualifierClass;

  public JSMemberUsageInfo(@NotNull JSAttributeListOwner member,
                           @NotNull JSReferenceExpression reference,
                           @Nullable JSClass qualifierClass,
                           @NotNull PsiReference psiReference) {
    // The member is the element this usage refers to.
    super(psiReference, member);
    this.member = member;
    this.reference = reference;
    this.qualifierClass = qualifierClass;
  }
}
