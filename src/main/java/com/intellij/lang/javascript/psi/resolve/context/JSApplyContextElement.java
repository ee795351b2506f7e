package com.intellij.lang.javascript.psi.resolve.context;

/**
 * Something to apply to the type being evaluated once it is found: a call, a property access, an
 * instance or static side, an index... Elements are stacked on the evaluation context, the last
 * pushed is applied first.
 */
public interface JSApplyContextElement {
}
