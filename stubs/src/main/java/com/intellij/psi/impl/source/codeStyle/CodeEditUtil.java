// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

public final class CodeEditUtil {
  private static final Key<Boolean> GENERATED_FLAG = Key.create("CODE_EDIT_UTIL.GENERATED");
  private static final Key<Boolean> REFORMAT_KEY = Key.create("CODE_EDIT_UTIL.REFORMAT");

  private CodeEditUtil() {
  }

  public static void setNodeGenerated(@NotNull ASTNode next, boolean value) {
    next.putCopyableUserData(GENERATED_FLAG, value ? Boolean.TRUE : null);
  }

  public static void markToReformat(@NotNull ASTNode node, boolean value) {
    node.putCopyableUserData(REFORMAT_KEY, value ? Boolean.TRUE : null);
  }
}
