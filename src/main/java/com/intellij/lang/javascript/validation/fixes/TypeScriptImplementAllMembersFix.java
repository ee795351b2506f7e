/*
 * Collects the members missing from a class, or from an object literal measured against its
 * expected type, and hands the named ones to
 * TypeScriptImplementMemberUtil.implementMembersForMemberOwner. Two flags pick the set and form:
 * onlyRequired narrows the set, implementAbstract makes the generated members abstract. Any other
 * start element, or a literal with no expected type, leaves the file unchanged.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptMemberInfo;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements every member a TypeScript class (or an object literal of an expected type) is missing:
 * all of them, only the required ones, or all as abstract members.
 */
public class TypeScriptImplementAllMembersFix extends LocalQuickFixAndIntentionActionOnPsiElement implements HighPriorityAction {
  /**
   * When set, it also decides the text, whatever myOnlyRequired is.
   */
  private final boolean myImplementAbstract;
  /**
   * Passed negated to the lookups below, so the argument is true when every missing member is
   * wanted.
   */
  private final boolean myOnlyRequired;

  public TypeScriptImplementAllMembersFix(@NotNull PsiElement memberOwner, boolean implementAbstract, boolean onlyRequired) {
    super(memberOwner);
    myImplementAbstract = implementAbstract;
    myOnlyRequired = onlyRequired;
  }

  @NotNull
  @Override
  public String getText() {
    // The abstract text wins, so the required-only variant has no text of its own when both flags
    // are set.
    if (myImplementAbstract) return "Implement all members as abstract";
    return myOnlyRequired ? "Implement required members" : "Implement all members";
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Implement members";
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    final Map<TypeScriptMemberInfo, JSClass> members;
    if (startElement instanceof JSClass) {
      members = TypeScriptUtil.getUnimplementedMembers((JSClass)startElement, !myOnlyRequired);
    }
    else if (startElement instanceof JSObjectLiteralExpression) {
      // A literal has no class to compare against, so the members come from the type expected at
      // its position.
      final JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)startElement);
      if (expectedType == null) return;
      members = TypeScriptImplementMemberUtil.getUnimplementedMembersForLiteral((JSObjectLiteralExpression)startElement, expectedType, !myOnlyRequired);
    }
    else {
      // Only a class or an object literal can receive members.
      return;
    }
    // Keeps the order of the map's keys and adds each element once, even if several keys hold the
    // same element.
    final Set<JSNamedElement> toImplement = new LinkedHashSet<>();
    for (TypeScriptMemberInfo info : members.keySet()) {
      final JSElement element = info.getElement();
      // Members whose element is not a named element are skipped.
      if (element instanceof JSNamedElement) toImplement.add((JSNamedElement)element);
    }
    // No anchor node is passed, unlike the chooser-based fix, which passes the one found by
    // evalAnchor.
    TypeScriptImplementMemberUtil.implementMembersForMemberOwner(startElement, toImplement, null, myImplementAbstract);
  }
}
