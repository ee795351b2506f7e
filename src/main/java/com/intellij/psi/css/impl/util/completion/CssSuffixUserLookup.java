/*
 * Builds a user lookup whose live template gets one more variable after the base variables. That
 * variable offers a fixed set of suffixes, and the first suffix given is its default value.
 */
package com.intellij.psi.css.impl.util.completion;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NotNull;

public class CssSuffixUserLookup extends CssUserLookupBase {
  private final String[] mySuffixes;

  private final String myDefaultSuffix;

  public CssSuffixUserLookup(@NotNull final String presentableText, @NotNull final String[] suffixes) {
    super(presentableText);
    mySuffixes = suffixes;
    // When the array has no first element, notNullize makes the default an empty string rather
    // than null.
    myDefaultSuffix = StringUtil.notNullize(ArrayUtil.getFirstElement(mySuffixes));
  }

  @Override
  protected void addAdditionalVariablesAfter(final Template template) {
    final Expression expression = new ConstantNode(myDefaultSuffix).withLookupStrings(mySuffixes);
    // The same expression serves as both value and default, and the final true makes the template
    // always stop on this variable.
    template.addVariable("suffixes", expression, expression, true);
  }
}
