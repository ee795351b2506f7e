/*
 * Collects conflict messages, keyed by PSI element in one MultiMap, for pulling selected members
 * from a subclass up into a superclass or interface. checkConflicts runs the checks in a fixed
 * sequence: outside access to static members, clashes with members already in the target, a
 * concrete target receiving abstract members, and dialect-specific rules (ActionScript-style
 * interfaces reject fields, TypeScript classes need overload implementations, and ES6 or
 * TypeScript moves across files check for non-exported references). It then splits the members
 * into those moving with their bodies and functions moving only as signatures, and checks the
 * outgoing references of each group. The nested visitor walks a moving member's body and flags
 * references to subclass members that will be unreachable from the superclass. Every check appends
 * to the same map, which is returned.
 */
package com.intellij.lang.javascript.refactoring.memberPullUp;

import com.intellij.lang.ecmascript6.refactoring.ES6ReferenceExpressionsInfo;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.refactoring.util.JSClassMemberReferencesVisitor;
import com.intellij.lang.javascript.refactoring.util.JSInterfaceContainmentVerifier;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfo;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringConflictsUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import static com.intellij.lang.ecmascript6.refactoring.ES6ReferenceExpressionsInfo.EMPTY;
import static com.intellij.lang.ecmascript6.resolve.ES6PsiUtil.findExternalModule;
import static com.intellij.lang.javascript.presentable.JSFormatUtil.formatVisibility;
import static com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.ModifierType.ABSTRACT;
import static com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.ModifierType.STATIC;
import static com.intellij.lang.javascript.psi.impl.JSPsiImplUtils.hasModifier;
import static com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil.buildAbstractMethodSignature;
import static com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil.getKindAndLongName;
import static com.intellij.openapi.util.Conditions.alwaysFalse;
import static com.intellij.refactoring.util.RefactoringUIUtil.getDescription;

public class JSPullUpConflictsUtil {

  public static MultiMap<PsiElement, String> checkConflicts(final @NotNull JSMemberInfo[] infos,
                                                            final @NotNull JSClass subclass,
                                                            final @NotNull JSClass superClass,
                                                            final @NotNull JSInterfaceContainmentVerifier interfaceContainmentVerifier,
                                                            final @NotNull JSVisibilityUtil.Options options) {
    final MultiMap<PsiElement, String> conflicts = new MultiMap<>();

    // The dialect comes from the subclass; when it is null, all dialect-specific checks below are
    // skipped.
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(subclass);

    // Usages of the static members among the infos are checked for whether they can still reach
    // those members once they live in superClass.
    JSRefactoringConflictsUtil.checkIncomingReferencesAccessibility(JSRefactoringUtil.getUsages(JSMemberInfo.getStatics(infos), superClass),
                                                                    superClass,
                                                                    "escalate",
                                                                    conflicts,
                                                                    options);


    for (JSMemberInfo info : infos) {
      // Each member is checked against what superClass already declares.
      JSRefactoringConflictsUtil.checkMemberExist(info.getMember(), superClass, conflicts);
    }

    // A concrete, non-abstract class target that receives any member marked to-abstract must
    // itself become abstract; only one message is added on the superclass, however many members
    // are affected.
    if (!superClass.isInterface() && !hasModifier(superClass, ABSTRACT) &&
        ContainerUtil.or(infos, (memberInfo) -> memberInfo.isToAbstract())) {

      final String message = JSBundle.message("js.pull.up.will.be.made.abstract", getDescription(superClass, false));
      conflicts.putValue(superClass, message);
    }

    if (dialect != null && dialect.isECMA4 && superClass.isInterface()) {
      checkNoFieldsInInterface(infos, conflicts);
    }

    if (dialect != null && dialect.isTypeScript && !superClass.isInterface()) {
      checkNoOverloadsWithoutImplementation(infos, conflicts);
    }

    if (dialect != null && (dialect.isTypeScript || dialect.isECMA6)) {
      // check that we don't move member that uses non-exported class from different file
      PsiFile destinationFile = superClass.getContainingFile();
      PsiFile sourceFile = subclass.getContainingFile();
      // Containing files are compared by identity, so a target in the same file skips the export
      // check.
      if (destinationFile != sourceFile) {
        checkUsagesOfNonExported(infos, superClass, conflicts);
      }
    }

    final Set<JSAttributeListOwner> membersToMove = new HashSet<>();
    final Set<JSFunction> methodsToAbstract = new HashSet<>();
    for (final JSMemberInfo info : infos) {
      final JSAttributeListOwner member = info.getMember();
      // Functions pulled into an interface or made abstract only move as signatures; their bodies
      // stay in the subclass, so bodies are not checked for references.
      if (member instanceof JSFunction && (superClass.isInterface() || info.isToAbstract())) {
        methodsToAbstract.add((JSFunction)member);
      }
      else {
        membersToMove.add(member);
      }
    }

    for (final JSAttributeListOwner member : membersToMove) {
      // The same set is passed as the moved members, so references between members that move
      // together are not reported.
      final Set<JSAttributeListOwner> localMovedMembers = membersToMove;
      // A nested class only needs to be accessible from the superclass; its conflict is keyed on
      // the subclass, not the member.
      if (member instanceof JSClass) {
        if (!JSVisibilityUtil.isAccessible(member, (JSAttributeList)null, null, superClass, JSVisibilityUtil.DEFAULT_OPTIONS)) {
          String message = RefactoringBundle.message("0.with.1.visibility.is.not.accessible.from.2",
                                                     getKindAndLongName(member),
                                                     formatVisibility(member.getAttributeList().getAccessType()),
                                                     getKindAndLongName(superClass));
          message = StringUtil.capitalize(message);
          conflicts.putValue(subclass, message);
        }
      }
      else {
        // The visitor scans the member's body for references to subclass members left behind, with
        // methodsToAbstract exempting functions that will exist as abstract signatures.
        member.accept(new NonAccessibleUsagesOfSubClassMembers(member, localMovedMembers, methodsToAbstract, subclass, superClass,
                                                               conflicts, interfaceContainmentVerifier));

        // The predicate is true only for references that JSInheritanceUtil does not treat as
        // members of a subclass of superClass.
        JSRefactoringConflictsUtil.checkOutgoingReferencesAccessibility(member, localMovedMembers, superClass, true,
                                                                        conflicts,
                                                                        (reference) -> !JSInheritanceUtil
                                                                          .isMemberOfSubclass(superClass, (JSElement)reference, true),
                                                                        options);
      }
    }

    // Functions moving as signatures only have the references in their signatures checked, since
    // their bodies stay behind.
    for (JSFunction method : methodsToAbstract) {
      JSRefactoringConflictsUtil.checkOutgoingReferencesInSignatureAccessibility(method, superClass, true, conflicts, options);
    }

    // Module conflicts cover whole moved members but only the parameter list and return type of
    // signature-only functions; for example, an abstract method returning Foo contributes its
    // parameter list and the Foo type element.
    List<PsiElement> checkModuleConflictsFor = new ArrayList<>(membersToMove);
    for (JSFunction method : methodsToAbstract) {
      checkModuleConflictsFor.add(method.getParameterList());
      PsiElement returnType = method.getReturnTypeElement();
      if (returnType != null) checkModuleConflictsFor.add(returnType);
    }

    if (dialect != null && dialect.isECMA4) {
      JSRefactoringConflictsUtil
        .analyzeModuleConflicts(subclass.getProject(), checkModuleConflictsFor, UsageInfo.EMPTY_ARRAY, superClass, conflicts);
    }
    return conflicts;
  }

