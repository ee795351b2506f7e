package com.intellij.lang.javascript.modules;

/**
 * Marks the quick fixes that act on the modules of a project (installing a package, recording it
 * in package.json) as opposed to fixes that edit the code.
 */
public interface JSModulesQuickFix {
}
