/*
 * Builds signature info for TypeScript extracted functions by reusing the JavaScript builder with
 * three changes. It uses a TypeScript signature generator, sets the access type after the base
 * fill, and takes parameter types from getStringTypeImpl.
 */
package com.intellij.lang.typescript.refactoring.extractMethod;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionSettings;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractedFunctionSignatureInfoBuilder;
import com.intellij.lang.javascript.refactoring.extractMethod.JSSignatureContext;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureGenerator;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureInfo;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.TypeScriptFunctionSignatureGenerator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptExtractedFunctionSignatureInfoBuilder extends JSExtractedFunctionSignatureInfoBuilder {

  /**
   * A single static generator instance is shared by every builder instance and every call to
   * getGenerator.
   */
  private static final TypeScriptFunctionSignatureGenerator TS_GENERATOR = new TypeScriptFunctionSignatureGenerator();

  @Override
  protected JSFunctionSignatureGenerator getGenerator() {
    return TS_GENERATOR;
  }

  @Override
  protected void fill(JSFunctionSignatureInfo result,
                       JSExtractFunctionSettings settings,
                       JSExtractFunctionHandler.IntroductionScope introductionScope,
                       JSSignatureContext context) {
    super.fill(result, settings, introductionScope, context);
    // The access type is set only after the base fill has populated the result, so it acts on the
    // already-filled signature.
    setAccessType(result, settings);
  }

  @Nullable
  @Override
  protected String getStringType(@NotNull JSNamedElement variable, @Nullable JSExtractFunctionSettings.ParameterInfo parameterInfo) {
    // Delegates to the inherited implementation and passes through a parameterInfo that may be
    // null; the result may also be null.
    return getStringTypeImpl(variable, parameterInfo);
  }
}
