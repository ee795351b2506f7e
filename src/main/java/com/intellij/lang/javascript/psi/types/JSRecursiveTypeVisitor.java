package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

/**
 * Visits a type and, recursively, the types it is built of. Each type calls the visit method for
 * its kind from accept; by default every kind goes to {@link #visitJSType}, which visits the
 * children.
 */
public class JSRecursiveTypeVisitor {
  private final boolean myExpandCodeBasedTypes;

  public JSRecursiveTypeVisitor() {
    this(false);
  }

  /**
   * @param expandCodeBasedTypes whether a type known only through code (typeof an expression...)
   *                             is visited through the type it evaluates to
   */
  public JSRecursiveTypeVisitor(boolean expandCodeBasedTypes) {
    myExpandCodeBasedTypes = expandCodeBasedTypes;
  }

  public void visitJSType(@NotNull JSType type) {
    if (myExpandCodeBasedTypes && type instanceof JSCodeBasedType) {
      // Expanded only when substitution gives a different type that is not code-based itself.
      // Otherwise the children are visited, so expansion can't go on through further code-based
      // types.
      JSType substituted = type.substitute();
      if (substituted != type && !(substituted instanceof JSCodeBasedType)) {
        // The evaluated type is visited in place of the code-based one, not in addition.
        substituted.accept(this);
        return;
      }
    }
    type.acceptChildren(this);
  }

  /**
   * Each kind-specific method defaults to visitJSType; override one to handle that kind and call
   * super to keep visiting children.
   */
  public void visitJSTypeBaseImpl(@NotNull JSType type) {
    visitJSType(type);
  }

  public void visitJSTypeImpl(@NotNull JSType type) {
    visitJSType(type);
  }

  public void visitJSRecordType(@NotNull JSType type) {
    visitJSType(type);
  }

  public void visitJSFunctionType(@NotNull JSType type) {
    visitJSType(type);
  }

  public void visitJSGenericType(@NotNull JSType type) {
    visitJSType(type);
  }

  public void visitJSGenericParameter(@NotNull JSType type) {
    visitJSType(type);
  }

  public void visitJSCompositeBaseType(@NotNull JSType type) {
    visitJSType(type);
  }

  public void visitJSDecoratedType(@NotNull JSType type) {
    visitJSType(type);
  }

  public void visitTypeScriptThisGenericType(@NotNull JSType type) {
    visitJSType(type);
  }
}
