package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;

/**
 * Stub of a type alias.
 */
public interface TypeScriptTypeAliasStub extends JSClassStub<TypeScriptTypeAlias> {
}
