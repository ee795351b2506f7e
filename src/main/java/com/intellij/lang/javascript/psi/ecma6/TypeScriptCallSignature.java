package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSRecordType;

public interface TypeScriptCallSignature extends TypeScriptFunction, TypeScriptTypeMember, JSRecordType.CallSignature {
}
