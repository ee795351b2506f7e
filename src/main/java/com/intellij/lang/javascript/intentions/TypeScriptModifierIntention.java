/*
 * Offers, in TypeScript code, to change the access modifier of a class field or method to the one
 * access type that each subclass returns from getInspectionAccessType. isAvailable accepts the
 * caret element in two cases. The first is a member field whose modifier differs from the target
 * and which is itself a top member of its hierarchy. The second is a non-constructor class method
 * whose declaring method is not in an interface. invoke tries the field path first: it searches
 * references under a progress dialog, lets the user weigh any conflicts, then sets the visibility
 * in a write action. Otherwise it walks up to the declaring method and runs a change-signature
 * refactoring that keeps that method's name, parameters and return type.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSChangeVisibilityUtil;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.refactoring.changeSignature.JSChangeSignatureProcessor;
import com.intellij.lang.javascript.refactoring.changeSignature.JSMethodDescriptor;
import com.intellij.lang.javascript.refactoring.changeSignature.JSParameterInfo;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringConflictsUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply only the target access type, and all detection and rewriting lives here;
 * LowPriorityAction ranks it below ordinary intentions.
 */
public abstract class TypeScriptModifierIntention extends JavaScriptIntention implements LowPriorityAction {

  @Override
  public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) {
    // The field check runs first, so an element that qualifies as a field never needs the heavier
    // method check.
    return super.isAvailable(project, editor, element) && DialectDetector.isTypeScript(element) &&
           (checkForField(element) || checkForFunction(project, element));
  }

  @Override
  public void invoke(@NotNull final Project project,
                     final Editor editor,
                     @NotNull final PsiElement element) throws IncorrectOperationException {
    // The field takes precedence, matching the order of checks in isAvailable; the method path is
    // tried only when the caret is not in a member variable.
    final JSVariable field = getField(element);
    if (field != null) {
      invokeForField(field);
    }
    else {
      final JSFunction method = getFunction(element);
      if (method != null) {
        invokeForFunction(project, method);
      }
    }
  }

  /**
   * Changes a field's visibility directly rather than through the change-signature processor,
   * after collecting references that the new access would break.
   */
  private void invokeForField(@NotNull final JSVariable field) {
    final JSVisibilityUtil.Options defaultVisibilityOptions = JSVisibilityUtil.DEFAULT_OPTIONS;
    final JSAttributeList.AccessType newVisibility = getInspectionAccessType();
    final MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    // References are searched over the field's use scope inside a read action while a cancellable
    // modal progress runs; each JS reference is checked against the new access type and problems
    // are gathered in conflicts. If the user cancels, the method returns before any edit.
    if (!ProgressManager.getInstance().runProcessWithProgressSynchronously(
      () -> ApplicationManager.getApplication().runReadAction(
        () -> ReferencesSearch.search(field, field.getUseScope()).forEach((Consumer<PsiReference>)reference -> {
          if (reference instanceof JSElement) {
            JSRefactoringConflictsUtil
              .checkAccessibility(field, null, newVisibility.toString(), (JSElement)reference, conflicts, true, defaultVisibilityOptions);
          }
        })
      ),
      RefactoringBundle.message("detecting.possible.conflicts"),
      true,
      field.getProject())) {
      return;
    }
    // When conflicts were found the user decides whether to go on; a refusal ends the method with
    // nothing changed.
    if (!BaseRefactoringProcessor.processConflicts(field.getProject(), conflicts)) return;
    // A write action is opened here because startInWriteAction returns false, so invoke itself
    // runs outside one.
    ApplicationManager.getApplication().runWriteAction(
      () -> JSChangeVisibilityUtil.setVisibility(field, newVisibility, null)
    );
  }

  /**
   * Applies the new visibility to the declaring method found by getParentFunction rather than to
   * the method under the caret; a null result ends the method without changes.
   */
  private void invokeForFunction(@NotNull final Project project,
                                 @NotNull final JSFunction method) {
    final JSFunction parentMethod = getParentFunction(method, project);
    if (parentMethod == null) return;
    // The current parameters are passed unchanged, so access type is the only part of the
    // signature that differs.
    final JSParameterInfo[] infos = ContainerUtil.toArray(JSMethodDescriptor.getParameters(parentMethod), JSParameterInfo.ARRAY_FACTORY);
    final JSType type = parentMethod.getReturnType();
    final String stringType = type == null ? null : type.getTypeText(JSType.TypeTextFormat.CODE);
    final PsiElement returnTypeElement = parentMethod.getReturnTypeElement();
    // Return type text is passed only when the method writes an explicit return type element;
    // otherwise null goes in, even when a type is known.
    final JSChangeSignatureProcessor processor = new JSChangeSignatureProcessor(parentMethod,
                                                                                getInspectionAccessType(),
                                                                                parentMethod.getName(),
                                                                                returnTypeElement == null ? null : stringType,
                                                                                infos,
                                                                                Collections.emptySet(),
                                                                                Collections.emptySet());
    processor.setPrepareSuccessfulSwingThreadCallback(() -> {});
    processor.run();
  }

  @Nullable
  protected JSFunction getParentFunction(@Nullable final JSFunction method, @NotNull final Project project) {
    if (method == null) return null;
    final Map<JSClass,JSPsiElementBase> map = JSInheritanceUtil.findDeclaringClassesMap(method);
    if (map.size() != 1) {
      // no single declaring class: keep the method itself
      return method;
    }
    final Map.Entry<JSClass, JSPsiElementBase> item = ContainerUtil.getFirstItem(map.entrySet());
    if (item == null) return method;
    final JSPsiElementBase value = item.getValue();
    if (value instanceof JSFunction) {
      if (value.equals(method)) {
        return method;
      }
      return getParentFunction((JSFunction)value, project);
    }
    return null;
  }

  protected boolean checkForFunction(@NotNull final Project project, @NotNull final PsiElement element) {
    final TypeScriptFunction method = getFunction(element);
    if (method == null || method.getAttributeList() == null || method.isConstructor()) return false;
    final JSClass containingClass = JSUtils.getMemberContainingClass(method);
    if (containingClass == null || containingClass.isInterface()) {
      return false;
    }
    final JSFunction parentFunction = getParentFunction(method, project);
    // Identity comparison: the extra class check runs only when the chain led to another method,
    // which is where the visibility change will be made.
    if (parentFunction != method) {
      final JSClass parentFunctionClass = JSUtils.getMemberContainingClass(parentFunction);
      if (parentFunctionClass == null || parentFunctionClass.isInterface()) {
        return false;
      }
    }
    // Abstract methods are never offered the private target.
    if (JSPsiImplUtils.hasModifier(method, JSAttributeList.ModifierType.ABSTRACT) &&
        getInspectionAccessType() == JSAttributeList.AccessType.PRIVATE) {
      return false;
    }
    final JSAttributeList.AccessType modifier = getCurrentModifier(method);
    // Offered only when the current access type differs from the target, so e.g. an already
    // protected method gets no protected action.
    return modifier != getInspectionAccessType();
  }

  /**
   * A field qualifies only if it is a member with an attribute list, differs from the target, is
   * not abstract with a private target, and is itself, by identity, among the top members returned
   * by findTopMembers.
   */
  protected boolean checkForField(@NotNull final PsiElement element) {
    final JSVariable field = getField(element);
    if (field == null || field.getAttributeList() == null) return false;
    //noinspection ConstantConditions
    final JSAttributeList.AccessType modifier = getCurrentModifier(field);
    if (modifier == getInspectionAccessType()) return false;
    if (JSPsiImplUtils.hasModifier(field, JSAttributeList.ModifierType.ABSTRACT) &&
        getInspectionAccessType() == JSAttributeList.AccessType.PRIVATE) {
      return false;
    }
    final Collection<JSPsiElementBase> members = JSInheritanceUtil.findTopMembers(field);
    return members.stream().anyMatch(el -> el == field);
  }

  @Nullable
  protected JSAttributeList.AccessType getCurrentModifier(@NotNull final JSAttributeListOwner owner) {
    final JSAttributeList list = owner.getAttributeList();
    return list == null ? null : list.getAccessType();
  }

  @Nullable
  protected JSVariable getField(@NotNull final PsiElement current) {
    final JSVariable variable = JavaScriptIntention.findParentVariable(current, JSVariable.class);
    return variable == null ? null : (JSUtils.isMember(variable) ? variable : null);
  }

  @Nullable
  protected TypeScriptFunction getFunction(@NotNull final PsiElement current) {
    // May return any enclosing named TypeScript function; checkForFunction then requires a
    // containing non-interface class.
    return JavaScriptIntention.findParentNamedElement(current, TypeScriptFunction.class);
  }

  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
    // The family name reuses the text, so each target access type forms its own family.
    return getText();
  }

  @Override
  @NotNull
  public String getText() {
    // The target keyword is rendered with TypeScript dialect options and inserted into the bundled
    // message.
    return JSBundle.message("typescript.fix.change.member.access", JSVisibilityUtil.accessTypeToKeyword(getInspectionAccessType(), DialectOptionHolder.TS));
  }

  @Override
  public boolean startInWriteAction() {
    // False because invoke shows a progress dialog and may run a refactoring before editing;
    // invokeForField opens its own write action.
    return false;
  }

  /**
   * The single access type a subclass targets, used both to decide availability and as the new
   * visibility.
   */
  @NotNull
  public abstract JSAttributeList.AccessType getInspectionAccessType();
}
