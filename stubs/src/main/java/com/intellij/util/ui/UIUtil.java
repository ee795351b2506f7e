// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui;

import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.Key;
import com.intellij.ui.paint.PaintUtil;
import com.intellij.ui.scale.ScaleContext;
import com.intellij.util.containers.JBIterable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.PrintGraphics;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterGraphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UIUtil {
  public enum FontSize {
    NORMAL, SMALL, MINI
  }

  public enum ComponentStyle {
    LARGE, REGULAR, SMALL, MINI
  }

  private UIUtil() {
  }

  public static void invokeLaterIfNeeded(@NotNull Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    }
    else {
      SwingUtilities.invokeLater(runnable);
    }
  }

  /**
   * Turns "&amp;" marking a mnemonic into the mnemonic marker the labels read ("&amp;&amp;" stays a plain "&amp;").
   */
  @NotNull
  public static String replaceMnemonicAmpersand(@NotNull String value) {
    if (value.indexOf('&') < 0) return value;
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '&') {
        if (i + 1 < value.length() && value.charAt(i + 1) == '&') {
          builder.append('&');
          i++;
        }
        else {
          builder.append('\u001B');
        }
      }
      else {
        builder.append(c);
      }
    }
    return builder.toString();
  }

  public static void setEnabled(@NotNull Component component, boolean enabled, boolean recursively) {
    component.setEnabled(enabled);
    if (recursively && component instanceof Container) {
      for (Component child : ((Container)component).getComponents()) {
        setEnabled(child, enabled, true);
      }
    }
  }

  /**
   * Always false in this stub; the IDE's version is true while its dark look and feel is active.
   */
  public static boolean isUnderDarcula() {
    return false;
  }

  public static boolean isUnderIntelliJLaF() {
    return false;
  }

  /**
   * liImg is ignored in this stub; the IDE's version uses it as the bullet image for list items.
   */
  @NotNull
  public static String getCssFontDeclaration(@NotNull Font font, @Nullable Color fgColor, @Nullable Color linkColor, @Nullable String liImg) {
    StringBuilder builder = new StringBuilder().append("<style>\n");
    builder.append("body, div, td, p {font-family:'").append(font.getFamily()).append("'; font-size:").append(font.getSize()).append("pt;");
    if (fgColor != null) {
      builder.append(" color:#").append(toHex(fgColor)).append(';');
    }
    builder.append("}\n");
    if (linkColor != null) {
      builder.append("a {color:#").append(toHex(linkColor)).append(";}\n");
    }
    return builder.append("</style>").toString();
  }

  @NotNull
  private static String toHex(@NotNull Color c) {
    return String.format("%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
  }

  public static int getListCellHPadding() {
    return 7;
  }

  @NotNull
  public static Color getLabelForeground() {
    return color("Label.foreground", Color.black);
  }

  @NotNull
  public static Color getLabelDisabledForeground() {
    return color("Label.disabledForeground", Color.gray);
  }

  @NotNull
  public static Color getInactiveTextColor() {
    return color("textInactiveText", Color.gray);
  }

  @NotNull
  public static Color getListBackground() {
    return color("List.background", Color.white);
  }

  @NotNull
  public static Color getTableBackground() {
    return color("Table.background", Color.white);
  }

  @NotNull
  public static Color getTreeForeground() {
    return color("Tree.foreground", Color.black);
  }

  @NotNull
  private static Color color(@NotNull String key, @NotNull Color defaultColor) {
    Color color = UIManager.getColor(key);
    return color != null ? color : defaultColor;
  }

  @NotNull
  public static Couple<Color> getCellColors(@NotNull JTable table, boolean isSel, int row, int column) {
    return Couple.of(isSel ? table.getSelectionForeground() : table.getForeground(),
                     isSel ? table.getSelectionBackground() : table.getBackground());
  }

  @NotNull
  public static Font getFont(@NotNull FontSize size, @Nullable Font base) {
    Font font = base != null ? base : new Font(Font.DIALOG, Font.PLAIN, 12);
    switch (size) {
      case SMALL:
        return font.deriveFont(font.getSize2D() - 2);
      case MINI:
        return font.deriveFont(font.getSize2D() - 4);
      default:
        return font;
    }
  }

  public static void applyStyle(@NotNull ComponentStyle componentStyle, @NotNull Component comp) {
    Font font = comp.getFont();
    if (font == null) return;
    switch (componentStyle) {
      case SMALL:
        comp.setFont(font.deriveFont(font.getSize2D() - 2));
        break;
      case MINI:
        comp.setFont(font.deriveFont(font.getSize2D() - 4));
        break;
      case LARGE:
        comp.setFont(font.deriveFont(font.getSize2D() + 2));
        break;
      default:
        break;
    }
  }

  public static void drawLine(@NotNull Graphics g, int x1, int y1, int x2, int y2) {
    g.drawLine(x1, y1, x2, y2);
  }

  @Nullable
  public static Icon getBalloonWarningIcon() {
    return UIManager.getIcon("OptionPane.warningIcon");
  }

  @Nullable
  public static Icon getBalloonErrorIcon() {
    return UIManager.getIcon("OptionPane.errorIcon");
  }

  @Nullable
  public static Icon getBalloonInformationIcon() {
    return UIManager.getIcon("OptionPane.informationIcon");
  }

  /**
   * Here the scale context and rounding mode are ignored and sizes below 1 are raised to 1,
   * whereas the IDE's version makes an image scaled for the given context.
   */
  @NotNull
  public static BufferedImage createImage(@NotNull ScaleContext context, int width, int height, int type,
                                          @NotNull PaintUtil.RoundingMode rm) {
    return new BufferedImage(Math.max(1, width), Math.max(1, height), type);
  }

  /**
   * selected and focused are ignored here; the IDE's version picks a different icon for a
   * selected, focused node.
   */
  @Nullable
  public static Icon getTreeNodeIcon(boolean expanded, boolean selected, boolean focused) {
    return UIManager.getIcon(expanded ? "Tree.expandedIcon" : "Tree.collapsedIcon");
  }

  public static boolean isPrinting(Graphics g) {
    return g instanceof PrintGraphics || g instanceof PrinterGraphics;
  }

  public static <T> void putClientProperty(@NotNull JComponent component, @NotNull Key<T> key, T value) {
    component.putClientProperty(key, value);
  }

  @NotNull
  public static String rightArrow() {
    return "\u2192";
  }

  @NotNull
  public static Color toAlpha(@Nullable Color color, int alpha) {
    Color actual = color != null ? color : Color.black;
    return new Color(actual.getRed(), actual.getGreen(), actual.getBlue(), alpha);
  }

  /**
   * The component and all components inside it, parents first.
   */
  @NotNull
  public static JBIterable<Component> uiTraverser(@Nullable Component component) {
    List<Component> result = new ArrayList<>();
    if (component != null) {
      collect(component, result);
    }
    return JBIterable.from(result);
  }

  private static void collect(@NotNull Component component, @NotNull List<Component> result) {
    result.add(component);
    if (component instanceof Container) {
      for (Component child : ((Container)component).getComponents()) {
        collect(child, result);
      }
    }
  }
}
