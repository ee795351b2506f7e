package com.intellij.lang.javascript.refactoring.extractSuper;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfo;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decides which references to a class can name its new supertype instead: a reference used as the
 * type of a variable, parameter or function result can, when everything done with the typed value
 * is available in the supertype (only moved members are accessed, and the value is not passed on).
 * Verdicts per typed declaration are kept in a map shared between calls.
 */
public class JSConvertReferencesToSuperUtil {
  public enum Status {
    /** the declaration's type can become the supertype */
    CAN_TURN,
    /** something is done with the value the supertype does not have */
    CANNOT_TURN,
    /** being decided: a cycle through this declaration does not block it */
    IN_PROGRESS
  }

  /**
   * Only names are kept, so any member of the supertype with the same name allows an access.
   */
  private final Set<String> myMovedMemberNames = new HashSet<>();
  @NotNull private final JSExtractSuperMode myMode;
  @NotNull private final JSClass mySourceClass;
  @Nullable private final JSClass myTargetClass;

  public JSConvertReferencesToSuperUtil(JSMemberInfo @NotNull [] membersToMove,
                                        @Nullable Collection<? extends JSElement> membersAfterMove,
                                        @NotNull JSExtractSuperMode mode,
                                        @NotNull JSClass sourceClass,
                                        @Nullable JSClass targetClass) {
    myMode = mode;
    mySourceClass = sourceClass;
    myTargetClass = targetClass;
    for (JSMemberInfo info : membersToMove) {
      String name = info.getMember().getName();
      if (name != null) myMovedMemberNames.add(name);
    }
    // These names count as members of the supertype too, in addition to the moved ones.
    if (membersAfterMove != null) {
      for (JSElement member : membersAfterMove) {
        if (member instanceof PsiNamedElement && ((PsiNamedElement)member).getName() != null) {
          myMovedMemberNames.add(((PsiNamedElement)member).getName());
        }
      }
    }
  }

  /**
   * The class whose references are turned to the new type: the source class, which in the renaming
   * mode is the one with the new (implementation) name.
   */
  @NotNull
  public JSClass getSubjectClass(@NotNull JSReferenceExpression expression) {
    return mySourceClass;
  }

  public boolean canTurnReferenceToSuper(@NotNull JSReferenceExpression reference, @NotNull Map<PsiElement, Status> variablesResults) {
    // "Extract only" turns no references at all.
    if (myMode == JSExtractSuperMode.ExtractSuper) return false;
    JSTypeDeclarationOwner declaration = getTypedDeclaration(reference);
    if (declaration == null) return false;
    // IN_PROGRESS passes, so declarations that feed each other's values can turn together.
    return getStatus(declaration, variablesResults) != Status.CANNOT_TURN;
  }

  /**
   * The variable, parameter or function whose declared type the reference is part of.
   */
  @Nullable
  private static JSTypeDeclarationOwner getTypedDeclaration(@NotNull JSReferenceExpression reference) {
    JSTypeDeclarationOwner owner = PsiTreeUtil.getParentOfType(reference, JSTypeDeclarationOwner.class);
    if (owner == null) return null;
    PsiElement typeElement = owner.getTypeElement();
    // Only a reference inside the declared type counts. In "var x: Foo" it does; in "var x = new
    // Foo()" the reference is in the initializer, so null is returned.
    return typeElement != null && PsiTreeUtil.isAncestor(typeElement, reference, false) ? owner : null;
  }

  @NotNull
  private Status getStatus(@NotNull JSTypeDeclarationOwner declaration, @NotNull Map<PsiElement, Status> variablesResults) {
    Status known = variablesResults.get(declaration);
    if (known != null) return known;
    // The mark is set before computing. For "var a: Foo = b; var b: Foo = a", the check of b
    // reaches a again and reads IN_PROGRESS instead of recursing forever.
    variablesResults.put(declaration, Status.IN_PROGRESS);
    Status status = computeStatus(declaration, variablesResults);
    // Final verdicts stay in the shared map and are reused for the declaration's other type
    // references.
    variablesResults.put(declaration, status);
    return status;
  }

  @NotNull
  private Status computeStatus(@NotNull JSTypeDeclarationOwner declaration, @NotNull Map<PsiElement, Status> variablesResults) {
    if (declaration instanceof JSFunction) {
      // a function result: every call's value must be used as the supertype allows
      for (PsiReference reference : ReferencesSearch.search(declaration, declaration.getUseScope()).findAll()) {
        PsiElement element = reference.getElement();
        PsiElement call = element.getParent();
        // The reference's parent is the call, and the call's parent is where the result is used.
        // In "f().x", the call "f()" is the qualifier of ".x".
        if (!isUseAllowed(call != null ? call.getParent() : null, call, variablesResults)) return Status.CANNOT_TURN;
      }
      // A declaration with no usages always turns.
      return Status.CAN_TURN;
    }
    // Declarations other than variables and functions keep the source class.
    if (!(declaration instanceof JSVariable)) return Status.CANNOT_TURN;
    for (PsiReference reference : ReferencesSearch.search(declaration, declaration.getUseScope()).findAll()) {
      PsiElement element = reference.getElement();
      if (!isUseAllowed(element.getParent(), element, variablesResults)) return Status.CANNOT_TURN;
    }
    return Status.CAN_TURN;
  }

  /**
   * Whether the new supertype will have a member of that name: a moved one, or one the target
   * class declares itself.
   */
  private boolean isMemberOfSuper(@Nullable String name) {
    if (name == null) return false;
    if (myMovedMemberNames.contains(name)) return true;
    // The target class is consulted only while it is valid.
    return myTargetClass != null && myTargetClass.isValid() &&
           (myTargetClass.findFunctionByName(name) != null || myTargetClass.findFieldByName(name) != null);
  }

  /**
   * A use of the value is allowed when it accesses a member the supertype will have, or passes the
   * value to a declaration that can be turned as well.
   */
  private boolean isUseAllowed(@Nullable PsiElement parent, @Nullable PsiElement use, @NotNull Map<PsiElement, Status> variablesResults) {
    if (parent == null || use == null) return false;
    // "v.m" is allowed exactly when the supertype has m.
    if (parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() == use) {
      return isMemberOfSuper(((JSReferenceExpression)parent).getReferenceName());
    }
    if (parent instanceof JSVariable && ((JSVariable)parent).getInitializer() == use) {
      JSVariable target = (JSVariable)parent;
      // Assigning to an untyped variable is allowed without following that variable's uses. A
      // typed variable must be able to turn as well.
      return target.getTypeElement() == null || getStatus(target, variablesResults) != Status.CANNOT_TURN;
    }
    // Any other use, such as an argument, a return or an operand, keeps the source class.
    return false;
  }
}
