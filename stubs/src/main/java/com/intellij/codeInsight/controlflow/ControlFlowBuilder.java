// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.controlflow;

import com.intellij.codeInsight.controlflow.impl.ControlFlowImpl;
import com.intellij.codeInsight.controlflow.impl.InstructionImpl;
import com.intellij.codeInsight.controlflow.impl.TransparentInstructionImpl;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds a control flow graph while a visitor walks a scope.
 * <p>
 * Instructions are added one after another, each linked from {@link #prevInstruction} (null after a jump:
 * {@link #flowAbrupted()}). A pending edge waits for the next instruction outside its scope element; a pending edge
 * with a null scope waits for the exit point, which {@link #getCompleteControlFlow()} adds.
 */
public class ControlFlowBuilder {
  public final List<Instruction> instructions = new ArrayList<>();
  public final List<Pair<PsiElement, Instruction>> pending = new ArrayList<>();
  public Instruction prevInstruction;
  public int instructionCount;

  /**
   * Builds the flow of the scope element: its entry point, then the flow of its children as the visitor walks them.
   */
  public void visitFor(@NotNull PsiElementVisitor visitor, @NotNull PsiElement scope) {
    instructions.clear();
    pending.clear();
    prevInstruction = null;
    instructionCount = 0;
    addEntryPointNode(scope);
    scope.acceptChildren(visitor);
  }

  protected void addEntryPointNode(PsiElement startElement) {
    startNode(startElement);
  }

  /**
   * Adds the exit point, which ends every edge still pending, and returns the flow.
   */
  @NotNull
  public ControlFlow getCompleteControlFlow() {
    startNode(null);
    return new ControlFlowImpl(instructions.toArray(Instruction.EMPTY_ARRAY));
  }

  @NotNull
  public Instruction startNode(@Nullable PsiElement element) {
    Instruction instruction = new InstructionImpl(this, element);
    addNodeAndCheckPending(instruction);
    return instruction;
  }

  @NotNull
  public TransparentInstruction startTransparentNode(@Nullable PsiElement element, @NotNull String markerName) {
    TransparentInstruction instruction = new TransparentInstructionImpl(this, element, markerName);
    addNodeAndCheckPending(instruction);
    return instruction;
  }

  /**
   * Adds the instruction to the flow, linked from the previous instruction, and makes it the previous one.
   */
  public void addNode(@NotNull Instruction instruction) {
    instructions.add(instruction);
    if (prevInstruction != null) {
      addEdge(prevInstruction, instruction);
    }
    prevInstruction = instruction;
  }

  public void addNodeAndCheckPending(@NotNull Instruction instruction) {
    addNode(instruction);
    checkPending(instruction);
  }

  public void addEdge(@Nullable Instruction from, @Nullable Instruction to) {
    if (from == null || to == null) {
      return;
    }
    if (!from.allSucc().contains(to)) {
      from.allSucc().add(to);
    }
    if (!to.allPred().contains(from)) {
      to.allPred().add(from);
    }
  }

  /**
   * Ends the current flow: the next instruction is not linked from the last one (e.g. after a return or break).
   */
  public void flowAbrupted() {
    prevInstruction = null;
  }

  /**
   * Keeps an edge from the instruction to the next instruction outside the scope (with a null scope: to the exit point).
   */
  public void addPendingEdge(@Nullable PsiElement pendingScope, @Nullable Instruction instruction) {
    if (instruction != null) {
      pending.add(Pair.create(pendingScope, instruction));
    }
  }

  /**
   * Links the pending edges whose scope the instruction is outside of to the instruction. The exit point (an
   * instruction without element) ends them all.
   */
  public void checkPending(@NotNull Instruction instruction) {
    PsiElement element = instruction.getElement();
    // Every pending edge is tested here. The IDE's builder scans them from the last one and stops
    // at the first whose scope contains the element.
    for (Iterator<Pair<PsiElement, Instruction>> iterator = pending.iterator(); iterator.hasNext(); ) {
      Pair<PsiElement, Instruction> pair = iterator.next();
      PsiElement scope = pair.first;
      if (element == null || scope != null && !PsiTreeUtil.isAncestor(scope, element, false)) {
        addEdge(pair.second, instruction);
        iterator.remove();
      }
    }
  }

  /**
   * Hands each pending edge to the processor, after taking them all out; the processor may add them back.
   */
  public void processPending(@NotNull PendingProcessor processor) {
    List<Pair<PsiElement, Instruction>> edges = new ArrayList<>(pending);
    pending.clear();
    for (Pair<PsiElement, Instruction> pair : edges) {
      processor.process(pair.first, pair.second);
    }
  }

  /**
   * Gives the pending edges scoped inside the element the new scope instead.
   */
  public void updatePendingElementScope(@NotNull PsiElement element, @Nullable PsiElement newParentScope) {
    for (int i = 0; i < pending.size(); i++) {
      Pair<PsiElement, Instruction> pair = pending.get(i);
      if (pair.first != null && PsiTreeUtil.isAncestor(element, pair.first, false)) {
        pending.set(i, Pair.create(newParentScope, pair.second));
      }
    }
  }

  public interface PendingProcessor {
    void process(@Nullable PsiElement pendingScope, @NotNull Instruction instruction);
  }
}
