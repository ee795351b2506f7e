// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions.moveUpDown;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Moves XML tags and attributes up or down past their neighbours.
 */
public class XmlMover extends LineMover {
  @Override
  public boolean checkAvailable(@NotNull Editor editor, @NotNull PsiFile file, @NotNull MoveInfo info, boolean down) {
    if (!super.checkAvailable(editor, file, info, down) || info.toMove2 == null) {
      return false;
    }
    Document document = editor.getDocument();
    XmlElement source = getSourceElement(file, document.getLineStartOffset(info.toMove.startLine), down);
    if (source == null) {
      return false;
    }
    TextRange sourceRange = source.getTextRange();
    int destinationOffset = down ? sourceRange.getEndOffset() : sourceRange.getStartOffset() - 1;
    XmlElement destination = destinationOffset < 0 ? null : getDestinationElement(file, source, destinationOffset, down);
    if (destination == null || destination.getParent() != source.getParent()) {
      return info.prohibitMove();
    }
    PsiElement parent = source.getParent();
    if (parent instanceof XmlTag && !getTagContentRange((XmlTag)parent).contains(destination.getTextRange())) {
      return info.prohibitMove();
    }
    info.toMove = new LineRange(source, source, document);
    info.toMove2 = new LineRange(destination, destination, document);
    return true;
  }

  /**
   * The range of the tag between its start and end tags.
   */
  @NotNull
  protected TextRange getTagContentRange(@NotNull XmlTag parent) {
    return parent.getTextRange();
  }

  @Nullable
  protected XmlElement getSourceElement(@NotNull PsiFile file, int offset, boolean forward) {
    return getMeaningfulElementAtOffset(file, offset, forward, element -> element instanceof XmlTag);
  }

  @Nullable
  protected XmlElement getDestinationElement(@NotNull PsiFile file, @NotNull XmlElement sourceElement, int offset, boolean forward) {
    return getMeaningfulElementAtOffset(file, offset, forward, element -> element instanceof XmlTag);
  }

  /**
   * The nearest XML element at the offset (after skipping whitespace in the direction of the move) that meets the condition.
   */
  @Nullable
  protected static XmlElement getMeaningfulElementAtOffset(@NotNull PsiFile file,
                                                           int offset,
                                                           boolean forward,
                                                           @NotNull Condition<? super PsiElement> condition) {
    PsiElement element = file.findElementAt(offset);
    while (element instanceof PsiWhiteSpace) {
      TextRange range = element.getTextRange();
      element = forward ? file.findElementAt(range.getEndOffset()) : range.getStartOffset() > 0 ? file.findElementAt(range.getStartOffset() - 1) : null;
    }
    for (PsiElement e = element; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      if (e instanceof XmlElement && condition.value(e)) {
        return (XmlElement)e;
      }
    }
    return null;
  }
}
