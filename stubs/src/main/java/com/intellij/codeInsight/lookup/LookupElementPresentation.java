// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.awt.Color;

/**
 * How an item is shown in the list: its text, tail text, type text, icon and font.
 */
public class LookupElementPresentation {
  private Icon myIcon;
  private Icon myTypeIcon;
  private String myItemText;
  private String myTailText;
  private boolean myTailGrayed;
  private String myTypeText;
  private boolean myTypeGrayed;
  private boolean myStrikeout;
  private boolean myItemTextBold;
  private boolean myItemTextUnderlined;
  private boolean myTypeIconRightAligned;
  private Color myItemTextForeground;

  /**
   * Whether the presentation is drawn; false when it only measures the item.
   */
  public boolean isReal() {
    // Always true in this stub, whereas the platform's base presentation returns false and only
    // the one that draws the list returns true.
    return true;
  }

  public void setIcon(@Nullable Icon icon) {
    myIcon = icon;
  }

  @Nullable
  public Icon getIcon() {
    return myIcon;
  }

  public void setItemText(@Nullable String text) {
    myItemText = text;
  }

  @Nullable
  public String getItemText() {
    return myItemText;
  }

  public void setTailText(@Nullable String text) {
    setTailText(text, false);
  }

  public void setTailText(@Nullable String text, boolean grayed) {
    myTailText = text;
    myTailGrayed = grayed;
  }

  public void appendTailText(@Nullable String text, boolean grayed) {
    if (text == null || text.isEmpty()) {
      return;
    }
    myTailText = myTailText == null ? text : myTailText + text;
    // The whole tail takes the grayness of the last appended piece, whereas the platform class
    // keeps each piece's own grayness.
    myTailGrayed = grayed;
  }

  @Nullable
  public String getTailText() {
    return myTailText;
  }

  public boolean isTailGrayed() {
    return myTailGrayed;
  }

  public void setTypeText(@Nullable String text) {
    setTypeText(text, null);
  }

  public void setTypeText(@Nullable String text, @Nullable Icon icon) {
    myTypeText = text;
    myTypeIcon = icon;
  }

  @Nullable
  public String getTypeText() {
    return myTypeText;
  }

  @Nullable
  public Icon getTypeIcon() {
    return myTypeIcon;
  }

  public void setTypeGrayed(boolean grayed) {
    myTypeGrayed = grayed;
  }

  public boolean isTypeGrayed() {
    return myTypeGrayed;
  }

  public void setStrikeout(boolean strikeout) {
    myStrikeout = strikeout;
  }

  public boolean isStrikeout() {
    return myStrikeout;
  }

  public void setItemTextBold(boolean bold) {
    myItemTextBold = bold;
  }

  public boolean isItemTextBold() {
    return myItemTextBold;
  }

  public void setItemTextUnderlined(boolean underlined) {
    myItemTextUnderlined = underlined;
  }

  public boolean isItemTextUnderlined() {
    return myItemTextUnderlined;
  }

  public void setTypeIconRightAligned(boolean typeIconRightAligned) {
    myTypeIconRightAligned = typeIconRightAligned;
  }

  public boolean isTypeIconRightAligned() {
    return myTypeIconRightAligned;
  }

  public void setItemTextForeground(@Nullable Color color) {
    myItemTextForeground = color;
  }

  @Nullable
  public Color getItemTextForeground() {
    return myItemTextForeground;
  }
}
