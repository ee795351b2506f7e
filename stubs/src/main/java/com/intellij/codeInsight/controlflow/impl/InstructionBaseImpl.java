// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.controlflow.impl;

import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An instruction with its element and edge lists; the number is given by the subclasses.
 */
public abstract class InstructionBaseImpl implements Instruction {
  private final List<Instruction> myPred = new ArrayList<>();
  private final List<Instruction> mySucc = new ArrayList<>();
  @Nullable protected final PsiElement myElement;

  protected InstructionBaseImpl(@Nullable PsiElement element) {
    myElement = element;
  }

  @Override
  @Nullable
  public PsiElement getElement() {
    return myElement;
  }

  @Override
  @NotNull
  public List<Instruction> allSucc() {
    return mySucc;
  }

  @Override
  @NotNull
  public List<Instruction> allPred() {
    return myPred;
  }

  /**
   * Puts the new predecessors where the given one was, and drops it.
   */
  public void replacePred(@NotNull Instruction prevInstruction, @NotNull Collection<? extends Instruction> newPreds) {
    int index = myPred.indexOf(prevInstruction);
    if (index == -1) {
      myPred.addAll(newPreds);
      return;
    }
    myPred.remove(index);
    myPred.addAll(index, newPreds);
  }

  @Override
  @NotNull
  public String getElementPresentation() {
    return "element: " + myElement;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(num()).append("(").append(getElementPresentation()).append(")");
    builder.append(" -> [");
    for (int i = 0; i < mySucc.size(); i++) {
      if (i > 0) {
        builder.append(", ");
      }
      builder.append(mySucc.get(i).num());
    }
    return builder.append("]").toString();
  }
}
