// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.dupLocator.treeHash;

import com.intellij.dupLocator.DuplicatesProfile;
import com.intellij.dupLocator.DuplocateVisitor;
import com.intellij.dupLocator.DuplocatorSettings;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Hashes elements for the duplicate search.
 */
public class NodeSpecificHasherBase implements DuplocateVisitor {
  protected final DuplocatorSettings mySettings;
  protected final FragmentsCollector myCallback;
  protected final DuplicatesProfile myDuplicatesProfile;
  protected final boolean myForIndexing;

  public NodeSpecificHasherBase(@NotNull DuplocatorSettings settings,
                                @NotNull FragmentsCollector callback,
                                @NotNull DuplicatesProfile duplicatesProfile,
                                boolean forIndexing) {
    mySettings = settings;
    myCallback = callback;
    myDuplicatesProfile = duplicatesProfile;
    myForIndexing = forIndexing;
  }

  /**
   * The hash of one element by itself: its text for a leaf, its kind otherwise.
   */
  public int getNodeHash(PsiElement node) {
    if (node == null) {
      return 0;
    }
    if (node.getFirstChild() == null) {
      return node.getText().hashCode();
    }
    return node.getClass().getName().hashCode();
  }
}
