package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.psi.stubs.TypeScriptExportAssignmentStub;
import com.intellij.psi.StubBasedPsiElement;

/**
 * export = expression;
 */
public interface TypeScriptExportAssignment extends JSExportAssignment, StubBasedPsiElement<TypeScriptExportAssignmentStub> {
}
