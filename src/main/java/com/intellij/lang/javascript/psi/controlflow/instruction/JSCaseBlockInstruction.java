/*
 * Detached control flow node for a switch case block or, with index -1, for the node taken when no
 * case matches. Its element is either the switch statement or a case clause, and the switch is
 * found from either one. Following predecessor end-of-block nodes back through clauses of the same
 * switch finds the block where fall-through began.
 */
package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.codeInsight.controlflow.impl.DetachedInstructionImpl;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCaseBlockInstruction extends DetachedInstructionImpl {
  private final int myIndex;

  /**
   * @param index index of the case block, or -1 for the non-match node
   */
  public JSCaseBlockInstruction(@Nullable PsiElement element, final int index) {
    super(element);
    myIndex = index;
  }

  @Override
  @NotNull
  public String getElementPresentation() {
    final String presentation = super.getElementPresentation();
    if (myIndex == -1) {
      return presentation + " non-match node";
    }
    return presentation + " block (" + myIndex + ")";
  }

  /**
   * Walks back through fall-through and returns this block when no earlier clause of the same
   * switch falls into it.
   */
  public JSCaseBlockInstruction getStartBlock() {
    return findStartBlock(this);
  }

  public int getIndex() {
    return myIndex;
  }

  @Nullable
  public JSSwitchStatement getSwitchStatement() {
    // Null when the element is null or is neither a switch nor a case clause.
    final PsiElement element = getElement();
    return element instanceof JSSwitchStatement
           ? (JSSwitchStatement)element
           : element instanceof JSCaseClause
             ? ((JSCaseClause)element).getSwitchStatement()
             : null;
  }

  @NotNull
  private static JSCaseBlockInstruction findStartBlock(@NotNull JSCaseBlockInstruction instruction) {

    INSTRUCTION:
    while (true) {
      final Collection<Instruction> prevInstructions = instruction.allPred();
      for (Instruction prevInstruction : prevInstructions) {
        // A predecessor that ends a case block means control can fall from that block into this
        // one.
        if (prevInstruction instanceof JSCaseBlockEndInstruction) {

          final PsiElement element = instruction.getElement();
          final JSCaseBlockInstruction prevBlock = ((JSCaseBlockEndInstruction) prevInstruction).getBlock();
          final PsiElement prevElement = prevBlock.getElement();
          // Steps back only when both blocks are clauses of the same switch, so a block from
          // another switch stops the walk. For example, clause 2 reached from the end of clause 1
          // moves to clause 1, and the search goes on from there.
          if (element instanceof JSCaseClause && prevElement instanceof JSCaseClause &&
              ((JSCaseClause)element).getSwitchStatement() == ((JSCaseClause)prevElement).getSwitchStatement()) {
            instruction = prevBlock;
            continue INSTRUCTION;
          }
        }
      }
      // Reached only when no predecessor led to an earlier block, so the current instruction is
      // the start.
      break; // end of search
    }

    return instruction;
  }
}
