package com.intellij.lang.javascript.buildTools;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Rectangle;

/**
 * The user object of a tree node shown as a text with a link (see {@link TreeCellHyperlinkSupport}): the renderer
 * of the tree tells where it has painted the link, relative to the cell.
 */
public class TreeCellHyperlink {
  @NotNull private final String myText;
  @NotNull private final String myHyperlinkText;
  @Nullable private final String myToolTipText;
  @NotNull private final Runnable myClickHandler;
  /**
   * Volatile because the renderer writes it while painting and it is read when the mouse is
   * checked against the link. It is null until the cell has been painted once, and it is relative
   * to the cell.
   */
  @Nullable private volatile Rectangle myHyperlinkBounds;

  public TreeCellHyperlink(@NotNull String text,
                           @NotNull String hyperlinkText,
                           @Nullable String toolTipText,
                           @NotNull Runnable clickHandler) {
    myText = text;
    myHyperlinkText = hyperlinkText;
    myToolTipText = toolTipText;
    myClickHandler = clickHandler;
  }

  /**
   * @return the text before the link
   */
  @NotNull
  public String getText() {
    return myText;
  }

  @NotNull
  public String getHyperlinkText() {
    return myHyperlinkText;
  }

  @Nullable
  public String getToolTipText() {
    return myToolTipText;
  }

  @NotNull
  public Runnable getClickHandler() {
    return myClickHandler;
  }

  @Nullable
  public Rectangle getHyperlinkBounds() {
    return myHyperlinkBounds;
  }

  public void setHyperlinkBounds(@Nullable Rectangle hyperlinkBounds) {
    myHyperlinkBounds = hyperlinkBounds;
  }

  @Override
  public String toString() {
    // The whole cell text as shown, which the tree view uses for speed search and copying.
    return myText + myHyperlinkText;
  }
}
