/*
 * Collects unit completions while visiting the value descriptors allowed at the caret, with each
 * visit method adding the unit list of its value type to one result set. The instance remembers
 * the units it has already added across all its visits. So one visitor serves one completion call,
 * and a unit reached through several value types is offered once. Every unit item gets the same
 * priority.
 */
package com.intellij.psi.css.impl.util.completion.provider;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.psi.css.CssTermType;
import com.intellij.psi.css.impl.CssTermTypes;
import com.intellij.psi.css.impl.descriptor.value.CssAngleValue;
import com.intellij.psi.css.impl.descriptor.value.CssLengthValue;
import com.intellij.psi.css.impl.descriptor.value.CssTermTypeValue;
import com.intellij.psi.css.impl.descriptor.value.CssValueDescriptorVisitorImpl;
import com.intellij.psi.css.impl.util.completion.AngleUserLookup;
import com.intellij.psi.css.impl.util.completion.FrequencyUserLookup;
import com.intellij.psi.css.impl.util.completion.ResolutionUserLookup;
import com.intellij.psi.css.impl.util.completion.TimeUserLookup;
import com.intellij.psi.css.util.CssSuffixes;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Completes the unit of a number being typed with the units the value types at that place take.
 */
public class ValueUnitCompletionVisitor extends CssValueDescriptorVisitorImpl {
  /**
   * One priority for every unit item, whichever value type offered it.
   */
  private static final int UNIT_PRIORITY = 50;

  @NotNull private final CompletionResultSet myResult;
  /**
   * Shared by all visit calls of this instance; visiting two length values, for example, adds the
   * length units only once.
   */
  private final Set<String> myAddedUnits = new HashSet<>();

  public ValueUnitCompletionVisitor(@NotNull CompletionResultSet result) {
    myResult = result;
  }

  @Override
  public void visitLengthValue(@NotNull CssLengthValue lengthValue) {
    addUnits(CssSuffixes.LENGTH_SUFFIXES);
  }

  @Override
  public void visitAngleValue(@NotNull CssAngleValue angleValue) {
    addUnits(AngleUserLookup.SUFFIXES);
  }

  @Override
  public void visitTermTypeValue(@NotNull CssTermTypeValue termTypeValue) {
    for (CssTermType type : termTypeValue.getTermTypes()) {
      // Any other term type adds no unit.
      if (type == CssTermTypes.PERCENTAGE) addUnits("%");
      else if (type == CssTermTypes.TIME) addUnits(TimeUserLookup.SUFFIXES);
      else if (type == CssTermTypes.FREQUENCY) addUnits(FrequencyUserLookup.SUFFIXES);
      else if (type == CssTermTypes.RESOLUTION) addUnits(ResolutionUserLookup.SUFFIXES);
    }
  }

  private void addUnits(@NotNull String... units) {
    for (String unit : units) {
      // Set.add returns false for a unit already offered, which skips the duplicate item.
      if (myAddedUnits.add(unit)) {
        myResult.addElement(PrioritizedLookupElement.withPriority(LookupElementBuilder.create(unit), UNIT_PRIORITY));
      }
    }
  }
}
