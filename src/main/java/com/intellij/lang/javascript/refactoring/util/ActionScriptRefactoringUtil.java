package com.intellij.lang.javascript.refactoring.util;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.usageView.UsageInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * ActionScript bookkeeping when class members move between classes: references to moved statics
 * get the new class as qualifier, and what the moved code uses (classes of other packages,
 * namespaces) is collected to be imported in the target file.
 */
public final class ActionScriptRefactoringUtil {
  private ActionScriptRefactoringUtil() {
  }

  /**
   * Qualifies the references to moved members that need the target class as qualifier.
   *
   * @return the files of those references, which may need an import of the target class
   */
  @NotNull
  public static Collection<PsiFile> qualifyIncomingReferences(UsageInfo @NotNull [] usages) {
    // Each file is kept once, in the order it is first met.
    Set<PsiFile> files = new LinkedHashSet<>();
    for (UsageInfo usage : usages) {
      // Other kinds of usages are left untouched.
      if (!(usage instanceof JSMemberUsageInfo)) continue;
      JSMemberUsageInfo memberUsage = (JSMemberUsageInfo)usage;
      // Skips usages that need no qualifier and references that are no longer valid.
      if (memberUsage.qualifierClass == null || !memberUsage.reference.isValid()) continue;
      // Puts the target class in front of the reference, e.g. foo() becomes Target.foo().
      JSRefactoringUtil.makeQualified(memberUsage.reference, memberUsage.qualifierClass, true);
      PsiFile file = memberUsage.reference.getContainingFile();
      // Returned so the caller can add an import of the target class to this file.
      if (file != null) files.add(file);
    }
    return files;
  }

  /**
   * Collects what the moved member needs in the target class's file: imports of the classes of
   * other packages it refers to, and the namespaces of the members it uses.
   *
   * @param signatureOnly         only the signature moves (the member becomes abstract in an
   *                              interface), so only the signature is looked at
   * @param qualifyStaticMembers  qualify unqualified uses of static members left in the source
   *                              class with that class
   */
  public static void fixOutgoingReferences(@NotNull JSAttributeListOwner member,
                                           @NotNull Collection<String> importsInTargetFile,
                                           @NotNull Collection<String> namespacesInTargetFile,
                                           @NotNull Collection<? extends JSAttributeListOwner> movedMembers,
                                           @NotNull JSClass targetClass,
                                           boolean signatureOnly,
                                           boolean qualifyStaticMembers) {
    // May be null; then no class imports are collected.
    String targetQName = targetClass.getQualifiedName();
    // With signatureOnly, only a function's parameter list and return type are scanned; otherwise
    // the whole member is.
    for (PsiElement scope : getScopes(member, signatureOnly)) {
      for (JSReferenceExpression reference : SyntaxTraverser.psiTraverser(scope).filter(JSReferenceExpression.class)) {
        PsiElement resolved = reference.resolve();
        if (resolved instanceof JSClass) {
          String qName = ((JSClass)resolved).getQualifiedName();
          // No import when the reference is already qualified, when the class has no package (no
          // dot, e.g. "Foo" rather than "a.b.Foo"), or when it shares the target's package.
          if (reference.getQualifier() == null && qName != null && qName.indexOf('.') != -1 && targetQName != null &&
              JSPsiImplUtils.differentPackageName(qName, targetQName)) {
            importsInTargetFile.add(qName);
          }
          // Class references stop here: they yield neither namespaces nor static qualification.
          continue;
        }
        // Members moved along travel with this one, so they need no namespace or qualifier.
        if (!(resolved instanceof JSAttributeListOwner) || JSRefactoringUtil.isChildOfAny(resolved, movedMembers)) continue;
        JSAttributeList attributeList = ((JSAttributeListOwner)resolved).getAttributeList();
        String namespace = attributeList != null ? attributeList.getNamespace() : null;
        // Each namespace a used member belongs to is collected for the target file.
        if (namespace != null) namespacesInTargetFile.add(namespace);
        // An unqualified static of a class left behind would not resolve from the target class, so
        // it gets its owner class as qualifier.
        if (qualifyStaticMembers && reference.getQualifier() == null && attributeList != null &&
            attributeList.hasModifier(JSAttributeList.ModifierType.STATIC)) {
          JSClass ownerClass = JSUtils.getMemberContainingClass(resolved);
          // Statics of the target class itself still resolve there without a qualifier.
          if (ownerClass != null && !ownerClass.isEquivalentTo(targetClass)) {
            JSRefactoringUtil.makeQualified(reference, ownerClass, true);
          }
        }
      }
    }
  }

  @NotNull
  private static List<PsiElement> getScopes(@NotNull JSAttributeListOwner member, boolean signatureOnly) {
    List<PsiElement> scopes = new ArrayList<>();
    // Non-functions are always scanned whole, even with signatureOnly.
    if (signatureOnly && member instanceof JSFunction) {
      JSFunction function = (JSFunction)member;
      // Either part may be absent; if both are, nothing is scanned.
      if (function.getParameterList() != null) scopes.add(function.getParameterList());
      if (function.getReturnTypeElement() != null) scopes.add(function.getReturnTypeElement());
    }
    else {
      scopes.add(member);
    }
    return scopes;
  }
}
