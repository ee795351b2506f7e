// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.ILazyParseableElementTypeBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node that holds its text until its children are first asked for; then its type parses the text.
 */
public class LazyParseableElement extends CompositeElement {
  private CharSequence myText;
  private boolean myParsing;

  public LazyParseableElement(@NotNull IElementType type, @Nullable CharSequence buffer) {
    super(type);
    myText = buffer;
  }

  public boolean isParsed() {
    return myText == null;
  }

  @Override
  protected void ensureParsed() {
    if (myText == null || myParsing) return;
    if (!(getElementType() instanceof ILazyParseableElementTypeBase)) return;
    synchronized (this) {
      if (myText == null || myParsing) return;
      myParsing = true;
      try {
        ASTNode parsed = ((ILazyParseableElementTypeBase)getElementType()).parseContents(this);
        // Here a null result for non-empty text passes silently, and so do parsed children whose
        // total length differs from the held text. IntelliJ logs an error for each.
        if (parsed != null) {
          TreeElement first = (TreeElement)parsed;
          CompositeElement oldParent = first.myParent;
          if (oldParent != null && oldParent != this) {
            if (oldParent.myFirstChild == first) oldParent.myFirstChild = null;
            oldParent.myLastChild = first.myPrevSibling;
            if (first.myPrevSibling != null) first.myPrevSibling.myNextSibling = null;
            first.myPrevSibling = null;
          }
          rawAddChildren(first);
        }
        myText = null;
      }
      finally {
        myParsing = false;
      }
    }
  }

  @Override
  @NotNull
  public String getText() {
    CharSequence text = myText;
    return text != null ? text.toString() : super.getText();
  }

  @Override
  @NotNull
  public CharSequence getChars() {
    CharSequence text = myText;
    return text != null ? text : super.getText();
  }

  @Override
  public int getTextLength() {
    CharSequence text = myText;
    return text != null ? text.length() : super.getTextLength();
  }

  @Override
  void appendText(@NotNull StringBuilder builder) {
    CharSequence text = myText;
    if (text != null) builder.append(text); else super.appendText(builder);
  }

  @Override
  @Nullable
  public ASTNode findLeafElementAt(int offset) {
    if (myText != null && !(getElementType() instanceof ILazyParseableElementTypeBase)) return null;
    return super.findLeafElementAt(offset);
  }

  @Override
  @NotNull
  public Object clone() {
    LazyParseableElement clone = (LazyParseableElement)super.clone();
    clone.myParsing = false;
    return clone;
  }
}
