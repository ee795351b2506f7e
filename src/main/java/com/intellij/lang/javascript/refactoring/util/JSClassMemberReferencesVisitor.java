/*
 * Recursive walker that resolves each reference expression it meets. It hands the references that
 * point at members of the given class, or of one of its parent classes, to the subclass's
 * visitMemberReference. Subclasses supply only that callback and read the class through
 * getJSClass.
 */
package com.intellij.lang.javascript.refactoring.util;

import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Walks code and reports each reference to a member of the given class (or of its supertypes, as
 * seen from it).
 */
public abstract class JSClassMemberReferencesVisitor extends JSRecursiveWalkingElementVisitor {
  private final JSClass myClass;

  protected JSClassMemberReferencesVisitor(@NotNull JSClass aClass) {
    myClass = aClass;
  }

  @NotNull
  protected JSClass getJSClass() {
    return myClass;
  }

  @Override
  public void visitJSReferenceExpression(@NotNull JSReferenceExpression expression) {
    // Calling super first keeps the base visitor's handling of this expression before the
    // reference itself is checked.
    super.visitJSReferenceExpression(expression);
    PsiElement resolved = expression.resolve();
    // Skips references that resolve to nothing or to a non-member, and references to the visited
    // class itself, since naming the class is not a member use.
    if (!(resolved instanceof JSAttributeListOwner) || resolved instanceof JSClass && resolved == myClass) return;
    JSClass memberClass = JSUtils.getMemberContainingClass(resolved);
    // A member counts when its containing class is the visited class or a parent of it, so
    // inherited members are reported too; members of unrelated classes are skipped.
    if (memberClass != null && (myClass.isEquivalentTo(memberClass) || JSInheritanceUtil.isParentClass(myClass, memberClass))) {
      visitMemberReference((JSAttributeListOwner)resolved, expression);
    }
  }

  protected abstract void visitMemberReference(@NotNull JSAttributeListOwner classMember,
                                               @NotNull JSReferenceExpression classMemberReference);
}
