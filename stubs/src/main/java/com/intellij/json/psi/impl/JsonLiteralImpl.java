// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.json.psi.JsonLiteral;
import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/**
 * A number, boolean or null literal.
 */
public class JsonLiteralImpl extends ASTWrapperPsiElement implements JsonLiteral {
  /**
   * One class for all three kinds here. The IDE has one for each.
   */
  public JsonLiteralImpl(@NotNull ASTNode node) {
    super(node);
  }
}
