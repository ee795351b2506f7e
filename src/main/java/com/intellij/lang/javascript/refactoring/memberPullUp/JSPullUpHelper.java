/*
 * Moves the checked members of a class or interface into a chosen base class or interface, as in a
 * pull-up refactoring. moveMembersToBase drives the work in a fixed order: it collects usage
 * files, schedules removal formatting and adjusts visibility and static qualifiers on the
 * originals, lets an ImportHandler record each member's references, marks the target abstract when
 * needed, and then copies each member through moveMember and deletes the originals it returns.
 * After that it rewrites super qualifiers in the copies, commits imports, and re-reads the copies
 * through smart pointers. Reformatting is not done in place but collected as FormatFixer entries,
 * which the caller applies afterwards.
 */
package com.intellij.lang.javascript.refactoring.memberPullUp;

import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.refactoring.ES6ReferenceExpressionsInfo;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.JSChangeVisibilityUtil;
import com.intellij.lang.javascript.refactoring.util.ActionScriptRefactoringUtil;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfo;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringConflictsUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.search.JSMembersSearch;
import com.intellij.lang.javascript.types.TypeFromUsageDetector;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPullUpHelper {
  private static final Logger LOG = Logger.getInstance(JSPullUpHelper.class.getName());

  private final JSClass mySourceClass;
  private final JSClass myTargetClass;
  private final JSMemberInfo[] myMembersToMove;
  /**
   * Compared with 1 and 0 by applyDocCommentPolicy, and with 1 when choosing the condition given
   * to the removal formatters; any other value keeps both the original and the copied doc
   * comments.
   */
  private final int myDocCommentPolicy;

  /**
   * The parameters' subClass becomes the source the members leave, and superClass becomes the
   * target they are added to.
   */
  public JSPullUpHelper(final JSPullUpParameters parameters) {
    this(parameters.subClass, parameters.superClass, parameters.members, parameters.docCommentPolicy);
  }

  public JSPullUpHelper(JSClass sourceClass,
                        JSClass targetSuperClass,
                        JSMemberInfo[] membersToMove,
                        int docCommentPolicy) {
    mySourceClass = sourceClass;
    myTargetClass = targetSuperClass;
    myMembersToMove = membersToMove;
    myDocCommentPolicy = docCommentPolicy;
  }

  /**
   * Runs the whole move and only then applies every collected formatter in one pass, so no
   * formatting happens while the tree is still being changed.
   */
  public void moveMembersToBase() throws IncorrectOperationException {
    final ArrayList<FormatFixer> postponedFormatters = new ArrayList<>();
    moveMembersToBase(postponedFormatters);
    JSRefactoringUtil.format(postponedFormatters);
  }

  /**
   * Returns the copies now in the target. Members skipped because of a conflict, reference-list
   * items and setters that cannot become interface members add nothing to the result.
   */
  public Collection<JSElement> moveMembersToBase(List<FormatFixer> postponedFormatters) throws IncorrectOperationException {
    // collect files to correct references
    final Collection<PsiFile> filesWithUsages =
      DialectDetector.isActionScript(myTargetClass)
      ? ActionScriptRefactoringUtil.qualifyIncomingReferences(
        JSRefactoringUtil.getUsages(JSMemberInfo.getStatics(myMembersToMove), myTargetClass))
      : ContainerUtil.emptyList();


    // collect moved members
    final Collection<JSAttributeListOwner> movedMembers = ContainerUtil.map(myMembersToMove, m -> m.getMember());

    // False only when a class member is pulled into an interface and the policy is not 1; this
    // picks the condition that is passed to addRemovalFormatters.
    final boolean withMethodsJSDoc = !myTargetClass.isInterface() || mySourceClass.isInterface()
                                     || myDocCommentPolicy == 1;

    // schedule removal of moved members from mySourceClass
    if (!myTargetClass.isInterface() || mySourceClass.isInterface()) {
      JSRefactoringUtil.addRemovalFormatters(
        mySourceClass,
        movedMembers,
        withMethodsJSDoc ? Conditions.alwaysTrue() : Conditions.alwaysFalse(),
        Conditions.alwaysTrue(),
        postponedFormatters
      );
    }

    // process imports and references to moving members
    final ImportHandler importHandler =
      DialectDetector.isActionScript(mySourceClass)
      ? new ActionScriptImportHandler(filesWithUsages)
      : new ES6ImportHandler();

    // These edits change the originals before moveMember copies them, so the copies inherit the
    // new visibility and the rewritten qualifiers.
    for (JSMemberInfo info : myMembersToMove) {
      JSAttributeListOwner member = info.getMember();

      // Interface targets carry no access modifiers, and a JSClass entry here stands for an
      // extends/implements item rather than a body member, so both are skipped.
      if (!myTargetClass.isInterface() && !(member instanceof JSClass)) {
        final JSAttributeList.AccessType newVisibility = getClassMemberVisibility(movedMembers, info);
        if (newVisibility != null) {
          JSChangeVisibilityUtil.setVisibility(member, newVisibility);
        }
        // Inside an ES6 class target, this.x on a static member that stays behind would no longer
        // reach it, so the qualifier is changed to the source class name first.
        if (JSClassUtils.isES6ClassImplementation(myTargetClass) &&
            JSPsiImplUtils.hasModifier(member, JSAttributeList.ModifierType.STATIC)) {
          updateThisQualifiersForStaticAccess(member, myMembersToMove, mySourceClass);
        }
      }

      importHandler.processMovedMember(member);
    }

    // mark target class as abstract
    if (!myTargetClass.isInterface() &&
        ContainerUtil.or(myMembersToMove, m -> m.isToAbstract()) &&
        !JSPsiImplUtils.hasModifier(myTargetClass, JSAttributeList.ModifierType.ABSTRACT)) {
      JSAttributeListWrapper wrapper = new JSAttributeListWrapper(myTargetClass);
      wrapper.overrideModifier(JSAttributeList.ModifierType.ABSTRACT, true);
      wrapper.removeAccessModifier();
      wrapper.applyTo(myTargetClass);
    }

    Collection<JSElement> membersAfterMove = new HashSet<>();
    for (JSMemberInfo info : myMembersToMove) {
      // first is the new element in the target or null; second lists the originals to delete, and
      // it is empty when the original must stay.
      final Pair<JSElement, List<PsiElement>> result = moveMember(info, postponedFormatters);
      if (result.second != null) {
        for (PsiElement toDelete : result.second) {
          // Each original is deleted right after its copy is added, so every later conflict check
          // and copy sees the tree with the earlier members already moved.
          JSRefactoringUtil.deleteWithNoPostponedFormatting(toDelete);
        }
      }
      if (result.first != null) {
        membersAfterMove.add(result.first);
      }
    }

    // Run only after every member is in the target, because whether super.x still resolves depends
    // on the target's final contents.
    ExplicitSuperReplacer explicitSuperReplacer = new ExplicitSuperReplacer();
    for (JSElement member : membersAfterMove) {
      member.accept(explicitSuperReplacer);
    }
    explicitSuperReplacer.fixSupers();

    // Pointers are taken before the import commit edits the files, and the elements are read back
    // from them afterwards.
    List<SmartPsiElementPointer<JSElement>> pointers = convertToPointers(membersAfterMove);

    postponedFormatters.addAll(importHandler.commitChanges());

    membersAfterMove = convertToPsi(pointers);
    return membersAfterMove;
  }

  /**
   * Walks every descendant of the member. Example: if the static counter stays in class Source,
   * this.counter inside the moved static member becomes Source.counter.
   */
  private static void updateThisQualifiersForStaticAccess(@NotNull JSAttributeListOwner member,
                                                          @NotNull final JSMemberInfo[] membersToMove,
                                                          @NotNull final JSClass originalClass) {
    PsiTreeUtil.processElements(member, el -> {
      JSReferenceExpression referenceExpression = el instanceof JSReferenceExpression ? (JSReferenceExpression)el : null;
      if (referenceExpression != null) {
        if (referenceExpression.getQualifier() instanceof JSThisExpression) {
          PsiElement resolved = referenceExpression.resolve();
          // Moved statics are left as this.x because they will sit in the same class as the
          // member; only statics declared in the source class are requalified.
          if (
            !isMoved(membersToMove, resolved) &&
            resolved instanceof JSAttributeListOwner &&
            JSPsiImplUtils.hasModifier((JSAttributeListOwner)resolved, JSAttributeList.ModifierType.STATIC) &&
            JSUtils.getMemberContainingClass(resolved) == originalClass) {
            JSReferenceExpression replacement =
              JSPsiElementFactory.createJSExpression(originalClass.getName(), referenceExpression, JSReferenceExpression.class);

            referenceExpression.getQualifier().replace(replacement);
          }
        }
      }
      // Returning true keeps the traversal going through the whole member.
      return true;

    });
  }

  /**
   * Matches by identity against each member to be moved, so only the exact PSI elements chosen for
   * the move count.
   */
  private static boolean isMoved(@NotNull final JSMemberInfo[] membersToMove, @Nullable PsiElement resolved) {
    return ContainerUtil.find(membersToMove, t -> t.getMember() == resolved) != null;
  }

  /**
   * The order of checks matters: type members are tried first, then class-to-interface moves, then
   * functions, variables and reference-list classes. A member that conflicts with one already in
   * the target is skipped, nothing is deleted, and it stays in the source.
   */
  @NotNull
  private Pair<JSElement, List<PsiElement>> moveMember(@NotNull JSMemberInfo info,
                                                       @NotNull List<FormatFixer> postponedFormatters) {

    final JSAttributeListOwner conflict =
      JSRefactoringConflictsUtil.getConflictingMember(info.getMember(), myTargetClass);
    if (conflict != null) return Pair.create(null, ContainerUtil.emptyList());

    JSAttributeListOwner member = info.getMember();

    if (member instanceof TypeScriptTypeMember) {
      return moveInterfaceMember(postponedFormatters, member);
    }
    if (myTargetClass.isInterface() && !mySourceClass.isInterface()) {
      if (member instanceof JSFunction) {
        return moveMethodToInterface(postponedFormatters, (JSFunction)member);
      }
      if (member instanceof JSVariable) {
        return moveFieldToInterface(postponedFormatters, (JSVariable)member);
      }
    }
    if (member instanceof JSFunction) {
      return moveToSuperClass(postponedFormatters, (JSFunction)member, info.isToAbstract());
    }
    if (member instanceof JSVariable) {
      return moveClassField(postponedFormatters, (JSVariable)member);
    }
    if (member instanceof JSClass) {
      return moveReferenceListItem(info, postponedFormatters, (JSClass)member);
    }
    return Pair.create(null, ContainerUtil.emptyList());
  }

  /**
   * Copies the member together with the comma or semicolon that followed it, so the target member
   * list stays separated; the original separator is deleted along with the member.
   */
  @NotNull
  private Pair<JSElement, List<PsiElement>> moveInterfaceMember(@NotNull List<FormatFixer> postponedFormatters, JSAttributeListOwner member) {
    final JSElement newMember = (JSElement)JSRefactoringUtil.addMemberToTargetClass(myTargetClass, member);
    JSRefactoringUtil.handleDocCommentAndFormat(newMember, postponedFormatters);
    List<PsiElement> toDelete = ContainerUtil.newArrayList(member);
    PsiElement originalSeparator = getTypeMemberSeparator(member);
    if (originalSeparator != null) {
      newMember.getParent().addAfter(originalSeparator, newMember);
      toDelete.add(originalSeparator);
    }
    return Pair.create(newMember, toDelete);
  }

  /**
   * The member is a type named in the source's extends or implements list. The type is added to
   * the target's supers only if removing it from the source list returned text, and no element is
   * returned to the caller.
   */
  @NotNull
  private Pair<JSElement, List<PsiElement>> moveReferenceListItem(@NotNull JSMemberInfo info,
                                                                  @NotNull List<FormatFixer> postponedFormatters,
                                                                  @NotNull final JSClass member) {
    final JSReferenceList refList = info.isExtendsNotImplements() ? mySourceClass.getExtendsList() : mySourceClass.getImplementsList();
    if (refList == null || member.getQualifiedName() == null) return Pair.create(null, ContainerUtil.emptyList());
    String refText = JSRefactoringUtil.removeFromReferenceList(refList, member, postponedFormatters);
    if (refText != null) {
      JSRefactoringUtil.addToSupersList(myTargetClass, member.getQualifiedName(), true);
    }
    return Pair.create(null, ContainerUtil.emptyList());
  }

  /**
   * Copies the whole var statement rather than the single variable so its modifiers travel with
   * it; the returned element is the variable inside the copy, and the original variable is
   * deleted.
   */
  @NotNull
  private Pair<JSElement, List<PsiElement>> moveClassField(@NotNull List<FormatFixer> postponedFormatters, @NotNull JSVariable member) {
    PsiElement varStatementCopy = JSRefactoringUtil.getVarStatementCopy(member);
    varStatementCopy = JSRefactoringUtil.addMemberToTargetClass(myTargetClass, varStatementCopy);
    JSElement newMember = (JSElement)PsiTreeUtil.getChildOfType(varStatementCopy, JSVariable.class);
    JSRefactoringUtil.handleDocCommentAndFormat(varStatementCopy, postponedFormatters);
    return Pair.create(newMember, Collections.singletonList((PsiElement)member));
  }

  @NotNull
  private Pair<JSElement, List<PsiElement>> moveToSuperClass(@NotNull List<FormatFixer> postponedFormatters, @NotNull JSFunction member, boolean makeAbstract) {
    // Found first, while the original method is still in the source and the target holds no copy
    // of it.
    final Collection<JSPsiElementBase> overriddenMembers = JSInheritanceUtil.findNearestOverriddenMembers(member, false);

    JSElement newMember = makeAbstract ? JSRefactoringUtil.buildAbstractMethodSignature(member) : (JSElement)member.copy();

    newMember = (JSElement)JSRefactoringUtil.addMemberToTargetClass(myTargetClass, newMember);
    if (makeAbstract) {
      applyDocCommentPolicy(member, newMember, myDocCommentPolicy);
    }
    JSRefactoringUtil.handleDocCommentAndFormat(newMember, postponedFormatters);


    // When made abstract, only the signature goes up and the original stays in the source as its
    // implementation.
    if (makeAbstract) return Pair.create(newMember, ContainerUtil.emptyList());

    ArrayList<PsiElement> toDelete = new ArrayList<>();
    toDelete.add(member);


    // When the method overrides exactly one member and that member is abstract, the abstract
    // declaration is deleted along with the original, since the concrete copy now takes its role.
    JSElement superMember = ContainerUtil.getFirstItem(overriddenMembers);
    if (overriddenMembers.size() == 1 &&
        superMember instanceof JSAttributeListOwner && TypeScriptPsiUtil
      .isAbstractElement((JSAttributeListOwner)superMember)) {
      toDelete.add(superMember);
    }

    return Pair.create(newMember, toDelete);
  }

  /**
   * The field becomes a property declaration in the interface, and the field itself stays in the
   * source class.
   */
  @NotNull
  private Pair<JSElement, List<PsiElement>> moveFieldToInterface(@NotNull List<FormatFixer> postponedFormatters, @NotNull JSVariable field) {
    JSPsiElementBase toAdd = JSRefactoringUtil.buildInterfaceProperty(field);
    return Pair.create(moveClassMemberToInterface(postponedFormatters, field, toAdd), ContainerUtil.emptyList());
  }

  @NotNull
  private Pair<JSElement, List<PsiElement>> moveMethodToInterface(@NotNull List<FormatFixer> postponedFormatters, @NotNull JSFunction member) {
    JSPsiElementBase toAdd;
    // Setters are not added to a TypeScript interface. A getter instead becomes a property, made
    // readonly when the source has no matching setter. Example: get name(): string with no setter
    // gives "readonly name: string". The type falls back from the return type to a type detected
    // from usage, then to any.
    if (myTargetClass instanceof TypeScriptInterface && member.isSetProperty()) {
      return Pair.create(null, ContainerUtil.emptyList());
    }
    if (myTargetClass instanceof TypeScriptInterface && member.isGetProperty()) {
      boolean shouldGenerateReadonly = mySourceClass.findFunctionByNameAndKind(member.getName(), JSFunction.FunctionKind.SETTER) == null;
      JSType type = (JSType)ObjectUtils.coalesce(member.getReturnType(), TypeFromUsageDetector.detectTypeFromUsage(member),
                                                 JSAnyType.get(member, true));
      String text = (shouldGenerateReadonly ? "readonly " : "") + member.getName() + ": " + TypeScriptUtil.getShortestTypeNameInContext(type, member);
      toAdd = JSRefactoringUtil.buildInterfacePropertyFromText(member, text);
    }
    else {
      toAdd = JSRefactoringUtil.buildInterfaceSignature(member);
    }
    return Pair.create(moveClassMemberToInterface(postponedFormatters, member, toAdd), ContainerUtil.emptyList());
  }

  /**
   * The separator is read from the built element before it is added, and it is re-attached after
   * the copy. The original, the members it overrides up the hierarchy and the members overriding
   * it all become public, because they now implement an interface member. ActionScript elements
   * outside any module are left unchanged.
   */
  @NotNull
  private JSElement moveClassMemberToInterface(@NotNull List<FormatFixer> postponedFormatters, @NotNull JSPsiElementBase member, @NotNull JSPsiElementBase toAdd) {
    final PsiElement separator = getTypeMemberSeparator(toAdd);
    JSPsiElementBase newMember = (JSPsiElementBase)JSRefactoringUtil.addMemberToTargetClass(myTargetClass, toAdd);
    if (separator != null) {
      newMember.getParent().addAfter(separator, newMember);
    }

    applyDocCommentPolicy(member, newMember, myDocCommentPolicy);
    postponedFormatters.add(FormatFixer.create(newMember, FormatFixer.Mode.Reformat));

    Collection<JSAttributeListOwner> makePublic = new ArrayList<>();
    if (member instanceof JSAttributeListOwner) {
      makePublic.add((JSAttributeListOwner)member);
    }

    Processor<JSPsiElementBase> p = el -> {
      if (el != newMember && (el instanceof JSAttributeListOwner)) {
        if (!DialectDetector.isActionScript(el) || ModuleUtilCore.findModuleForPsiElement(el) != null) {
          makePublic.add((JSAttributeListOwner)el);
        }
      }
      return true;
    };
    JSInheritanceUtil.iterateOverriddenMemberUp(member, p);
    JSMembersSearch.searchOverridingMembers(member, true).forEach(p);

    for (JSAttributeListOwner f : makePublic) {
      JSChangeVisibilityUtil.setVisibility(f, JSAttributeList.AccessType.PUBLIC);
      postponedFormatters.add(FormatFixer.create(f, FormatFixer.Mode.Reformat));
    }

    return newMember;
  }

  /**
   * The policy only acts when the original has a doc comment; with any policy other than 0 or 1,
   * both comments remain.
   */
  private static void applyDocCommentPolicy(@NotNull JSElement oldMember,
                                            @NotNull JSElement newMember,
                                            int policy) {

    PsiElement docComment = JSRefactoringUtil.findDocComment(oldMember);
    if (docComment != null) {
      // 1: drop the original doc comment, 0: drop the copied one
      if (policy == 1) {
        JSRefactoringUtil.deleteWithNoPostponedFormatting(docComment);
      }
      else if (policy == 0) {
        docComment = JSRefactoringUtil.findDocComment(newMember);
        JSRefactoringUtil.deleteWithNoPostponedFormatting(docComment);
      }
    }
  }

  private static List<SmartPsiElementPointer<JSElement>> convertToPointers(Collection<JSElement> elements) {
    return ContainerUtil.map(elements, element -> SmartPointerManager.getInstance(element.getProject()).createSmartPsiElementPointer(element));
  }

  private static List<JSElement> convertToPsi(Collection<SmartPsiElementPointer<JSElement>> pointers) {
    return ContainerUtil.map(pointers, pointer -> pointer.getElement());
  }

  /**
   * Returns the next sibling after whitespace and comments only if it is a comma or semicolon;
   * otherwise it returns null, and no separator is copied.
   */
  @Nullable
  private static PsiElement getTypeMemberSeparator(@NotNull JSElement element) {
    PsiElement sibling = PsiTreeUtil.skipWhitespacesAndCommentsForward(element);
    if (sibling != null &&
        (sibling.getNode().getElementType() == JSTokenTypes.COMMA ||
         sibling.getNode().getElementType() == JSTokenTypes.SEMICOLON)) {
      return sibling.getNode().getPsi();
    }
    return null;
  }

  /**
   * Returns null to leave the access unchanged, including for members with a namespace attribute.
   * A private member becomes protected if code outside the moved set in the source still uses it,
   * or if it is being made abstract.
   */
  @Nullable
  private JSAttributeList.AccessType getClassMemberVisibility(@NotNull final Collection<JSAttributeListOwner> movedMembers, @NotNull final JSMemberInfo info) {
    final JSAttributeListOwner member = info.getMember();

    if (member.getAttributeList() == null || member.getAttributeList().getNamespace() != null) return null;

    final JSAttributeList.AccessType accessType = member.getAttributeList().getAccessType();
    if (accessType == JSAttributeList.AccessType.PRIVATE) {
      if (willBeUsedInSubclass(member, movedMembers, myTargetClass, mySourceClass) || info.isToAbstract()) {
        return JSAttributeList.AccessType.PROTECTED;
      }
    } else if (DialectDetector.isActionScript(member)) {
      // An ActionScript package-local member is judged by its references in the module. References
      // from the target, or from code that will end up there, are ignored. Other references count
      // as subclass uses when isParentClass holds for the source and the referencing class, and as
      // package uses otherwise. The search stops once both kinds have been seen.
      if (accessType == JSAttributeList.AccessType.PACKAGE_LOCAL) {
        final AtomicBoolean usedInPackage = new AtomicBoolean(false);
        final AtomicBoolean usedInSubClass = new AtomicBoolean(false);
        ReferencesSearch.search(member, GlobalSearchScope.moduleScope(ModuleUtilCore.findModuleForPsiElement(member))).forEach(psiReference -> {
          if (!(psiReference.getElement() instanceof JSReferenceExpression)) return true;

          if (JSRefactoringUtil.isOrWillBeInTargetClass(psiReference.getElement(), movedMembers, myTargetClass, false)) return true;

          final JSClass clazz = JSResolveUtil.getClassOfContext(psiReference.getElement());
          if (clazz == myTargetClass) {
            return true;
          }

          if (clazz != null && JSInheritanceUtil.isParentClass(mySourceClass, clazz, false)) {
            usedInSubClass.set(true);
          }
          else {
            usedInPackage.set(true);
          }
          return !usedInPackage.get() || !usedInSubClass.get();
        });

        // Both kinds of use give public, package use alone keeps package-local, and subclass use
        // alone gives protected; with no outside uses the access is left unchanged.
        if (usedInPackage.get() && usedInSubClass.get()) {
          return JSAttributeList.AccessType.PUBLIC;
        }
        if (usedInPackage.get()) {
          return JSAttributeList.AccessType.PACKAGE_LOCAL;
        }
        if (usedInSubClass.get()) {
          return JSAttributeList.AccessType.PROTECTED;
        }
      }
    }

    return null;
  }

  /**
   * Searches only inside the subclass, and returns true at the first reference that will not be
   * part of, or sit in, the superclass after the move.
   */
  private static boolean willBeUsedInSubclass(PsiElement member,
                                              final Collection<JSAttributeListOwner> movedMembers,
                                              JSClass superclass,
                                              JSClass subclass) {
    for (PsiReference ref : ReferencesSearch.search(member, new LocalSearchScope(subclass), false)) {
      final PsiElement element = ref.getElement();
      if (!JSRefactoringUtil.isOrWillBeInTargetClass(element, movedMembers, superclass, false)) {
        return true;
      }
    }

    return false;
  }

  /**
   * True if any checked entry that is a class (an interface from a reference list) declares a
   * function with the method's name. Unchecked entries and non-class members are ignored.
   */
  public static boolean checkedInterfacesContain(@NotNull Collection<? extends JSMemberInfo> memberInfos, @NotNull JSFunction psiMethod) {
    for (final MemberInfoBase memberInfo : memberInfos) {
      if (!memberInfo.isChecked()) continue;
      final PsiElement member = memberInfo.getMember();
      if (!(member instanceof JSClass)) continue;
      assert Boolean.FALSE.equals(memberInfo.getOverrides());
      if (((JSClass) member).findFunctionByName(psiMethod.getName()) != null) return true;
    }
    return false;
  }

  /**
   * processMovedMember is called once per original before it is copied, and commitChanges is
   * called once after all copies and deletions; the formatters it returns are added to the
   * caller's list.
   */
  public interface ImportHandler {
    void processMovedMember(@NotNull JSAttributeListOwner memberInfo);

    @NotNull
    List<FormatFixer> commitChanges();
  }

  /**
   * Collects the imports and namespaces the target file will need while members are processed, and
   * applies them together with the incoming-reference files in commitChanges.
   */
  private class ActionScriptImportHandler implements ImportHandler {
    private final Collection<String> myNamespacesInTargetFile = new HashSet<>();
    private final Collection<String> myImportsInTargetFile = new HashSet<>();
    private final Collection<JSAttributeListOwner> myMovedMembers;
    private final Collection<? extends PsiFile> myFilesWithUsages;

    ActionScriptImportHandler(Collection<? extends PsiFile> usages) {
      myMovedMembers = ContainerUtil.mapNotNull(myMembersToMove, m -> m.getMember());
      myFilesWithUsages = usages;
    }

    @Override
    public void processMovedMember(@NotNull JSAttributeListOwner memberInfo) {
      if (memberInfo instanceof JSClass) {
        final String qName = ((JSClass)memberInfo).getQualifiedName();
        // Only types with a package qualifier from a different package are imported, and not into
        // an XML-backed target. Example: "a.b.Foo" moving to a target in package c is imported.
        if (!(myTargetClass instanceof XmlBackedJSClass) && qName != null && qName.indexOf('.') != -1 && JSPsiImplUtils.differentPackageName(qName, myTargetClass.getQualifiedName())) {
          myImportsInTargetFile.add(qName);
        }
      }
      else {
        // The boolean argument is true only for a class-to-interface move.
        ActionScriptRefactoringUtil.fixOutgoingReferences(
          memberInfo,
          myImportsInTargetFile,
          myNamespacesInTargetFile,
          myMovedMembers,
          myTargetClass,
          myTargetClass.isInterface() && !mySourceClass.isInterface(),
          false
        );
      }
    }

    @NotNull
    @Override
    public List<FormatFixer> commitChanges() {
      List<FormatFixer> postponedFormatters = new ArrayList<>();
      JSRefactoringUtil.postProcess(
        mySourceClass,
        myTargetClass,
        myFilesWithUsages,
        myImportsInTargetFile,
        myNamespacesInTargetFile,
        postponedFormatters,
        false,
        false);
      return postponedFormatters;
    }
  }

  /**
   * Records each original's reference information before the move, then adds the needed imports to
   * the destination module and optimizes imports in both modules. This happens only when both
   * modules exist and differ; it adds no formatters.
   */
  private class ES6ImportHandler implements ImportHandler{
    private final List<ES6ReferenceExpressionsInfo> myUsageInfos = new ArrayList<>();

    @Override
    public void processMovedMember(@NotNull JSAttributeListOwner memberInfo) {
      if (memberInfo instanceof JSPsiElementBase) {
        myUsageInfos.add(ES6ReferenceExpressionsInfo.getInfo((JSPsiElementBase)memberInfo));
      }
    }

    @NotNull
    @Override
    public List<FormatFixer> commitChanges() {
      PsiElement sourceModule = ES6PsiUtil.findExternalModule(mySourceClass);
      PsiElement destinationModule = ES6PsiUtil.findExternalModule(myTargetClass);
      if (destinationModule != null && sourceModule != null && destinationModule != sourceModule) {
        ES6CreateImportUtil.addRequiredImports(myUsageInfos, Conditions.alwaysFalse(), destinationModule);
        ES6CreateImportUtil.optimizeImports(destinationModule);
        ES6CreateImportUtil.optimizeImports(sourceModule);
      }
      return ContainerUtil.emptyList();
    }
  }

  /**
   * Collects super qualifiers during the visit and changes them only in fixSupers, so the tree is
   * not edited while it is being traversed. Unresolved super.x is always collected, while resolved
   * ones are collected only in ActionScript when the enclosing class's first superclass is Object.
   */
  private static class ExplicitSuperReplacer extends JSRecursiveElementVisitor {
    private final ArrayList<JSExpression> mySupersToReplace = new ArrayList<>();
    /**
     * Set once, from the first named element whose parent is a class, and then shared by every
     * member visited, since all the copies sit in the same target class.
     */
    private boolean myInsideObjectStatus;
    private boolean myInsideObjectStatusCalculated;

    @Override
    public void visitJSReferenceExpression(JSReferenceExpression expression) {
      if (expression.getQualifier() instanceof JSSuperExpression) {
        PsiElement resolved = expression.resolve();
        if (resolved != null) {
          if (DialectDetector.isActionScript(expression) && myInsideObjectStatus) {
            mySupersToReplace.add(expression.getQualifier());
          }
        }
        else {
          mySupersToReplace.add(expression.getQualifier());
        }
      }
      super.visitJSReferenceExpression(expression);
    }

    @Override
    public void visitJSElement(JSElement node) {
      if (!myInsideObjectStatusCalculated && node instanceof JSNamedElement) {
        final PsiElement parentNode = JSResolveUtil.findParent(node);
        if (parentNode instanceof JSClass) {
          final JSClass[] superClasses = ((JSClass)parentNode).getSuperClasses();
          if (superClasses.length > 0 && "Object".equals(superClasses[0].getQualifiedName())) {
            myInsideObjectStatus = true;
          }
          myInsideObjectStatusCalculated = true;
        }
      }
      super.visitJSElement(node);
    }


    /**
     * In ActionScript, the super keyword and the following dot are deleted, leaving the bare name.
     * In other dialects, super is replaced by this.
     */
    public void fixSupers() {
      for (final JSExpression expression : mySupersToReplace) {
        if (DialectDetector.isActionScript(expression)) {
          final PsiElement nextSibling = PsiTreeUtil.skipWhitespacesAndCommentsForward(expression);
          LOG.assertTrue(nextSibling != null && nextSibling.getNode().getElementType() == JSTokenTypes.DOT);
          expression.getParent().deleteChildRange(expression, nextSibling);
        }
        else {
          expression.replace(JSPsiElementFactory.createJSExpression("this", expression));
        }
      }
    }
  }
}
