// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.documentation;

import com.intellij.openapi.util.Key;
import com.intellij.psi.SmartPsiElementPointer;
import org.jetbrains.annotations.NotNull;

/**
 * Shows documentation; documentation links to elements use the "psi_element://" protocol.
 */
public final class DocumentationManager {
  /**
   * Put on the element whose documentation is shown: a pointer to the element at the caret it was found from.
   */
  public static final Key<SmartPsiElementPointer<?>> ORIGINAL_ELEMENT_KEY = Key.create("Original element");

  private DocumentationManager() {
  }

  /**
   * Appends a link to the element named by refText; a plain link shows the label as it is, otherwise in code font.
   */
  public static void createHyperlink(@NotNull StringBuilder buffer, @NotNull String refText, @NotNull String label, boolean plainLink) {
    buffer.append("<a href=\"psi_element://").append(refText).append("\">");
    if (plainLink) {
      buffer.append(label);
    }
    else {
      buffer.append("<code>").append(label).append("</code>");
    }
    buffer.append("</a>");
  }
}
