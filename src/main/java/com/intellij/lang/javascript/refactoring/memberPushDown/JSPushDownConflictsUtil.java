/*
 * Gathers the conflicts of a push-down into a MultiMap from element to message. Only checked
 * members that are not classes count as moved. For members staying in the source class, it reports
 * their uses of moved members that are not marked abstract. It reports once when a moved instance
 * member is reached through a qualifier whose type fails the inheritance check against the source
 * class. Then, for every class in superClasses, it reports name clashes and the accessibility of
 * references leaving each moved member.
 */
package com.intellij.lang.javascript.refactoring.memberPushDown;

import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.ActionScriptResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.refactoring.util.JSClassMemberReferencesVisitor;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfo;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringConflictsUtil;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSPushDownConflictsUtil {

    public static MultiMap<PsiElement,String> checkConflicts(JSClass subclass, JSMemberInfo[] infos, Collection<? extends JSClass> superClasses, @NotNull JSVisibilityUtil.Options options) {
        MultiMap<PsiElement,String> conflicts = new MultiMap<PsiElement, String>();
        final Collection<JSAttributeListOwner> members = new HashSet<JSAttributeListOwner>();
        final Collection<JSAttributeListOwner> toMakeAbstract = new HashSet<JSAttributeListOwner>();
        // The member is read as a JSAttributeListOwner before the checked test, so every info's
        // member must be one. Only checked non-class members are moved. Members marked to become
        // abstract are also tracked separately.
        for (JSMemberInfo info : infos) {
            final JSAttributeListOwner member = info.getMember();
            if (info.isChecked() && !(info.getMember() instanceof JSClass)) {
                members.add(member);
                if (info.isToAbstract()) toMakeAbstract.add(member);
            }
        }
        // Only members that stay in the source class are scanned, since references among moved
        // members move with them.
        for (JSFunction method : subclass.getFunctions()) {
            if (!members.contains(method)) checkIncomingRefsFromUntouchedMember(subclass, members, toMakeAbstract, method, conflicts);
        }

        for (JSField field : subclass.getFields()) {
            if (!members.contains(field)) checkIncomingRefsFromUntouchedMember(subclass, members, toMakeAbstract, field, conflicts);
        }

        // At most one class-level entry is added, because the search stops at the first matching
        // reference.
        if (checkIncomingReferencesToBaseClassExist(subclass, members)) {
            conflicts.putValue(subclass, RefactoringBundle.message("pushed.members.will.not.be.visible.from.certain.call.sites"));
        }


        final Set<JSClass> traverseClasses = new HashSet<JSClass>();
        // Each target is checked on its own, so a clash present in two targets yields two entries.
        for (final JSClass superClass : superClasses) {
            for (JSAttributeListOwner member : members) {
                checkMemberExistsInTargetClass(subclass, superClass, member, conflicts);
            }
            for (JSAttributeListOwner member : members) {
                // References made from a moved member are checked for accessibility from the
                // target. The whole moved set is passed along together with the caller's
                // visibility options.
                JSRefactoringConflictsUtil.checkOutgoingReferencesAccessibility(member, members, superClass, true, conflicts,
                                                                                    Conditions.<PsiElement>alwaysTrue(), options);
            }
        }
        return conflicts;
    }

    /**
     * Visits references to members of the source class inside a member that stays. A reference
     * inside the referenced member itself is ignored. A referenced member that is moved and not
     * marked abstract adds a capitalized message keyed by the staying member, so one member can
     * collect several entries.
     */
    private static void checkIncomingRefsFromUntouchedMember(final JSClass subclass, final Collection<JSAttributeListOwner> members, final Collection<JSAttributeListOwner> toMakeAbstract, final JSAttributeListOwner member,
                                                final MultiMap<PsiElement, String> conflicts) {
      member.accept(new JSClassMemberReferencesVisitor(subclass) {
        @Override
        protected void visitMemberReference(@NotNull JSAttributeListOwner memberReference, @NotNull JSReferenceExpression referenceExpression) {
          if (PsiTreeUtil.isAncestor(memberReference, referenceExpression, false)) return;
          if (members.contains(memberReference) && !toMakeAbstract.contains(memberReference)) {
            String message = RefactoringBundle.message("0.uses.1.which.is.pushed.down", RefactoringUIUtil.getDescription(member, false), RefactoringUIUtil.getDescription(memberReference, false));
            conflicts.putValue(member, CommonRefactoringUtil.capitalize(message));
          }
        }
      });
    }

    /**
     * Static members are skipped, as are references inside the member itself,
     * non-reference-expression usages and unqualified references. For a qualified reference such
     * as x.foo, the qualifier's type name is resolved to a class through the ECMAScript 4
     * dialect's class resolver. If the inheritance check between that class and the source class
     * fails, the method returns true at once. It returns false when no reference fails the check.
     */
    private static boolean checkIncomingReferencesToBaseClassExist(final JSClass subclass,
                                                                   Collection<JSAttributeListOwner> membersToPushDown) {
        for (final JSAttributeListOwner member : membersToPushDown) {
            if (member.getAttributeList().hasModifier(JSAttributeList.ModifierType.STATIC)) continue;
            for (PsiReference ref : ReferencesSearch.search(member, member.getUseScope(), false)) {
                final PsiElement e = ref.getElement();
                if (PsiTreeUtil.isAncestor(member, e, true)) continue;
                if (!(e instanceof JSReferenceExpression)) continue;
                JSReferenceExpression refExpr = (JSReferenceExpression)e;

                if (refExpr.getQualifier() != null) {
                    String classType = ActionScriptResolveUtil.getQualifiedExpressionType(((JSReferenceExpression)e).getQualifier(), refExpr.getContainingFile());
                    JSClassResolver resolver = JSDialectSpecificHandlersFactory.forLanguage(JavaScriptSupportLoader.ECMA_SCRIPT_L4).getClassResolver();
                    final JSClass parentClassForExpressionType = (JSClass) resolver.findClassByQName(classType, refExpr.getResolveScope());
                    if (!JSInheritanceUtil.isParentClass(parentClassForExpressionType, subclass)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A field conflicts with any field of the same name in the target, and the entry is keyed by
     * the existing field. A function conflicts with a same-named function only when the target is
     * not an interface, and the entry is keyed by that function. Other member kinds add nothing.
     */
    private static void checkMemberExistsInTargetClass(JSClass baseClass, final JSClass implementeeClass, JSAttributeListOwner member, final MultiMap<PsiElement, String> conflicts) {
        if (member instanceof JSField) {
            String name = member.getName();
            final JSField field = implementeeClass.findFieldByName(name);
            if (field != null) {
                String message = RefactoringBundle.message("0.already.contains.a.1",
                                                           RefactoringUIUtil.getDescription(implementeeClass, false),
                                                           RefactoringUIUtil.getDescription(member, false));
                conflicts.putValue(field, CommonRefactoringUtil.capitalize(message));
            }
        }
        else if (member instanceof JSFunction) {
            if (!implementeeClass.isInterface()) {
                final JSFunction overrider = implementeeClass.findFunctionByName(member.getName());
                if (overrider != null) {
                    String message = RefactoringBundle.message("0.is.already.overridden.in.1",
                                                               RefactoringUIUtil.getDescription(member, true),
                                                               RefactoringUIUtil.getDescription(implementeeClass, false));
                    conflicts.putValue(overrider, CommonRefactoringUtil.capitalize(message));
                }
            }
        }
    }
}
