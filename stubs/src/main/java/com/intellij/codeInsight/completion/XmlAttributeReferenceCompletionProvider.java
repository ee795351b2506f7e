// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.impl.source.xml.XmlAttributeReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Completes attribute names from the descriptor of their tag.
 */
public final class XmlAttributeReferenceCompletionProvider {
  private XmlAttributeReferenceCompletionProvider() {
  }

  /**
   * Adds the attributes the tag's descriptor allows; there are no XML descriptors here, so nothing is added.
   */
  public static void addAttributeReferenceCompletionVariants(@NotNull XmlAttributeReference reference,
                                                             @NotNull CompletionResultSet result,
                                                             @Nullable InsertHandler<LookupElement> replacementInsertHandler) {
  }
}
