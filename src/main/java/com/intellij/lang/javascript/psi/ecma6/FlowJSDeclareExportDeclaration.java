package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;

/**
 * declare export ... in a declaration file of Flow.
 */
public interface FlowJSDeclareExportDeclaration extends ES6ExportDeclaration {
}
