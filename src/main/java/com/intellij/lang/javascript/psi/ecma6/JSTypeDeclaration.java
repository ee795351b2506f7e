package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A written type, e.g. a TypeScript type or a type of a doc comment.
 */
public interface JSTypeDeclaration extends JSElement, JSTypedEntity {
  /**
   * Shared empty array; return it instead of allocating a new empty one.
   */
  JSTypeDeclaration[] EMPTY_ARRAY = new JSTypeDeclaration[0];
}
