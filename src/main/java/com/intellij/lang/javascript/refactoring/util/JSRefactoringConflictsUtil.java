package com.intellij.lang.javascript.refactoring.util;

import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Conflicts class refactorings (pull up, push down, extract super, change signature, inline) look
 * for: a member that already exists in the target class, and members that would no longer be
 * accessible from where they are used once moved or given another visibility.
 */
public final class JSRefactoringConflictsUtil {
  private JSRefactoringConflictsUtil() {
  }

  /**
   * Reports a member of the same name and kind the target class already has.
   */
  public static void checkMemberExist(@NotNull JSAttributeListOwner member,
                                      @Nullable JSClass targetClass,
                                      @NotNull MultiMap<PsiElement, String> conflicts) {
    // Without a target class there is nothing to clash with.
    if (targetClass == null) return;
    JSAttributeListOwner existing = getConflictingMember(member, targetClass);
    if (existing == null) return;
    String message = RefactoringBundle.message("0.already.contains.a.1", JSRefactoringUtil.getKindAndLongName(targetClass),
                                               JSRefactoringUtil.getKindAndLongName(member));
    // Keyed by the existing member, so the conflict points into the target class.
    conflicts.putValue(existing, StringUtil.capitalize(message));
  }

  /**
   * The member of the target class the given member would clash with: a function of the same name
   * and kind (accessors of a property count separately), or a field of the same name.
   */
  @Nullable
  public static JSAttributeListOwner getConflictingMember(@NotNull JSAttributeListOwner member, @NotNull JSClass targetClass) {
    String name = member.getName();
    // A member without a name clashes with nothing.
    if (name == null) return null;
    // Members that are neither functions nor fields never clash.
    JSAttributeListOwner existing = null;
    if (member instanceof JSFunction) {
      // The kind is part of the match, so a getter and a setter of one property are told apart.
      existing = targetClass.findFunctionByNameAndKind(name, ((JSFunction)member).getKind());
    }
    else if (member instanceof JSVariable) {
      existing = targetClass.findFieldByName(name);
    }
    // Finding the member itself, when it already lives in the target class, is no conflict.
    return existing != null && existing != member ? existing : null;
  }

  /**
   * Checks that the member, living in {@code targetClass} (null: where it is) with the given
   * visibility, can be used at {@code place}.
   *
   * @param newVisibility          the name of an access type, {@link JSVisibilityUtil#ESCALATE_VISIBILITY}
   *                               (the visibility will be raised as far as needed), or null for
   *                               the member's current visibility
   * @param skipUsagesInsideMember uses of the member within its own declaration are no conflict
   */
  public static void checkAccessibility(@NotNull JSAttributeListOwner member,
                                        @Nullable JSClass targetClass,
                                        @Nullable String newVisibility,
                                        @Nullable PsiElement place,
                                        @NotNull MultiMap<PsiElement, String> conflicts,
                                        boolean skipUsagesInsideMember,
                                        @NotNull JSVisibilityUtil.Options options) {
    // A missing or no longer valid place cannot be checked.
    if (place == null || !place.isValid()) return;
    // The check is not strict, so the declaration itself counts as inside the member.
    if (skipUsagesInsideMember && PsiTreeUtil.isAncestor(member, place, false)) return;
    // A visibility that will be raised as far as needed never conflicts.
    if (JSVisibilityUtil.ESCALATE_VISIBILITY.equals(newVisibility)) return;

    JSAttributeList.AccessType accessType = getAccessType(member, newVisibility);
    // An unrecognised visibility name, or a member without an attribute list, yields no conflict.
    if (accessType == null || JSVisibilityUtil.isAccessible(member, accessType, targetClass, place, options)) return;

    // The message names the enclosing function or class, else the file, else the place itself.
    PsiElement container = getContainerForDescription(place);
    String message = RefactoringBundle.message("0.with.1.visibility.is.not.accessible.from.2",
                                               JSRefactoringUtil.getKindAndLongName(member),
                                               JSFormatUtil.formatVisibility(accessType, member),
                                               RefactoringUIUtil.getDescription(container, true));
    // Keyed by the member, so every place it cannot be reached from gathers under one entry.
    conflicts.putValue(member, StringUtil.capitalize(message));
  }

