package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiNameIdentifierOwner;

/**
 * * as name of an import or an export.
 */
public interface ES6NamespaceImportExport extends JSElement, PsiNameIdentifierOwner {
}
