/*
 * Control flow instruction that records whether an element is read or written, along with an
 * optional name. The access kind is fixed when the instruction is built, and toString adds both
 * the kind and the name to the parent's text.
 */
package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.impl.InstructionImpl;
import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReadWriteInstruction extends InstructionImpl {
  /**
   * May be null; toString then prints "null" inside the parentheses.
   */
  @Nullable private final String myName;
  private final ReadWriteAccessDetector.Access myAccess;

  public JSReadWriteInstruction(@NotNull ControlFlowBuilder flow,
                                @Nullable PsiElement element,
                                @NotNull ReadWriteAccessDetector.Access access,
                                @Nullable String name) {
    // The parent constructor receives the builder before the fields are set.
    super(flow, element);

    myAccess = access;
    myName = name;
  }

  @NotNull
  public ReadWriteAccessDetector.Access getAccess() {
    return myAccess;
  }

  @NotNull
  public String toString() {
    return super.toString() + " " + myAccess + "(" + myName + ")";
  }
}
