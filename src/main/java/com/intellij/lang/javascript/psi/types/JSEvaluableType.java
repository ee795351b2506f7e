package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

/**
 * A type computed from other types (typeof, keyof, indexed access, conditional and mapped types...),
 * which must be substituted to get the type it stands for.
 */
public interface JSEvaluableType extends JSType {
}
