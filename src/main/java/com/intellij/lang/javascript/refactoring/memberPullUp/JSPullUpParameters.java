/*
 * Holds one pull-up request: the source class, the target class, the selected member infos and a
 * doc comment policy code. All fields are public and final, and the array is kept as passed.
 */
package com.intellij.lang.javascript.refactoring.memberPullUp;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfo;

import org.jetbrains.annotations.NotNull;

public class JSPullUpParameters {
    public final JSClass subClass;
    public final JSClass superClass;
    public final JSMemberInfo[] members;
    /**
     * A plain int code, read by the code that performs the move.
     */
    public final int docCommentPolicy;

    public JSPullUpParameters(@NotNull final JSClass subClass, @NotNull final JSClass superClass,
                              @NotNull final JSMemberInfo[] selectedMembers, int docCommentPolicy) {
        this.subClass = subClass;
        this.superClass = superClass;
        this.members = selectedMembers;
        this.docCommentPolicy = docCommentPolicy;
    }
}
