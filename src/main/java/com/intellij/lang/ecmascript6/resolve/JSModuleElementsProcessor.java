package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.processors.JSCandidateResultProcessor;
import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;

/**
 * Receives what a module exports while its export declarations are walked: exported elements
 * through execute, the types of modules that export a value as a whole through process, and the
 * declarations that are found but not exported as candidates with the reason.
 */
public interface JSModuleElementsProcessor extends JSResolveProcessor, JSTypeProcessor, JSCandidateResultProcessor {
}
