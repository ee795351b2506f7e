/*
 * Declares three named constants for choosing an extract-super mode.
 */
package com.intellij.lang.javascript.refactoring.extractSuper;

public enum JSExtractSuperMode {
  ExtractSuper, ExtractSuperTurnRefs, RenameImplementation
}
