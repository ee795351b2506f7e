// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagnostic;

import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.editor.Document;
import org.jetbrains.annotations.NotNull;

public final class AttachmentFactory {
  private AttachmentFactory() {
  }

  @NotNull
  public static Attachment createAttachment(@NotNull Document document) {
    return new Attachment("current-document.txt", document.getText());
  }
}
