// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeHighlighting;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered pass factories and hands out their pass ids.
 */
public class TextEditorHighlightingPassRegistrar {
  private final List<TextEditorHighlightingPassFactory> myFactories = new ArrayList<>();
  private int myNextId = 100;

  /**
   * Registers the factory; a positive forced id is used as it is, otherwise a new id is given. Returns the pass id.
   */
  public synchronized int registerTextEditorHighlightingPass(@NotNull TextEditorHighlightingPassFactory factory,
                                                             int[] runAfterCompletionOf,
                                                             int[] runAfterOfStartingOf,
                                                             boolean runIntentionsPassAfter,
                                                             int forcedPassId) {
    // The ordering arrays are ignored here, unlike in the IDE.
    myFactories.add(factory);
    return forcedPassId > 0 ? forcedPassId : myNextId++;
  }
}
