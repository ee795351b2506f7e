/*
 * Supplies the dependency checks for selecting module members by AND-combining a model of members
 * the selected ones use with a model of members that use them, both built over the same file or
 * module. checkForProblems runs the combined check and passes every level through except ERROR,
 * which becomes WARNING.
 */
package com.intellij.lang.ecmascript6.refactoring;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.classMembers.ANDCombinedMemberInfoModel;
import com.intellij.refactoring.classMembers.AbstractUsesDependencyMemberInfoModel;
import com.intellij.refactoring.classMembers.DelegatingMemberInfoModel;
import com.intellij.refactoring.classMembers.MemberInfoModel;
import com.intellij.refactoring.classMembers.UsedByDependencyMemberInfoModel;

import org.jetbrains.annotations.NotNull;

public class ES6ModuleMemberInfoModel extends DelegatingMemberInfoModel<JSQualifiedNamedElement, ES6ModuleMemberInfo> {
  public ES6ModuleMemberInfoModel(PsiElement file) {
    super(new ANDCombinedMemberInfoModel<JSQualifiedNamedElement, ES6ModuleMemberInfo>(
      usesLocalMemberModel(file),
      usedByLocalMemberModel(file)
    ));
  }

  @NotNull
  private static MemberInfoModel<JSQualifiedNamedElement, ES6ModuleMemberInfo> usedByLocalMemberModel(PsiElement fileOrModule) {
    return new UsedByDependencyMemberInfoModel<JSQualifiedNamedElement, PsiElement, ES6ModuleMemberInfo>(fileOrModule);
  }

  @Override
  public int checkForProblems(@NotNull ES6ModuleMemberInfo member) {
    final int problem = super.checkForProblems(member);
    // errors are reported as warnings only
    return problem == ERROR ? WARNING : problem;
  }

  @NotNull
  private static MemberInfoModel<JSQualifiedNamedElement, ES6ModuleMemberInfo> usesLocalMemberModel(PsiElement fileOrModule) {
    return new AbstractUsesDependencyMemberInfoModel<JSQualifiedNamedElement, PsiElement, ES6ModuleMemberInfo>(fileOrModule, null, false) {
      @Override
      protected int doCheck(@NotNull ES6ModuleMemberInfo memberInfo, int problem) {
        return problem;
      }
    };
  }
}
