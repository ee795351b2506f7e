/*
 * Keeps the predicate's parameter name in the stub, so it reads without the tree.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of a type predicate.
 */
public interface TypeScriptTypePredicateStub extends JSStubElement<TypeScriptTypePredicate> {
  @Nullable
  String getParameterName();
}
