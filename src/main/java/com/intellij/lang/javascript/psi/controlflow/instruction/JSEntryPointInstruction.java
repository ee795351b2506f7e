/*
 * Control flow node for an entry point. It carries the JS element whose scope it opens, separately
 * from its own possibly null element, so code reading the flow can get that scope through
 * getScope.
 */
package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.impl.InstructionImpl;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSEntryPointInstruction extends InstructionImpl {
  @NotNull
  private final JSElement myScope;

  public JSEntryPointInstruction(@NotNull ControlFlowBuilder builder,
                                 @Nullable PsiElement element,
                                 @NotNull JSElement scope) {
    super(builder, element);
    myScope = scope;
  }

  @NotNull
  public JSElement getScope() {
    return myScope;
  }
}
