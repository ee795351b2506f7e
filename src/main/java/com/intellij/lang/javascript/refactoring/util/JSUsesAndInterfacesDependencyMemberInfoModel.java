/*
 * Delegates every model call to an AND combination of a uses-dependency check and an interface
 * dependency check. The uses check is relaxed for functions that the verifier finds in the checked
 * interfaces.
 */
package com.intellij.lang.javascript.refactoring.util;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.refactoring.classMembers.ANDCombinedMemberInfoModel;
import com.intellij.refactoring.classMembers.DelegatingMemberInfoModel;
import com.intellij.refactoring.classMembers.MemberInfoModel;

import org.jetbrains.annotations.NotNull;

public class JSUsesAndInterfacesDependencyMemberInfoModel extends DelegatingMemberInfoModel<JSAttributeListOwner, JSMemberInfo> {
  public JSUsesAndInterfacesDependencyMemberInfoModel(JSClass aClass,
                                                      JSClass superClass,
                                                      boolean recursive, @NotNull final JSInterfaceContainmentVerifier interfaceContainmentVerifier) {
    super(createModel(aClass, superClass, recursive, interfaceContainmentVerifier));
  }

  private static ANDCombinedMemberInfoModel createModel(JSClass aClass, JSClass superClass, boolean recursive,
                                                        @NotNull final JSInterfaceContainmentVerifier interfaceContainmentVerifier)
  {
    // The uses model is built for aClass against superClass, with recursive passed through; the
    // interface model only needs aClass.
    return new ANDCombinedMemberInfoModel(new JSUsesDependencyMemberInfoModel(aClass, superClass, recursive) {
      @Override
      public int checkForProblems(@NotNull JSMemberInfo memberInfo) {
        // A non-OK result from the uses check becomes OK only when the member is a function that
        // the verifier finds in the checked interfaces. Every other member keeps its original
        // problem level.
        final int value = super.checkForProblems(memberInfo);
        if (value == MemberInfoModel.OK) return MemberInfoModel.OK;

        final JSElement member = (JSElement)memberInfo.getMember();
        if (member instanceof JSFunction && interfaceContainmentVerifier.checkedInterfacesContain((JSFunction)member)) {
          return MemberInfoModel.OK;
        }
        else {
          return value;
        }
      }
    }, new JSInterfaceDependencyMemberInfoModel(aClass));
  }
}
