/*
 * Holds the scripts read from one package.json together with their names, which the generic task
 * tree uses, and finds such a structure on a tree node.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmScriptsStructure extends JsbtFileStructure {
  /**
   * Both lists start empty and are only replaced together in setScripts, so the name at each index
   * belongs to the script at that index.
   */
  private List<NpmScript> myScripts = ImmutableList.of();
  private List<String> myTaskNames = ImmutableList.of();

  public NpmScriptsStructure(@NotNull VirtualFile packageJson) {
    super(packageJson);
  }

  public List<NpmScript> getScripts() {
    return myScripts;
  }

  @NotNull
  @Override
  public List<String> getTaskNames() {
    return myTaskNames;
  }

  public void setScripts(@NotNull List<NpmScript> scripts) {
    myScripts = ImmutableList.copyOf(scripts);
    // Lists.transform returns a lazy view, so it is copied to fix the names once; scripts build
    // and test give names build, test.
    myTaskNames = ImmutableList.copyOf(Lists.transform(myScripts, NpmScript::getName));
  }

  @Nullable
  public static NpmScriptsStructure getUserObject(@Nullable DefaultMutableTreeNode node) {
    if (node == null) return null;
    return ObjectUtils.tryCast(node.getUserObject(), NpmScriptsStructure.class);
  }
}
