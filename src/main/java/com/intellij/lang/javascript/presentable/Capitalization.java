package com.intellij.lang.javascript.presentable;

/**
 * How the kind of an element is written in a description: "local variable", "Local variable" or
 * "Local Variable".
 */
public enum Capitalization {
  /**
   * Lower case throughout, as in "local variable".
   */
  LowerCase,
  UpperCase,
  EachWordUpperCase
}
