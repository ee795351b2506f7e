// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text made of fragments, each with its own attributes, after an optional icon.
 */
public class SimpleColoredComponent extends JComponent implements ColoredTextContainer {
  private final List<String> myFragments = new ArrayList<>();
  private final List<SimpleTextAttributes> myAttributes = new ArrayList<>();
  private Icon myIcon;
  private Insets myIpad = new Insets(1, 2, 1, 2);
  private boolean myIconOnTheRight;
  private boolean myIconOpaque;

  public SimpleColoredComponent() {
    setOpaque(true);
  }

  @NotNull
  public final SimpleColoredComponent append(@NotNull String fragment) {
    append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
    return this;
  }

  @Override
  public void append(@NotNull String fragment, @NotNull SimpleTextAttributes attributes) {
    myFragments.add(fragment);
    myAttributes.add(attributes);
    repaint();
  }

  public void append(@NotNull String fragment, @NotNull SimpleTextAttributes attributes, boolean isMainText) {
    append(fragment, attributes);
  }

  public void clear() {
    myFragments.clear();
    myAttributes.clear();
    myIcon = null;
    repaint();
  }

  @NotNull
  public CharSequence getCharSequence(boolean mainOnly) {
    // mainOnly is ignored and every fragment is joined, while the IDE class leaves out fragments
    // appended as not main text when mainOnly is true.
    return String.join("", myFragments);
  }

  @Override
  public String toString() {
    return getCharSequence(false).toString();
  }

  @Override
  public void setIcon(@Nullable Icon icon) {
    myIcon = icon;
    repaint();
  }

  @Nullable
  public Icon getIcon() {
    return myIcon;
  }

  public void setIconOnTheRight(boolean iconOnTheRight) {
    myIconOnTheRight = iconOnTheRight;
  }

  public void setIconOpaque(boolean iconOpaque) {
    myIconOpaque = iconOpaque;
  }

  public void setIpad(@NotNull Insets ipad) {
    myIpad = ipad;
  }

  public void setMyBorder(@Nullable Border border) {
    setBorder(border);
  }

  @Override
  public Dimension getPreferredSize() {
    FontMetrics metrics = getFontMetrics(getFont() != null ? getFont() : new Font(Font.DIALOG, Font.PLAIN, 12));
    int width = myIpad.left + myIpad.right + metrics.stringWidth(toString());
    int height = myIpad.top + myIpad.bottom + metrics.getHeight();
    if (myIcon != null) {
      width += myIcon.getIconWidth() + 2;
      height = Math.max(height, myIcon.getIconHeight() + myIpad.top + myIpad.bottom);
    }
    Insets insets = getInsets();
    return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
  }

  @Override
  public int getBaseline(int width, int height) {
    FontMetrics metrics = getFontMetrics(getFont() != null ? getFont() : new Font(Font.DIALOG, Font.PLAIN, 12));
    return getInsets().top + myIpad.top + metrics.getAscent();
  }

  @Override
  protected void paintComponent(Graphics g) {
    if (isOpaque()) {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    Insets insets = getInsets();
    int x = insets.left + myIpad.left;
    if (myIcon != null && !myIconOnTheRight) {
      myIcon.paintIcon(this, g, x, insets.top + myIpad.top);
      x += myIcon.getIconWidth() + 2;
    }
    FontMetrics metrics = g.getFontMetrics();
    int y = insets.top + myIpad.top + metrics.getAscent();
    for (int i = 0; i < myFragments.size(); i++) {
      SimpleTextAttributes attributes = myAttributes.get(i);
      // Only each fragment's foreground color is applied here; the font style and other attributes
      // are not drawn, unlike the IDE class.
      g.setColor(attributes.getFgColor() != null ? attributes.getFgColor() : getForeground());
      g.drawString(myFragments.get(i), x, y);
      x += metrics.stringWidth(myFragments.get(i));
    }
    if (myIcon != null && myIconOnTheRight) {
      myIcon.paintIcon(this, g, x + 2, insets.top + myIpad.top);
    }
  }
}
