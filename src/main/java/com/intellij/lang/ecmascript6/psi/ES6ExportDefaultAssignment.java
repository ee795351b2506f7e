package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportDefaultAssignmentStub;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSTypeOwner;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * The export default statement, stub-based so what it exports can be read without parsing the
 * file.
 */
public interface ES6ExportDefaultAssignment extends JSExportAssignment, JSTypeOwner, StubBasedPsiElement<ES6ExportDefaultAssignmentStub> {
  /**
   * The declaration that is exported, like a class or a function, if a declaration is exported.
   */
  @Nullable
  JSNamedElement getNamedElement();
}
