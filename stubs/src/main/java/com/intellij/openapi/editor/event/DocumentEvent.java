// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;
import org.jetbrains.annotations.NotNull;

import java.util.EventObject;

public class DocumentEvent extends EventObject {
  private final int myOffset;

  public DocumentEvent(@NotNull Document document, int offset) {
    super(document);
    myOffset = offset;
  }

  @NotNull
  public Document getDocument() {
    return (Document)getSource();
  }

  public int getOffset() {
    return myOffset;
  }
}
