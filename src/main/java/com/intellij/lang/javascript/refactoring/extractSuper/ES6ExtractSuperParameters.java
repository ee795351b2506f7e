package com.intellij.lang.javascript.refactoring.extractSuper;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What Extract Superclass / Interface was asked for: the new type's name and file, the members
 * moved to it, and what becomes of the references to the source class.
 */
public class ES6ExtractSuperParameters {
  @NotNull public final JSClass sourceClass;
  @NotNull public final String targetName;
  /** The file the new type goes to; null puts it next to the source class. */
  @Nullable public final String destinationFileName;
  /**
   * The checked members, which the dialog passes in source order.
   */
  public final JSMemberInfo @NotNull [] membersToMove;
  /**
   * True for Extract Superclass, false for Extract Interface.
   */
  public final boolean classNotInterface;
  /**
   * Only the modes other than ExtractSuper turn references to the new type.
   */
  @NotNull public final JSExtractSuperMode mode;
  /**
   * A DocCommentPanel policy, such as DocCommentPanel.COPY; the dialog passes the value chosen in
   * its panel.
   */
  public final int docCommentPolicy;

  public ES6ExtractSuperParameters(@NotNull JSClass sourceClass,
                                   @NotNull String targetName,
                                   @Nullable String destinationFileName,
                                   JSMemberInfo @NotNull [] membersToMove,
                                   boolean classNotInterface,
                                   @NotNull JSExtractSuperMode mode,
                                   int docCommentPolicy) {
    this.sourceClass = sourceClass;
    this.targetName = targetName;
    this.destinationFileName = destinationFileName;
    this.membersToMove = membersToMove;
    this.classNotInterface = classNotInterface;
    this.mode = mode;
    this.docCommentPolicy = docCommentPolicy;
  }
}
