// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.tree;

import com.intellij.lang.LighterASTNode;
import com.intellij.lang.LighterLazyParseableNode;
import com.intellij.util.diff.FlyweightCapableTreeStructure;

/**
 * A lazily parsed element type that can also parse into a light tree.
 */
public interface ILightLazyParseableElementType {
  FlyweightCapableTreeStructure<LighterASTNode> parseContents(LighterLazyParseableNode chameleon);
}
