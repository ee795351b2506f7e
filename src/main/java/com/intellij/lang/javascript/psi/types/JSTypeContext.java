package com.intellij.lang.javascript.psi.types;

import org.jetbrains.annotations.NotNull;

/**
 * The side of a named type that is meant: the constructor itself (static), an instance, the
 * prototype object, or not known. It refines {@link JSContext} with the prototype.
 */
public enum JSTypeContext {
  STATIC,
  INSTANCE,
  PROTOTYPE,
  UNKNOWN;

  @NotNull
  public static JSTypeContext fromJSContext(@NotNull JSContext context) {
    // Treated as explicitly declared, so STATIC stays STATIC.
    return fromJSContext(context, true);
  }

  /**
   * A static context is kept only for a namespace that was declared explicitly: a namespace that
   * was merely inferred from a qualified name (a.b in a.b.c = 1) may as well be an instance.
   */
  @NotNull
  public static JSTypeContext fromJSContext(@NotNull JSContext context, boolean explicitlyDeclared) {
    switch (context) {
      case STATIC:
        // An inferred namespace may be an instance too, so STATIC becomes UNKNOWN.
        return explicitlyDeclared ? STATIC : UNKNOWN;
      case INSTANCE:
        return INSTANCE;
      // Only UNKNOWN reaches here.
      default:
        return UNKNOWN;
    }
  }

  /**
   * The coarse context; prototype members are reached through instances.
   */
  @NotNull
  public JSContext toJSContext() {
    switch (this) {
      case STATIC:
        return JSContext.STATIC;
      case INSTANCE:
      // PROTOTYPE is lost here: converting it back with fromJSContext gives INSTANCE.
      case PROTOTYPE:
        return JSContext.INSTANCE;
      default:
        return JSContext.UNKNOWN;
    }
  }
}
