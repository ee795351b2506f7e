/*
 * Gathers the value descriptors that may be offered at the completion caret. The superclass mapper
 * walks the term list and calls the two hooks overridden here. Descriptors passed to the
 * descriptor hook are always kept. A descriptor passed to the term hook is kept only for a plain
 * term (identifier, string or number kind) whose text holds the completion placeholder. Every hit
 * goes into one list, which callers read through the getter.
 */
package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.CssTermType;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.impl.CssTermTypes;
import com.intellij.util.SmartList;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompletionCssValueDescriptorMapper extends CssValueDescriptorMapper {
  /**
   * A list rather than a set, so a descriptor reported twice appears twice.
   */
  private final Collection<CssValueDescriptor> myAllowableDescriptorsForCompletion = new SmartList<>();

  public CompletionCssValueDescriptorMapper(@Nullable CssTermList termList) {
    super(termList);
  }

  public Collection<CssValueDescriptor> getAllowableDescriptorsForCompletion() {
    // Returns the live list, so later hook calls show up in a collection obtained earlier.
    return myAllowableDescriptorsForCompletion;
  }

  @Override
  protected void addDescriptorForCompletion(@NotNull CssValueDescriptor descriptor) {
    myAllowableDescriptorsForCompletion.add(descriptor);
  }

  @Override
  protected void addTermForCompletion(@NotNull CssValueDescriptor descriptor, @NotNull PsiElement element) {
    // The cast assumes the mapper only passes CssTerm elements here; anything else fails with
    // ClassCastException.
    final CssTermType termType = ((CssTerm) element).getTermType();
    if (termType == CssTermTypes.IDENT || termType == CssTermTypes.STRING ||
        termType == CssTermTypes.NUMBER ||
        termType == CssTermTypes.NEGATIVE_NUMBER ||
        termType == CssTermTypes.NUMBER_WITH_UNKNOWN_UNIT) {

      // the completion placeholder marks the term at the caret
      if (element.getText().contains("IntellijIdeaRulezzz")) {
        // If completion has been cancelled, this throws before the descriptor is added, ending the
        // walk.
        ProgressManager.checkCanceled();
        myAllowableDescriptorsForCompletion.add(descriptor);
      }
    }
  }

}
