// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/**
 * A plain element made for a tree node.
 */
public class ASTWrapperPsiElement extends ASTDelegatePsiElement {
  private final ASTNode myNode;

  public ASTWrapperPsiElement(@NotNull ASTNode node) {
    myNode = node;
  }

  @Override
  @NotNull
  public ASTNode getNode() {
    return myNode;
  }
}
