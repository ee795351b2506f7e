// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * A fixed value, with fixed choices offered for it.
 */
public class ConstantNode extends Expression {
  private final Result myValue;
  private final LookupElement[] myLookupElements;

  public ConstantNode(@NotNull String value) {
    this(new TextResult(value));
  }

  public ConstantNode(@Nullable Result value) {
    this(value, LookupElement.EMPTY_ARRAY);
  }

  private ConstantNode(@Nullable Result value, LookupElement @NotNull ... lookupElements) {
    myValue = value;
    myLookupElements = lookupElements;
  }

  @NotNull
  public ConstantNode withLookupItems(LookupElement @NotNull ... lookupElements) {
    return new ConstantNode(myValue, lookupElements);
  }

  @NotNull
  public ConstantNode withLookupStrings(String @NotNull ... lookupStrings) {
    LookupElement[] elements = new LookupElement[lookupStrings.length];
    for (int i = 0; i < lookupStrings.length; i++) {
      elements[i] = LookupElementBuilder.create(lookupStrings[i]);
    }
    return new ConstantNode(myValue, elements);
  }

  @NotNull
  public ConstantNode withLookupStrings(@NotNull Collection<String> lookupStrings) {
    return withLookupStrings(lookupStrings.toArray(new String[0]));
  }

  @Override
  @Nullable
  public Result calculateResult(ExpressionContext context) {
    return myValue;
  }

  @Override
  public LookupElement @Nullable [] calculateLookupItems(@NotNull ExpressionContext context) {
    return myLookupElements.length > 1 ? myLookupElements : null;
  }
}
