// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.formatter.chainedMethods;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Wrap;
import org.jetbrains.annotations.Nullable;

public interface ParameterBlock extends Block {
  void setParameterWrap(@Nullable Wrap wrap);

  void setAlignment(@Nullable Alignment alignment);
}
