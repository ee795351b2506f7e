// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeHighlighting;

/**
 * A pass factory whose pass id tracks the dirty scope of a document.
 */
public interface DirtyScopeTrackingHighlightingPassFactory extends TextEditorHighlightingPassFactory {
  int getPassId();
}
