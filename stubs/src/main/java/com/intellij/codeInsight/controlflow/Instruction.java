// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.controlflow;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A node of a control flow graph: the element it stands for (null for the entry and exit points), its number in the
 * flow and its edges.
 */
public interface Instruction {
  Instruction[] EMPTY_ARRAY = new Instruction[0];

  @Nullable
  PsiElement getElement();

  /**
   * The successors; the list is the instruction's own and changes with the graph.
   */
  @NotNull
  List<Instruction> allSucc();

  /**
   * The predecessors; the list is the instruction's own and changes with the graph.
   */
  @NotNull
  List<Instruction> allPred();

  int num();

  @NotNull
  String getElementPresentation();
}
