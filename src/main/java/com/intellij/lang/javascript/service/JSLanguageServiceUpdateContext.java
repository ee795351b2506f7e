package com.intellij.lang.javascript.service;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Map;

/**
 * What a language service is told about the files the IDE holds: the unsaved documents, the documents open in
 * editors, and the modification stamps of both (see {@link JSHighlightingInfoBuilder#createUpdateContext}).
 */
public class JSLanguageServiceUpdateContext {
  @NotNull private final Map<VirtualFile, Document> myUnsavedContents;
  @NotNull private final Map<VirtualFile, Document> myOpenContents;
  @NotNull private final Map<VirtualFile, Long> myTimestamps;

  public JSLanguageServiceUpdateContext(@NotNull Map<VirtualFile, Document> unsavedContents,
                                        @NotNull Map<VirtualFile, Document> openContents,
                                        @NotNull Map<VirtualFile, Long> timestamps) {
    // Unmodifiable views: the context cannot change the maps, but changes the caller makes to the
    // maps passed in still show.
    myUnsavedContents = Collections.unmodifiableMap(unsavedContents);
    myOpenContents = Collections.unmodifiableMap(openContents);
    myTimestamps = Collections.unmodifiableMap(timestamps);
  }

  @NotNull
  public Map<VirtualFile, Document> getUnsavedContents() {
    return myUnsavedContents;
  }

  @NotNull
  public Map<VirtualFile, Document> getOpenContents() {
    return myOpenContents;
  }

  @NotNull
  public Map<VirtualFile, Long> getTimestamps() {
    return myTimestamps;
  }
}
