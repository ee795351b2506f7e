package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.types.JSCodeBasedType;

/**
 * Encapsulates semantics of types which cannot be resolved on their own, and can be resolved only with parameters substitution.
 * <p/>
 * Usually these types are parametrized template types and parametrized function/method calls, anonymous parametrized constructs calls..
 */
public interface JSEvaluableOnlyType extends JSCodeBasedType {
}
