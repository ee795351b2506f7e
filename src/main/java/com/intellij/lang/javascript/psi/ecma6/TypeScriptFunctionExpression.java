package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionExpressionStub;
import com.intellij.psi.StubBasedPsiElement;

public interface TypeScriptFunctionExpression extends TypeScriptFunction, JSFunctionExpression, StubBasedPsiElement<TypeScriptFunctionExpressionStub> {
}
