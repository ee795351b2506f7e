package com.intellij.lang.javascript.psi;

/**
 * How the expected type of an expression is asked for.
 */
public enum JSExpectedTypeKind {
  /**
   * The type the place requires.
   */
  EXPECTED(false),
  /**
   * The type the context gives the expression.
   */
  CONTEXTUAL(true),
  /**
   * The contextual type used to infer generic arguments.
   */
  CONTEXTUAL_FOR_INFERENCE(true),
  /**
   * The contextual type of a function passed as an argument, for its parameters.
   */
  CONTEXTUAL_FOR_PARAMETER(true),
  /**
   * The contextual type taken over all overloads of the called function.
   */
  CONTEXTUAL_WITH_OVERLOADS(true),
  /**
   * The type a literal type is widened to.
   */
  WIDENING(false);

  /**
   * Fixed per constant: every kind but EXPECTED and WIDENING is contextual.
   */
  private final boolean myContextual;

  /**
   * A new kind must pass the right flag, because isContextual reports only that flag.
   */
  JSExpectedTypeKind(boolean contextual) {
    myContextual = contextual;
  }

  public boolean isContextual() {
    return myContextual;
  }
}
