package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.TypeScriptEnumStub;

/**
 * An enum, handled as a class whose fields are its members.
 */
public interface TypeScriptEnum extends JSClass<TypeScriptEnumStub> {
  /**
   * Whether the enum is declared const, so that its values are put into the code that uses them.
   */
  boolean hasConstValues();
}
