package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.psi.PsiReference;

/**
 * A reference to a part of a module path that stands for a directory or a mapping on the way to the
 * module, not for the module itself.
 */
public interface JSParentReference extends PsiReference {
}
