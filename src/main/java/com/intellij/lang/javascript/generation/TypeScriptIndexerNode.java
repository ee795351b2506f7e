/*
 * Chooser entry for a TypeScript index signature, labelled with the signature's own source text
 * and shown with its visibility-flagged icon.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.openapi.util.Iconable;

import javax.swing.Icon;

public class TypeScriptIndexerNode extends JSChooserElementNode {
  public TypeScriptIndexerNode(TypeScriptIndexSignature node) {
    super(node, buildTextFor(node), buildIcon(node));
  }

  private static Icon buildIcon(TypeScriptIndexSignature node) {
    return node.getIcon(Iconable.ICON_FLAG_VISIBILITY);
  }

  private static String buildTextFor(TypeScriptIndexSignature node) {
    return node.getText();
  }
  
}
