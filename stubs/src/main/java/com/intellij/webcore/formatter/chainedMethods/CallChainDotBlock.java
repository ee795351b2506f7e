// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.formatter.chainedMethods;

import com.intellij.formatting.Block;

/**
 * The block of the dot (or another member access sign) between two calls of a chain.
 */
public interface CallChainDotBlock extends Block {
}
