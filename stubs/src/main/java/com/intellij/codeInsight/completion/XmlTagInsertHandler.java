// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;

/**
 * Completes an inserted tag name to a tag by the tag's XML descriptor; there are no descriptors here, so the name
 * stays as inserted.
 */
public class XmlTagInsertHandler implements InsertHandler<LookupElement> {
  public static final XmlTagInsertHandler INSTANCE = new XmlTagInsertHandler();

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
  }
}