  @Nullable
  private static JSAttributeList.AccessType getAccessType(@NotNull JSAttributeListOwner member, @Nullable String visibility) {
    if (visibility == null) {
      JSAttributeList attributeList = member.getAttributeList();
      return attributeList != null ? attributeList.getAccessType() : null;
    }
    for (JSAttributeList.AccessType type : JSAttributeList.AccessType.values()) {
      // Either the enum constant's name or its visibility keyword is accepted; matching is
      // case-sensitive.
      if (type.name().equals(visibility) || JSVisibilityUtil.getVisibilityKeyword(type).equals(visibility)) return type;
    }
    return null;
  }

  @NotNull
  private static PsiElement getContainerForDescription(@NotNull PsiElement place) {
    // Whichever of a function or a class encloses the place most closely.
    PsiElement container = PsiTreeUtil.getParentOfType(place, JSFunction.class, JSClass.class);
    if (container != null) return container;
    PsiFile file = place.getContainingFile();
    return file != null ? file : place;
  }

  /**
   * Checks the uses of moved members (see {@link JSRefactoringUtil#getUsages}) against the
   * members' place in the target class.
   */
  public static void checkIncomingReferencesAccessibility(UsageInfo @NotNull [] usages,
                                                          @Nullable JSClass targetClass,
                                                          @Nullable String newVisibility,
                                                          @NotNull MultiMap<PsiElement, String> conflicts,
                                                          @NotNull JSVisibilityUtil.Options options) {
    for (UsageInfo usage : usages) {
      if (!(usage instanceof JSMemberUsageInfo)) continue;
      JSMemberUsageInfo memberUsage = (JSMemberUsageInfo)usage;
      // Uses inside the member itself move with it and are skipped.
      checkAccessibility(memberUsage.member, targetClass, newVisibility, memberUsage.getElement(), conflicts, true, options);
    }
  }

  /**
   * Checks that what the member refers to stays accessible once the member is in the target class.
   *
   * @param skipMovedMembers references to members moved along are no conflict: they move too
   * @param filter           which referenced elements to check
   */
  public static void checkOutgoingReferencesAccessibility(@NotNull JSAttributeListOwner member,
                                                          @NotNull Collection<? extends JSAttributeListOwner> movedMembers,
                                                          @NotNull JSClass targetClass,
                                                          boolean skipMovedMembers,
                                                          @NotNull MultiMap<PsiElement, String> conflicts,
                                                          @NotNull Condition<? super PsiElement> filter,
                                                          @NotNull JSVisibilityUtil.Options options) {
    // The member is both the scope scanned and the declaration whose own parts are skipped.
    checkReferencesIn(member, member, movedMembers, targetClass, skipMovedMembers, conflicts, filter, options);
  }

  /**
   * Like {@link #checkOutgoingReferencesAccessibility}, for the types in a method's signature only
   * (when just the signature moves, e.g. into an interface).
   */
  public static void checkOutgoingReferencesInSignatureAccessibility(@NotNull JSFunction method,
                                                                     @NotNull JSClass targetClass,
                                                                     boolean skipMovedMembers,
                                                                     @NotNull MultiMap<PsiElement, String> conflicts,
                                                                     @NotNull JSVisibilityUtil.Options options) {
    // In a signature every referenced element is checked, with no filter.
    Condition<PsiElement> all = element -> true;
    if (method.getParameterList() != null) {
      checkReferencesIn(method.getParameterList(), method, Collections.emptyList(), targetClass, skipMovedMembers, conflicts, all, options);
    }
    PsiElement returnType = method.getReturnTypeElement();
    if (returnType != null) {
      checkReferencesIn(returnType, method, Collections.emptyList(), targetClass, skipMovedMembers, conflicts, all, options);
    }
  }

