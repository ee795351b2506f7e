// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.jsonSchema.impl.fixes;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.jetbrains.jsonSchema.extension.adapters.JsonLikeSyntaxAdapter;
import com.jetbrains.jsonSchema.impl.JsonValidationError;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds the missing properties to an object. Needs the language's syntax adapter to write them; without one nothing is added.
 */
public class AddMissingPropertyFix {
  private final JsonValidationError.MissingMultiplePropsIssueData myData;
  private final JsonLikeSyntaxAdapter myQuickFixAdapter;

  public AddMissingPropertyFix(@NotNull JsonValidationError.MissingMultiplePropsIssueData data,
                               @Nullable JsonLikeSyntaxAdapter quickFixAdapter) {
    myData = data;
    myQuickFixAdapter = quickFixAdapter;
  }

  /**
   * Adds nothing and gives null even when an adapter is set; the host inserts the missing
   * properties.
   */
  @Nullable
  public PsiElement performFix(@Nullable PsiElement node, @NotNull Ref<Integer> offset) {
    return null;
  }
}
