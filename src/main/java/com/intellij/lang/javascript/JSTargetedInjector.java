package com.intellij.lang.javascript;

/**
 * Marks a language injector that injects JavaScript into specific places only (for example the
 * attributes of one framework's markup); such injectors are preferred over the generic ones.
 */
public interface JSTargetedInjector {
}
