// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.dupLocator.treeHash;

import com.intellij.dupLocator.DuplicatesProfile;
import com.intellij.psi.tree.TokenSet;

public abstract class DuplicatesProfileBase extends DuplicatesProfile {
  public TokenSet getLiterals() {
    return TokenSet.EMPTY;
  }
}
