/*
 * A TypeScript extract-function handler that only swaps in
 * TypeScriptExtractedFunctionSignatureGenerator and inherits all other behaviour from the
 * JavaScript handler.
 */
package com.intellij.lang.typescript.refactoring.extractMethod;

import com.intellij.lang.javascript.refactoring.extractMethod.ExtractedFunctionSignatureGenerator;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler;
import com.intellij.lang.javascript.refactoring.extractMethod.JSScopeSelectionUI;

import org.jetbrains.annotations.NotNull;

public class TypeScriptExtractFunctionHandler extends JSExtractFunctionHandler {
    public TypeScriptExtractFunctionHandler(@NotNull JSScopeSelectionUI scopeSelectionUI) {
        super(scopeSelectionUI);
    }

    /**
     * The scope-selection UI is left to the superclass no-arg constructor.
     */
    public TypeScriptExtractFunctionHandler() {

    }

    @NotNull
    @Override
    protected ExtractedFunctionSignatureGenerator getSignatureGenerator() {
        // A new generator is returned on each call, so no generator state is shared between
        // extractions.
        return new TypeScriptExtractedFunctionSignatureGenerator();
    }
}
