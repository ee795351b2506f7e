package com.intellij.lang.javascript.library.ui;

import com.intellij.webcore.libraries.LangScriptingContextProvider;

/**
 * Gives the JavaScript libraries to the shared scripting libraries settings page.
 */
public class JSScriptingContextProvider implements LangScriptingContextProvider {
}
