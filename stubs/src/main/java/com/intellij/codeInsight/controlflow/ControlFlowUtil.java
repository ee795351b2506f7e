// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.controlflow;

import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Walks control flow graphs.
 */
public final class ControlFlowUtil {
  private ControlFlowUtil() {
  }

  /**
   * What to do after visiting an instruction: go on to its neighbours, skip them, or stop the walk.
   */
  public enum Operation {
    NEXT, SKIP, BREAK
  }

  /**
   * The number of the first instruction of the element, or -1.
   */
  public static int findInstructionNumberByElement(@NotNull Instruction[] flow, @Nullable PsiElement element) {
    for (Instruction instruction : flow) {
      if (element != null && element == instruction.getElement()) {
        return instruction.num();
      }
    }
    return -1;
  }

  /**
   * Visits the instructions reachable from the start one, each once, along successors (or predecessors, when reversed).
   */
  public static void iterate(int startInstruction,
                             @NotNull Instruction[] instructions,
                             @NotNull Function<? super Instruction, Operation> closure,
                             boolean reversed) {
    if (startInstruction < 0 || startInstruction >= instructions.length) {
      return;
    }
    Set<Instruction> visited = new HashSet<>();
    Deque<Instruction> stack = new ArrayDeque<>();
    stack.push(instructions[startInstruction]);
    while (!stack.isEmpty()) {
      Instruction instruction = stack.pop();
      if (!visited.add(instruction)) {
        continue;
      }
      Operation operation = closure.fun(instruction);
      if (operation == Operation.BREAK) {
        return;
      }
      if (operation == Operation.SKIP) {
        continue;
      }
      for (Instruction next : reversed ? instruction.allPred() : instruction.allSucc()) {
        if (!visited.contains(next)) {
          stack.push(next);
        }
      }
    }
  }
}
