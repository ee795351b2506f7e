/*
 * Names one npm script together with the scripts structure it belongs to, and reads it back from a
 * tree node's user object.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.lang.javascript.buildTools.base.JsbtTree;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmScript {
  private final NpmScriptsStructure myStructure;
  private final String myName;

  public NpmScript(@NotNull NpmScriptsStructure structure, @NotNull String name) {
    myStructure = structure;
    myName = name;
  }

  @NotNull
  public NpmScriptsStructure getStructure() {
    return myStructure;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  /**
   * Yields the node's user object when it is an NpmScript; the JsbtTree helper accepts a null
   * node.
   */
  @Nullable
  public static NpmScript getUserObject(@Nullable DefaultMutableTreeNode node) {
    return JsbtTree.getUserObject(node, NpmScript.class);
  }
}
