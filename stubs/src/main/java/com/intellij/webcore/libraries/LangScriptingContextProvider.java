// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.libraries;

/**
 * Gives a language's scripting libraries to the shared library settings.
 */
public interface LangScriptingContextProvider {
}
