package com.intellij.psi.css;

/**
 * A condition of @supports: a declaration test, a negation, or an and/or list of conditions.
 */
public interface CssSupportsCondition extends CssElement {
}