  private static void checkReferencesIn(@NotNull PsiElement scope,
                                        @NotNull JSAttributeListOwner member,
                                        @NotNull Collection<? extends JSAttributeListOwner> movedMembers,
                                        @NotNull JSClass targetClass,
                                        boolean skipMovedMembers,
                                        @NotNull MultiMap<PsiElement, String> conflicts,
                                        @NotNull Condition<? super PsiElement> filter,
                                        @NotNull JSVisibilityUtil.Options options) {
    for (JSReferenceExpression reference : SyntaxTraverser.psiTraverser(scope).filter(JSReferenceExpression.class)) {
      PsiElement resolved = reference.resolve();
      // References into the member itself, such as its parameters and locals, move with it.
      if (!(resolved instanceof JSAttributeListOwner) || PsiTreeUtil.isAncestor(member, resolved, false)) continue;
      if (skipMovedMembers && JSRefactoringUtil.isChildOfAny(resolved, movedMembers)) continue;
      // Only classes and class members have a visibility to check.
      if (!(resolved instanceof JSClass) && !JSUtils.isMember(resolved)) continue;
      if (!filter.value(resolved)) continue;
      // Judged as seen from the target class; accessible elements raise no conflict.
      if (JSVisibilityUtil.isAccessible(resolved, (JSAttributeList)null, null, targetClass, options)) continue;

      JSAttributeList attributeList = ((JSAttributeListOwner)resolved).getAttributeList();
      // An element without an attribute list is reported as public.
      JSAttributeList.AccessType accessType = attributeList != null ? attributeList.getAccessType() : JSAttributeList.AccessType.PUBLIC;
      String message = RefactoringBundle.message("0.with.1.visibility.is.not.accessible.from.2",
                                                 JSRefactoringUtil.getKindAndLongName(resolved),
                                                 JSFormatUtil.formatVisibility(accessType, resolved),
                                                 JSRefactoringUtil.getKindAndLongName(targetClass));
      // Keyed by the referenced element, so its messages gather under one entry.
      conflicts.putValue(resolved, StringUtil.capitalize(message));
    }
  }

  /**
   * When code is inlined at {@code place}, the class members the inlined member uses must be
   * accessible there.
   */
  public static void checkClassMemberAccessibilityConflicts(@NotNull PsiElement place,
                                                            @NotNull JSAttributeListOwner member,
                                                            @NotNull JSVisibilityUtil.Options options,
                                                            @NotNull MultiMap<PsiElement, String> conflicts) {
    for (JSReferenceExpression reference : SyntaxTraverser.psiTraverser(member).filter(JSReferenceExpression.class)) {
      PsiElement resolved = reference.resolve();
      // The member's own parts are inlined along with it.
      if (!(resolved instanceof JSAttributeListOwner) || PsiTreeUtil.isAncestor(member, resolved, false)) continue;
      if (!JSUtils.isMember(resolved)) continue;
      // Each used member is checked where it is, with its current visibility; uses inside the
      // member are not skipped.
      checkAccessibility((JSAttributeListOwner)resolved, null, null, place, conflicts, false, options);
    }
    // Last, the inlined member itself is checked at the place; uses within its own declaration are
    // skipped.
    checkAccessibility(member, null, null, place, conflicts, true, options);
  }

  /**
   * Code moved to the target's module may use declarations of modules the target's module does
   * not depend on: each such use is reported.
   */
  public static void analyzeModuleConflicts(@NotNull Project project,
                                            @NotNull Collection<? extends PsiElement> scopes,
                                            UsageInfo @NotNull [] usages,
                                            @NotNull PsiElement target,
                                            @NotNull MultiMap<PsiElement, String> conflicts) {
    Module targetModule = ModuleUtilCore.findModuleForPsiElement(target);
    // Outside any module there are no module dependencies to check.
    if (targetModule == null) return;
    for (PsiElement scope : scopes) {
      for (JSReferenceExpression reference : SyntaxTraverser.psiTraverser(scope).filter(JSReferenceExpression.class)) {
        PsiElement resolved = reference.resolve();
        // Declarations inside the moved code move with it.
        if (resolved == null || PsiTreeUtil.isAncestor(scope, resolved, false)) continue;
        Module module = ModuleUtilCore.findModuleForPsiElement(resolved);
        // Declarations in no module, in the target's module, or in a module it depends on stay
        // reachable.
        if (module == null || module == targetModule || ModuleRootManager.getInstance(targetModule).isDependsOn(module)) continue;
        String message = RefactoringUIUtil.getDescription(resolved, true) + " won't be accessible from module " + targetModule.getName();
        // Keyed by the reference, so the conflict points at each use.
        conflicts.putValue(reference, StringUtil.capitalize(message));
      }
    }
    // The reverse direction: the module of each usage must depend on the target's module to keep
    // seeing the moved code.
    for (UsageInfo usage : usages) {
      PsiElement element = usage.getElement();
      Module usageModule = element != null ? ModuleUtilCore.findModuleForPsiElement(element) : null;
      if (usageModule == null || usageModule == targetModule || ModuleRootManager.getInstance(usageModule).isDependsOn(targetModule)) continue;
      String message = RefactoringUIUtil.getDescription(target, true) + " won't be accessible from module " + usageModule.getName();
      conflicts.putValue(element, StringUtil.capitalize(message));
    }
  }
}
