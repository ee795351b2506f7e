package com.intellij.lang.typescript.refactoring.extractMethod;

import com.intellij.lang.javascript.refactoring.extractMethod.ExtractedFunctionSignatureGenerator;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractedFunctionSignatureInfoBuilder;

/**
 * Generates the signature of a function extracted from TypeScript code, with typed parameters and
 * the access modifiers of class members.
 */
public class TypeScriptExtractedFunctionSignatureGenerator extends ExtractedFunctionSignatureGenerator {
  /**
   * A new TypeScript builder on each call, whatever the flag.
   */
  @Override
  protected JSExtractedFunctionSignatureInfoBuilder getSignatureInfoBuilder(boolean as) {
    return new TypeScriptExtractedFunctionSignatureInfoBuilder();
  }
}
