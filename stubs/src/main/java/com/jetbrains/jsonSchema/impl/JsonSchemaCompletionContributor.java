// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.jsonSchema.impl;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import org.jetbrains.annotations.NotNull;

public class JsonSchemaCompletionContributor extends CompletionContributor {
  /**
   * Empty here, so the result gets no variants; the host adds completion variants from the schema.
   */
  public static void doCompletion(@NotNull CompletionParameters parameters,
                                  @NotNull CompletionResultSet result,
                                  @NotNull JsonSchemaObject rootSchema,
                                  boolean stop) {
  }
}