  /**
   * For each selected TypeScript overload declaration, the implementing overload is found among
   * its overload declarations and must also be selected. For example, pulling up f(a: string) and
   * f(a: number) without the implementing f(a: any) reports each declaration. When no
   * implementation is found, the search compares members with null, which matches no selected
   * member, so a conflict is reported.
   */
  private static void checkNoOverloadsWithoutImplementation(@NotNull JSMemberInfo[] infos,
                                                            @NotNull MultiMap<PsiElement, String> conflicts) {
    for (JSMemberInfo info : infos) {
      TypeScriptFunction tsFunction = info.getMember() instanceof TypeScriptFunction
                                      ? (TypeScriptFunction)info.getMember()
                                      : null;

      if (tsFunction == null || !tsFunction.isOverloadDeclaration()) continue;

      TypeScriptFunction implementation = ContainerUtil.find(tsFunction.getOverloadDeclarations(), ov -> ov.isOverloadImplementation());
      if(ContainerUtil.find(infos, i -> i.getMember() == implementation) == null) {
        String text = getDescription(tsFunction, false);
        final String message = JSBundle.message("es6.extract.super.overload.declaration.without.implementation.conflict", text);
        conflicts.putValue(tsFunction, message);
      }
    }
  }

  /**
   * When super class is in another file check that we don't move member that refers to non-exported class
   */
  private static void checkUsagesOfNonExported(@NotNull JSMemberInfo[] infos,
                                               @NotNull JSClass superClass,
                                               @NotNull MultiMap<PsiElement, String> conflicts) {
    for (JSMemberInfo info : infos) {
      // Members that are not JSPsiElementBase are skipped without a message.
      JSPsiElementBase member = ObjectUtils.tryCast(info.getMember(), JSPsiElementBase.class);

      if (member == null) continue;

      ES6ReferenceExpressionsInfo expressionsInfo = buildInfo(superClass, member, info.isToAbstract());
      ES6ReferenceExpressionsInfo.addValidations(expressionsInfo, member, alwaysFalse(), conflicts);
    }
  }

