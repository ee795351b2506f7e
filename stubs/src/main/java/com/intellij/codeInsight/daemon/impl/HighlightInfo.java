// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.annotation.ProblemGroup;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

/**
 * A highlighted range of a file: severity, description, looks and the fixes offered for it.
 */
public class HighlightInfo {
  public final int startOffset;
  public final int endOffset;
  private final HighlightSeverity mySeverity;
  private final String myDescription;
  private final String myToolTip;
  private final TextAttributesKey myForcedTextAttributesKey;
  public List<Pair<IntentionActionDescriptor, TextRange>> quickFixActionRanges;

  public HighlightInfo(int startOffset,
                       int endOffset,
                       @NotNull HighlightSeverity severity,
                       @Nullable String description,
                       @Nullable String toolTip,
                       @Nullable TextAttributesKey forcedTextAttributesKey) {
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    mySeverity = severity;
    myDescription = description;
    myToolTip = toolTip;
    myForcedTextAttributesKey = forcedTextAttributesKey;
  }

  /**
   * An info over the annotation's range, with its severity, message, tooltip, attributes and fixes.
   */
  @NotNull
  public static HighlightInfo fromAnnotation(@NotNull Annotation annotation) {
    HighlightInfo info = new HighlightInfo(annotation.getStartOffset(), annotation.getEndOffset(), annotation.getSeverity(),
                                           annotation.getMessage(), annotation.getTooltip(), annotation.getTextAttributes());
    List<IntentionAction> fixes = annotation.getFixes();
    if (!fixes.isEmpty()) {
      // In this stub every fix gets the annotation's whole range and no display key, whereas the
      // platform gives each fix the range and key it was registered with on the annotation.
      TextRange range = new TextRange(annotation.getStartOffset(), annotation.getEndOffset());
      info.quickFixActionRanges = new ArrayList<>();
      for (IntentionAction fix : fixes) {
        IntentionActionDescriptor descriptor =
          new IntentionActionDescriptor(fix, null, null, null, null, annotation.getProblemGroup(), annotation.getSeverity());
        info.quickFixActionRanges.add(Pair.create(descriptor, range));
      }
    }
    return info;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public int getEndOffset() {
    return endOffset;
  }

  @NotNull
  public HighlightSeverity getSeverity() {
    return mySeverity;
  }

  @Override
  public String toString() {
    return "HighlightInfo(" + startOffset + "," + endOffset + " " + mySeverity + " '" + myDescription + "')";
  }

  /**
   * A fix offered for a highlighted range, with how it is shown.
   */
  public static class IntentionActionDescriptor {
    private final IntentionAction myAction;
    private final List<IntentionAction> myOptions;
    private final String myDisplayName;
    private final Icon myIcon;
    private final HighlightDisplayKey myKey;
    private final ProblemGroup myProblemGroup;
    private final HighlightSeverity mySeverity;

    public IntentionActionDescriptor(@NotNull IntentionAction action,
                                     @Nullable List<IntentionAction> options,
                                     @Nullable String displayName,
                                     @Nullable Icon icon,
                                     @Nullable HighlightDisplayKey key,
                                     @Nullable ProblemGroup problemGroup,
                                     @Nullable HighlightSeverity severity) {
      myAction = action;
      myOptions = options;
      myDisplayName = displayName;
      myIcon = icon;
      myKey = key;
      myProblemGroup = problemGroup;
      mySeverity = severity;
    }

    @NotNull
    public IntentionAction getAction() {
      return myAction;
    }

    @Nullable
    public String getDisplayName() {
      return myDisplayName;
    }

    @Nullable
    public Icon getIcon() {
      return myIcon;
    }

    @Override
    public String toString() {
      return myAction.getText();
    }
  }
}
