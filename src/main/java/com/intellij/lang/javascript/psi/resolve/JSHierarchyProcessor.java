package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the supertypes met while a type hierarchy is walked. Returning false stops the walk.
 */
public interface JSHierarchyProcessor {
  /**
   * A supertype known from the index, in its serialized form, with the file that declares it.
   */
  boolean processNamespace(String serializedType, VirtualFile file);

  /**
   * A supertype that is a class.
   */
  boolean processClass(JSClass clazz);

  /**
   * An object literal that supertype members are defined in.
   */
  default boolean processObjectLiteral(@NotNull JSObjectLiteralExpression objectLiteral) {
    // By default object literals are passed over and the walk goes on.
    return true;
  }
}
