package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the text of a type while the type writes it.
 */
public interface JSTypeTextBuilder {
  @NotNull
  JSTypeTextBuilder append(@Nullable String text);

  /**
   * Appends the text of the type, if there is one.
   */
  @NotNull
  default JSTypeTextBuilder append(@Nullable JSType type, @NotNull JSType.TypeTextFormat format) {
    // A null type writes nothing and still returns this builder, so calls can be chained.
    if (type != null) type.buildTypeText(format, this);
    return this;
  }

  /**
   * Appends the text of the type in parentheses if it is an instance of one of the classes, e.g. a
   * union type inside a function type; otherwise as it is.
   */
  @NotNull
  default JSTypeTextBuilder appendWithParentheses(@Nullable JSType type,
                                                  @NotNull JSType.TypeTextFormat format,
                                                  @NotNull Class<?>... typesToParenthesize) {
    // A null type writes nothing, not even the parentheses.
    if (type == null) return this;
    boolean parenthesize = false;
    for (Class<?> typeClass : typesToParenthesize) {
      // isInstance also matches subclasses, and the first matching class settles it.
      if (typeClass.isInstance(type)) {
        parenthesize = true;
        break;
      }
    }
    if (parenthesize) append("(");
    // The type writes itself through this builder, so a subclass sees every nested append.
    type.buildTypeText(format, this);
    if (parenthesize) append(")");
    return this;
  }

  /**
   * Called before a type writes its text; false means the type is not written.
   */
  boolean startProcessType(@NotNull JSType type);

  void endProcessType(@NotNull JSType type);
}
