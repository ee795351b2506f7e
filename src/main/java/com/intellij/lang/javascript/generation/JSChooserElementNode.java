/*
 * Wraps a PSI element with the text and icon a member chooser shows for it. create picks the node
 * kind from the element, and the text alone drives both display and sorting.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiElement;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A member offered in the chooser of a generate action: the element with its text and icon.
 */
public class JSChooserElementNode implements Comparable<JSChooserElementNode> {
  private final PsiElement myElement;
  private final String myText;
  private final Icon myIcon;

  public JSChooserElementNode(@NotNull PsiElement element, @NotNull String text, @Nullable Icon icon) {
    myElement = element;
    myText = text;
    myIcon = icon;
  }

  /**
   * The node for a member: index signatures show their text, named members their name.
   */
  @NotNull
  public static JSChooserElementNode create(@NotNull JSElement element) {
    // The order of checks decides which node an element matching both kinds gets: the indexer node
    // wins.
    if (element instanceof TypeScriptIndexSignature) {
      return new TypeScriptIndexerNode((TypeScriptIndexSignature)element);
    }
    if (element instanceof JSPsiNamedElementBase) {
      return new JSNamedElementNode((JSPsiNamedElementBase)element);
    }
    // Any other element is shown by its full source text, with an icon that includes its
    // visibility layer.
    return new JSChooserElementNode(element, element.getText(), element.getIcon(Iconable.ICON_FLAG_VISIBILITY));
  }

  @NotNull
  public PsiElement getPsiElement() {
    return myElement;
  }

  @NotNull
  public String getText() {
    return myText;
  }

  @Nullable
  public Icon getIcon() {
    return myIcon;
  }

  @Override
  public int compareTo(@NotNull JSChooserElementNode o) {
    // Ordering ignores case and looks only at the text, so "foo" and "Foo" compare as equal even
    // for different elements, while equals stays identity.
    return myText.compareToIgnoreCase(o.myText);
  }

  @Override
  public String toString() {
    return myText;
  }
}
