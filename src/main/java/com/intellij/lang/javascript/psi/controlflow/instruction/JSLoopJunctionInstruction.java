/*
 * Splits a loop junction node's predecessor edges into regular and jump groups using one stored
 * count. addNodeAndMarkRegularPred adds the node and records how many predecessors it has at that
 * moment. Predecessors in positions below that count are regular, and any added afterwards are
 * jump edges. getRegularPred and getJumpPred slice the predecessor list by this count, and
 * replacePred keeps the count in step when a regular edge is replaced.
 */
package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.codeInsight.controlflow.impl.DetachedInstructionImpl;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLoopJunctionInstruction extends DetachedInstructionImpl {
  private static final Logger LOG = Logger.getInstance(JSLoopJunctionInstruction.class);
  /**
   * Count of leading predecessors that are regular; zero until addNodeAndMarkRegularPred runs, and
   * zero makes every predecessor count as a jump edge.
   */
  private final AtomicInteger myRegularPrevSize = new AtomicInteger();

  public JSLoopJunctionInstruction(@Nullable PsiElement element) {
    super(element);
  }

  /**
   * Must be called when the regular edges are already attached; edges added later fall into the
   * jump group.
   */
  public void addNodeAndMarkRegularPred(@NotNull ControlFlowBuilder flow) {
    addNode(flow);
    myRegularPrevSize.set(allPred().size());
  }

  @NotNull
  public Collection<Instruction> getJumpPred() {
    // Example: the mark is 2 and there are 5 predecessors, so positions 2 to 4 are returned as
    // jump edges.
    int markerValue = myRegularPrevSize.get();
    List<Instruction> prev = allPred();
    if (markerValue == 0) return prev;
    if (markerValue < prev.size()) return prev.subList(markerValue, prev.size());
    // The mark covers the whole list, so no jump edges exist.
    return ContainerUtil.emptyList();
  }

  @NotNull
  public Collection<Instruction> getRegularPred() {
    int markerValue = myRegularPrevSize.get();
    List<Instruction> prev = allPred();
    // With mark 2, positions 0 and 1 are returned; an unset mark yields no regular edges.
    if (markerValue > 0) return prev.subList(0, markerValue);
    return ContainerUtil.emptyList();
  }

  @Override
  public void replacePred(@NotNull Instruction prevInstruction, @NotNull Collection<? extends Instruction> newPreds) {
    List<Instruction> prev = allPred();
    int index = prev.indexOf(prevInstruction);
    int markerValue = myRegularPrevSize.get();
    // Only a replaced edge inside the regular range moves the mark; -1 means the edge is absent.
    if (index < markerValue && index != -1) {
      // insert and remove
      if (!newPreds.isEmpty()) {
        // New predecessors go in at the old edge's position, so they stay in the regular range
        // ahead of the jump edges.
        prev.addAll(index, newPreds);
      }
      prev.remove(prevInstruction);

      // The mark grows by the number of new edges minus the removed one; mark 2 with three
      // replacements becomes 4, and with none becomes 1.
      int value = markerValue + (newPreds.size() - 1);
      if (value < 0) {
        LOG.error(
          "CF graph is inconsistent, marker shouldn't be less or equal zero in this branch: " + markerValue);
        value = 0;
      }
      myRegularPrevSize.set(value);
    }
    else {
      if (index == -1) {
        LOG.error("CF graph is inconsistent, replace shouldn't be called for non-existing edges");
      }
      // Jump edges and absent edges are left to the parent's replacement, which leaves the mark as
      // it is.
      super.replacePred(prevInstruction, newPreds);
    }
  }

  @NotNull
  @Override
  public String getElementPresentation() {
    Collection<Instruction> regularPreds = getRegularPred();
    Collection<Instruction> jumpPreds = getJumpPred();
    List<Instruction> allPred = allPred();
    // Shows counts as p for all predecessors, r for regular and j for jump.
    return super.getElementPresentation() + " loop condition (p: " + allPred.size() + ", r: " + regularPreds.size() + ", j: " +
           jumpPreds.size() +
           ")";
  }
}
