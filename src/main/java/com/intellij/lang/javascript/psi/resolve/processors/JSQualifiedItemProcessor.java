package com.intellij.lang.javascript.psi.resolve.processors;

import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;

/**
 * Processes the types found for the qualifier of a reference, to look for members in them.
 */
public interface JSQualifiedItemProcessor extends JSTypeProcessor {
}