  /**
   * Returns EMPTY unless both the member and the destination class are inside external modules.
   * The references are taken from what will actually land in the destination: a generated
   * interface signature for an interface target, or an abstract signature for a function made
   * abstract. The generated element's file gets the member's original parent as resolve context so
   * its references resolve as they did in the subclass. When no signature is built, the member
   * itself is used.
   */
  private static @NotNull ES6ReferenceExpressionsInfo buildInfo(@NotNull JSClass destinationClass,
                                                                @NotNull JSPsiElementBase element,
                                                                boolean isAbstract) {
    PsiElement sourceModule = findExternalModule(element);

    if (sourceModule == null || findExternalModule(destinationClass) == null) return EMPTY;

    JSPsiElementBase source = null;

    if (destinationClass.isInterface()) {
      source = JSRefactoringUtil.tryBuildInterfaceSignature(element);
    }
    else if (isAbstract && element instanceof JSFunction) {
      source = buildAbstractMethodSignature((JSFunction)element);
    }

    if (source != null) {
      source.getContainingFile().putUserData(JSResolveUtil.contextKey, element.getParent());
    }
    else {
      source = element;
    }

    return ES6ReferenceExpressionsInfo.getInfo(source, sourceModule);
  }

  /**
   * Any variable selected for an interface target produces a conflict; functions pass.
   */
  private static void checkNoFieldsInInterface(final JSMemberInfo[] infos,
                                               final MultiMap<PsiElement, String> conflicts) {
    for (JSMemberInfo info : infos) {
      PsiElement member = info.getMember();
      if (member instanceof JSVariable) {
        String message = JSBundle.message("0.is.not.allowed.in.interface", getDescription(member, false));
        conflicts.putValue(member, CommonRefactoringUtil.capitalize(message));
      }
    }
  }

  /**
   * Visits references to members of the subclass given to the superclass constructor, within one
   * moving member (myScope), which is also the member named in the messages.
   */
  private static class NonAccessibleUsagesOfSubClassMembers extends JSClassMemberReferencesVisitor {
    private final PsiElement myScope;
    private final Set<JSAttributeListOwner> myMovedMembers;
    private final Set<JSFunction> myAbstractMethods;
    private final JSClass mySuperClass;
    private final MultiMap<PsiElement, String> myConflictsList;
    private final JSInterfaceContainmentVerifier myInterfaceContainmentVerifier;

    NonAccessibleUsagesOfSubClassMembers(final PsiElement scope,
                                         final Set<JSAttributeListOwner> movedMembers,
                                         final Set<JSFunction> abstractMethods,
                                         final JSClass subclass,
                                         final JSClass superClass,
                                         final MultiMap<PsiElement, String> conflictsList,
                                         final JSInterfaceContainmentVerifier interfaceContainmentVerifier) {
      super(subclass);
      myScope = scope;
      myMovedMembers = movedMembers;
      myAbstractMethods = abstractMethods;
      mySuperClass = superClass;
      myConflictsList = conflictsList;
      myInterfaceContainmentVerifier = interfaceContainmentVerifier;
    }

    @Override
    protected void visitMemberReference(@NotNull final JSAttributeListOwner classMember,
                                        @NotNull final JSReferenceExpression classMemberReference) {
      boolean isAccessible;

      // A static member that stays behind must be accessible from the superclass; with no
      // superclass, only a member whose attribute list is public counts as accessible.
      if (hasModifier(classMember, STATIC) && !willBeMoved(classMember)) {
        if (mySuperClass != null) {
          isAccessible = JSVisibilityUtil.isAccessible(classMember, (JSAttributeList)null, null, mySuperClass,
                                                       JSVisibilityUtil.DEFAULT_OPTIONS);
        }
        else {
          isAccessible = classMember.getAttributeList() != null &&
                         classMember.getAttributeList().getAccessType() == JSAttributeList.AccessType.PUBLIC;
        }

        if (!isAccessible) {
          String message =
            RefactoringBundle.message("0.uses.1.which.is.not.accessible.from.the.superclass", getDescription(myScope, false),
                                      getDescription(classMember, true));
          message = CommonRefactoringUtil.capitalize(message);
          myConflictsList.putValue(classMember, message);
        }
      }
      else if (!myAbstractMethods.contains(classMember) &&
               (!willBeMoved(classMember) && !existsInSuperClass(classMember))
        ) {
        String message = RefactoringBundle.message("0.uses.1.which.is.not.moved.to.the.superclass", getDescription(myScope, false),
                                                   getDescription(classMember, true));
        message = CommonRefactoringUtil.capitalize(message);
        myConflictsList.putValue(classMember, message);
      }
    }

    /**
     * Walks up the parent chain, so an element nested inside a moving member also counts as
     * moving.
     */
    private boolean willBeMoved(final PsiElement classMember) {
      PsiElement element = classMember;
      while (element != null) {
        if (myMovedMembers.contains(element)) return true;
        element = element.getParent();
      }
      return false;
    }

    /**
     * Only functions can count as already present: either a checked interface contains them, or
     * the superclass has a function with the same name; fields always return false.
     */
    private boolean existsInSuperClass(final JSElement classMember) {
      if (!(classMember instanceof JSFunction)) return false;
      JSFunction method = (JSFunction)classMember;
      if (myInterfaceContainmentVerifier.checkedInterfacesContain(method)) return true;
      if (mySuperClass == null) return false;
      return mySuperClass.findFunctionByName(method.getName()) != null;
    }
  }
}
