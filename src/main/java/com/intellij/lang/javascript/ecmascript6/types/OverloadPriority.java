package com.intellij.lang.javascript.ecmascript6.types;

/**
 * How well an overload fits a call, best first: a lower ordinal is a better match, and the choice
 * keeps the candidates with the best priority found.
 */
public enum OverloadPriority {
  /**
   * The arguments are assignable and the explicit type arguments match the type parameters in number.
   */
  ASSIGNABLE_EXACT(true),
  /**
   * The arguments are assignable; fewer explicit type arguments than type parameters were given.
   */
  ASSIGNABLE(true),
  /**
   * The arguments are assignable when the inferred return types of callbacks are not looked at.
   */
  ASSIGNABLE_WITHOUT_RETURN_TYPE_CHECK(true),
  /**
   * Only the numbers of arguments and type arguments were checked, and they fit.
   */
  ASSIGNABLE_WITHOUT_PARAMETER_CHECK(true),
  /**
   * Some argument is not assignable, but there are as many arguments as parameters.
   */
  NOT_ASSIGNABLE_SAME_PARAMETERS_LENGTH(false),
  NOT_ASSIGNABLE_PARAMETERS(false),
  INCORRECT_GENERICS_LENGTH(false),
  INCORRECT_PARAMETERS_LENGTH(false),
  /**
   * Not checked at all.
   */
  UNKNOWN(false);

  private final boolean myAssignable;

  OverloadPriority(boolean assignable) {
    myAssignable = assignable;
  }

  /**
   * True only for the first four constants. The declaration order is the ranking and compareTo
   * follows the ordinal, so a new constant must be placed by how well it matches.
   */
  public boolean isAssignable() {
    return myAssignable;
  }
}
