package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSRecordType;

public interface TypeScriptFunctionSignature extends TypeScriptFunction, JSFunctionSignature, TypeScriptTypeMember, JSRecordType.PropertySignature {
}
