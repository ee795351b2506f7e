// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.annotation;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A message about a range of a file, with its severity, its looks and its fixes.
 */
public final class Annotation {
  private final int myStartOffset;
  private final int myEndOffset;
  private final HighlightSeverity mySeverity;
  private final String myMessage;
  private String myTooltip;
  private ProblemHighlightType myHighlightType = ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
  private TextAttributesKey myTextAttributes;
  private TextAttributes myEnforcedAttributes;
  private boolean myAfterEndOfLine;
  private boolean myNeedsUpdateOnTyping;
  private ProblemGroup myProblemGroup;
  private final List<IntentionAction> myFixes = new ArrayList<>();

  /**
   * No offset checks are made in this stub, while IntelliJ's Annotation constructor asserts that
   * the start offset is not negative and not after the end offset, so a reversed range passes here
   * unnoticed.
   */
  public Annotation(int startOffset, int endOffset, @NotNull HighlightSeverity severity, String message, String tooltip) {
    myStartOffset = startOffset;
    myEndOffset = endOffset;
    mySeverity = severity;
    myMessage = message;
    myTooltip = tooltip;
  }

  public void registerFix(@NotNull IntentionAction fix) {
    registerFix(fix, null, null);
  }

  /**
   * The range and key are dropped in this stub, while IntelliJ's Annotation keeps them with the
   * fix and uses the annotation's own range when the range is null.
   */
  public void registerFix(@NotNull IntentionAction fix, @Nullable TextRange range, @Nullable HighlightDisplayKey key) {
    myFixes.add(fix);
  }

  @NotNull
  public List<IntentionAction> getFixes() {
    return Collections.unmodifiableList(myFixes);
  }

  public int getStartOffset() {
    return myStartOffset;
  }

  public int getEndOffset() {
    return myEndOffset;
  }

  @NotNull
  public HighlightSeverity getSeverity() {
    return mySeverity;
  }

  public String getMessage() {
    return myMessage;
  }

  public String getTooltip() {
    return myTooltip;
  }

  public void setTooltip(String tooltip) {
    myTooltip = tooltip;
  }

  @NotNull
  public ProblemHighlightType getHighlightType() {
    return myHighlightType;
  }

  public void setHighlightType(@NotNull ProblemHighlightType highlightType) {
    myHighlightType = highlightType;
  }

  public TextAttributesKey getTextAttributes() {
    return myTextAttributes;
  }

  public void setTextAttributes(TextAttributesKey key) {
    myTextAttributes = key;
  }

  public TextAttributes getEnforcedTextAttributes() {
    return myEnforcedAttributes;
  }

  public void setEnforcedTextAttributes(TextAttributes attributes) {
    myEnforcedAttributes = attributes;
  }

  public boolean isAfterEndOfLine() {
    return myAfterEndOfLine;
  }

  public void setAfterEndOfLine(boolean afterEndOfLine) {
    myAfterEndOfLine = afterEndOfLine;
  }

  public boolean needsUpdateOnTyping() {
    return myNeedsUpdateOnTyping;
  }

  public void setNeedsUpdateOnTyping(boolean b) {
    myNeedsUpdateOnTyping = b;
  }

  @Nullable
  public ProblemGroup getProblemGroup() {
    return myProblemGroup;
  }

  public void setProblemGroup(@Nullable ProblemGroup problemGroup) {
    myProblemGroup = problemGroup;
  }

  @Override
  public String toString() {
    return "Annotation(" + myStartOffset + "," + myEndOffset + " " + mySeverity + " message='" + myMessage + "')";
  }
}
