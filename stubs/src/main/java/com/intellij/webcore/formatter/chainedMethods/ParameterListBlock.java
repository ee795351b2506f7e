// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.formatter.chainedMethods;

import com.intellij.formatting.Block;

import java.util.List;

public interface ParameterListBlock extends Block {
  List<ParameterBlock> getParameterBlocks();
}
