/*
 * Registers a JavaScript element type under a debug name that also acts as a PsiGenerator, but its
 * construct returns null for every node, so it builds no element itself.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.types.PsiGenerator;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class JSPsiGeneratorElementType extends JSElementType implements PsiGenerator<JSElement> {
  public JSPsiGeneratorElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }

  @Override
  public JSElement construct(ASTNode node) {
    return null;
  }
}
