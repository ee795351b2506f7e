/*
 * Holds one file-level linter message with an optional short form, an optional icon, a severity
 * and a set of standard fixes. The two message-only constructors default to no icon and ERROR
 * severity, and the full constructor stores what it is given. Only the icon and the messages
 * change after construction, through withIcon, prefix and setShortMessage. Equality and hashing
 * look at the full message alone.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.annotation.HighlightSeverity;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLinterFileLevelAnnotation {

  private Icon myIcon;
  @Nullable
  private String myShortMessage;
  private String myMessage;
  private final HighlightSeverity mySeverity;
  private final JSLinterStandardFixes myFixes;

  /**
   * Uses the shared JSLinterStandardFixes.DEFAULT instance rather than creating a new fixes
   * object.
   */
  public JSLinterFileLevelAnnotation(@NotNull String message) {
    this(null, message, HighlightSeverity.ERROR, JSLinterStandardFixes.DEFAULT);
  }

  /**
   * Builds a fresh fixes object with only the details action set, which may be null.
   */
  public JSLinterFileLevelAnnotation(@NotNull String message, @Nullable IntentionAction showDetails) {
    this(null, message, HighlightSeverity.ERROR, new JSLinterStandardFixes().setDetailsAction(showDetails));
  }

  public JSLinterFileLevelAnnotation(@Nullable Icon icon, @NotNull String message, @NotNull HighlightSeverity severity, @NotNull JSLinterStandardFixes fixes) {
    myIcon = icon;
    myMessage = message;
    mySeverity = severity;
    myFixes = fixes;
  }

  /**
   * Icon and messages are copied by reference, but the fixes come from copy(), so the new
   * annotation does not hold the same fixes reference as the source.
   */
  public JSLinterFileLevelAnnotation(@NotNull JSLinterFileLevelAnnotation copy) {
    myIcon = copy.myIcon;
    myMessage = copy.myMessage;
    myShortMessage = copy.myShortMessage;
    mySeverity = copy.mySeverity;
    myFixes = copy.myFixes.copy();
  }

  /**
   * Mutates this instance and returns it, so the call can be chained right after a constructor.
   */
  public JSLinterFileLevelAnnotation withIcon(@Nullable Icon icon) {
    myIcon = icon;
    return this;
  }

  @Nullable
  public Icon getIcon() {
    return myIcon;
  }

  @NotNull
  public String getMessage() {
    return myMessage;
  }

  @NotNull
  public HighlightSeverity getSeverity() {
    return mySeverity;
  }

  @NotNull
  public JSLinterStandardFixes getFixes() {
    return myFixes;
  }

  /**
   * Two annotations with the same message but different severity, icon, short message or fixes
   * compare equal, so a set or map keyed on them keeps only one per message text.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    JSLinterFileLevelAnnotation that = (JSLinterFileLevelAnnotation)o;

    if (myMessage != null ? !myMessage.equals(that.myMessage) : that.myMessage != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return myMessage != null ? myMessage.hashCode() : 0;
  }

  /**
   * Prepends to both forms, for example prefix "ESLint: " turns "bad config" into "ESLint: bad
   * config". A null short message stays null. The hash code changes because the message changes,
   * so do not call this on an annotation already stored in a hash-based collection.
   */
  public void prefix(@NotNull String prefix) {
    myMessage = prefix + myMessage;
    if (myShortMessage != null) {
      myShortMessage = prefix + myShortMessage;
    }
  }

  @Nullable
  public String getShortMessage() {
    return myShortMessage;
  }

  public void setShortMessage(@Nullable String shortMessage) {
    myShortMessage = shortMessage;
  }
}
