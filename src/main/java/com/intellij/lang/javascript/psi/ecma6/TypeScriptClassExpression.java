/*
 * A class expression of TypeScript, which takes the class stub as its stub type.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.psi.stubs.TypeScriptClassStub;

public interface TypeScriptClassExpression extends TypeScriptClass, JSClassExpression<TypeScriptClassStub> {
}
