package com.intellij.lang.javascript.dialects;

/**
 * Syntax features that a dialect may support; DialectOptionHolder tells which ones a dialect has.
 */
public enum JSLanguageFeature {
  /**
   * XML literals inside script: E4X in older dialects, JSX in the ECMAScript 6 based ones.
   */
  E4X,
  /**
   * The "for each (x in obj)" loop.
   */
  FOR_EACH,
  EXPRESSION_CLOSURES,
  LET_DEFINITIONS,
  CONST_DEFINITIONS,
  DESTRUCTURING_ASSIGNMENT,
  DESTRUCTURING_PARAMETERS,
  ARROW_FUNCTIONS,
  CLASSES,
  INTERFACES,
  TYPES,
  GENERICS,
  VISIBILITY_MODIFIERS,
  SHORTHAND_PROPERTY_NAMES,
  METHOD_DEFINITION_SHORTHANDS,
  STRING_TEMPLATES,
  IMPORT_DECLARATIONS,
  EXPORT_DECLARATIONS,
  ASYNC_AWAIT,
  TRAILING_FUNCTION_COMMA,
  BIG_INT,
  BIND_EXPRESSIONS,
  DECORATOR_DECLARATIONS,
  /**
   * Class members named with '#', as in #count.
   */
  PRIVATE_SHARP_SYNTAX
}
