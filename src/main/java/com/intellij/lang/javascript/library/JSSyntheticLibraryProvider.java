package com.intellij.lang.javascript.library;

/**
 * Marks the providers of additional library roots whose libraries are JavaScript ones made up by
 * the IDE (for example the typings a tsconfig.json refers to), so that the library scopes of
 * JavaScript files include them.
 */
public interface JSSyntheticLibraryProvider {
}
