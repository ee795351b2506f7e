// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.injected.editor;

import com.intellij.openapi.editor.Document;

/**
 * The document of an injected file, a window on pieces of its host's document.
 */
public interface DocumentWindow extends Document {
}
