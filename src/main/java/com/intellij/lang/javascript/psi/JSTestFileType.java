package com.intellij.lang.javascript.psi;

/**
 * What kind of tests a file holds.
 */
public enum JSTestFileType {
  /**
   * One constant for each test framework a file may be written for.
   */
  JASMINE, MOCHA, JEST, QUNIT
}
