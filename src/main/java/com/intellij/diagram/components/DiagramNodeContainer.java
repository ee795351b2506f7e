/*
 * Renders a diagram node as a header strip above a body panel and, when painting on screen, caches
 * the rendered node in an off-screen image. The constructor assembles the header and body
 * children. paint either draws them directly or goes through the cache, which is rebuilt whenever
 * the key of size, transform scale, selection flag and icon changes. Both routes end in
 * doPaint(Graphics, Boolean), which works out the header, body and foreground colors from the
 * builder's color manager on every call and then paints the children.
 */
package com.intellij.diagram.components;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramColorManager;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.util.DiagramUtils;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.graph.builder.util.GraphViewUtil;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.wm.impl.IdeBackgroundUtil;
import com.intellij.reference.SoftReference;
import com.intellij.ui.CellRendererPanel;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.Gray;
import com.intellij.ui.border.CustomLineBorder;
import com.intellij.util.ui.GraphicsUtil;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.StartupUiUtil;
import com.intellij.util.ui.UIUtil;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.ImageCapabilities;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiagramNodeContainer extends CellRendererPanel {
  private final CellRendererPanel myHeader;
  private final CellRendererPanel myBody;
  private final DiagramNode myNode;
  private final DiagramBuilder myBuilder;
  /**
   * Held softly, so the cached rendering can be reclaimed under memory pressure; paint then finds
   * null and renders again. myCacheKey records the parameters the cached image was rendered with.
   */
  private SoftReference<Image> myCache;
  private CacheKey myCacheKey;

  /**
   * Puts the header at the north and the body panel, holding a DiagramNodeBodyComponent for
   * savedPosition, at the center; the font comes from the builder's color scheme.
   */
  public DiagramNodeContainer(final DiagramNode node, DiagramBuilder builder, Point savedPosition) {
    myBuilder = builder;
    setLayout(new BorderLayout(0, 0));
    setFocusable(false);
    setBorder(JBUI.Borders.empty());
    setFont(myBuilder.getColorScheme().getFont(EditorFontType.PLAIN));

    myNode = node;
    myHeader = new DiagramNodeHeaderComponent(builder, myNode);
    myBody = new CellRendererPanel();

    myBody.setLayout(new VerticalFlowLayout(0, 0, 0, true, false));
    myBody.setBorder(JBUI.Borders.empty());

    DiagramNodeBodyComponent bodyComponent = new DiagramNodeBodyComponent(myNode, builder, savedPosition);
    myBody.add(bodyComponent);
    myHeader.setBorder(new CustomLineBorder(GraphViewUtil.isPrintMode() ? Gray._168 : Gray._90, 0, 0, 1, 0));
    add(getHeader(), BorderLayout.NORTH);

    if (getBody().getComponentCount() > 0) {
      add(getBody(), BorderLayout.CENTER);
    }
    // Runs after all children are added, so every JComponent the traverser yields for this subtree
    // gets IdeBackgroundUtil.NO_BACKGROUND.
    for (JComponent c : UIUtil.uiTraverser(this).filter(JComponent.class)) {
      UIUtil.putClientProperty(c, IdeBackgroundUtil.NO_BACKGROUND, true);
    }
  }

  @NotNull
  public JPanel getHeader() {
    return myHeader;
  }

  @NotNull
  public JPanel getBody() {
    return myBody;
  }

  @Override
  public void paint(Graphics g) {
    final int width = getWidth();
    final int height = getHeight();
    // A zero or negative size has nothing to paint and would give an empty image below.
    if (width <= 0
        || height <= 0) {
      return;
    }

    // May be null when the node carries no selection flag; CacheKey and the dimming in doPaint
    // both keep null apart from FALSE.
    Boolean selected = (Boolean) myNode.getUserData(DiagramNode.SELECTED_NODE_KEY);
    Rectangle visibleRect = myBuilder.getView().getVisibleRect();
    // The cache is skipped once the node is at least as wide or as tall as the visible part of the
    // view, e.g. a node 800 wide in a view showing 800 pixels across.
    boolean tooLargeToCache = visibleRect.width <= width || visibleRect.height <= height;
    // Printing, export, a printing Graphics and cell-editor use all paint straight into g, so such
    // output never comes from the cached image.
    if (GraphViewUtil.isPrintMode() || GraphViewUtil.isExportMode() ||
        tooLargeToCache || UIUtil.isPrinting(g) || getClientProperty("cell.editor") == Boolean.TRUE) {
      doPaint(g, selected);
      return;
    }

    Icon icon = myNode.getIcon();
    Graphics2D g2d = (Graphics2D)g;
    double scaleX = g2d.getTransform().getScaleX();
    double scaleY = g2d.getTransform().getScaleY();
    // The key holds the logical size plus the transform's scale factors, so a zoom change gives a
    // different key and a fresh image.
    CacheKey key = new CacheKey(width, height, scaleX, scaleY, selected, icon);
    // Checked after scaling: e.g. width 1 at scaleX 0.4 rounds to 0 pixels, and no image of that
    // size is created.
    if (key.widthScaled() <= 0 || key.heightScaled() <= 0) return;

    Image image = SoftReference.dereference(myCache);
    // A VolatileImage can lose its contents at any time, so validation, drawing and the
    // contentsLost check repeat until a pass ends with contents intact; a BufferedImage gets code
    // -1 and leaves after one pass.
    do {
      GraphicsConfiguration deviceConfiguration = ((Graphics2D)g).getDeviceConfiguration();
      final int validationCode = image instanceof VolatileImage ? ((VolatileImage)image).validate(deviceConfiguration) : -1;
      // An image that no longer suits the current device is released and then rebuilt for it just
      // below.
      if (validationCode == VolatileImage.IMAGE_INCOMPATIBLE) {
        image.flush();
        image = null;
      }
      // A rebuild happens when the soft reference was cleared, the image was dropped above, or any
      // key field differs. A restored image keeps its key but lost its pixels, so it is repainted
      // in place instead.
      if (image == null || !key.equals(myCacheKey)) {
        image = createImage(key, deviceConfiguration);
        doPaint(image, key);
        myCache = new SoftReference<>(image);
        myCacheKey = key;
      }
      else if (validationCode == VolatileImage.IMAGE_RESTORED) {
        doPaint(image, key);
      }

      ((Graphics2D)g).scale(1/scaleX, 1/scaleY);
      // The image already holds device pixels, so the transform's scale is undone before drawing
      // and reapplied after; e.g. at scale 2 a 100x50 node comes from a 200x100 image drawn one
      // image pixel per device pixel.
      StartupUiUtil.drawImage(g, image, 0, 0, null);
      ((Graphics2D)g).scale(scaleX, scaleY);
    } while (image instanceof VolatileImage && ((VolatileImage)image).contentsLost());
  }

  /**
   * Prefers an accelerated, opaque VolatileImage of the scaled size; if the device configuration
   * throws AWTException, an opaque RGB BufferedImage of the same size is used.
   */
  @NotNull
  private static Image createImage(CacheKey key, GraphicsConfiguration deviceConfiguration) {
    final int imageWidth = key.widthScaled();
    final int imageHeight = key.heightScaled();

    Image image;
    try {
      image = deviceConfiguration.createCompatibleVolatileImage(imageWidth, imageHeight,
                                                                new ImageCapabilities(true), VolatileImage.OPAQUE);
    }
    catch (AWTException ex) {
      image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
    }
    return image;
  }

  private void doPaint(@NotNull final Image image, @NotNull final CacheKey key) {
    // Double buffering is turned off while rendering into the image, which is already an
    // off-screen buffer, and turned back on only if it was on before.
    final boolean wasDoubleBuffered = isDoubleBuffered();
    if (wasDoubleBuffered) {
      setDoubleBuffered(false);
    }

    Graphics2D g = (Graphics2D) image.getGraphics();
    // Scaling the image's Graphics by the key's factors lets the children paint in logical
    // coordinates while filling the whole scaled image.
    g.scale(key.scaleX, key.scaleY);

    try {
      GraphicsUtil.setupAAPainting(g);
      GraphicsUtil.setupAntialiasing(g);
      doPaint(g, key.selected);
    }
    finally {
      g.dispose();
    }

    if (wasDoubleBuffered) {
      setDoubleBuffered(true);
    }
  }

  /**
   * Colors are resolved here on every paint, so both the cached and the direct route use the
   * current color manager and scheme. In print mode the tab foreground and both backgrounds stay
   * null, leaving the scheme's default foreground.
   */
  private void doPaint(@NotNull Graphics g, @Nullable Boolean isSelected) {
    final boolean printing = GraphViewUtil.isPrintMode();
    DiagramColorManager colorManager = myBuilder.getProvider().getColorManager();
    Object element = myNode.getIdentifyingElement();

    @SuppressWarnings("ConstantConditions")
    Color tabForeground = printing ? null : DiagramUtils.getFileTabForeground(element);
    Color foreground = tabForeground != null ? tabForeground : myBuilder.getColorScheme().getDefaultForeground();
    @SuppressWarnings("ConstantConditions")
    Color tabBackground = printing ? null : colorManager.getNodeHeaderBackground(myBuilder, myNode, element);
    // If the header background and the chosen foreground fail the contrast check, the current UI
    // theme's default foreground is taken instead, but only when that one contrasts with the
    // background.
    if (tabBackground != null && !ColorUtil.areContrasting(tabBackground, foreground)) {
      Color dfltForeground = EditorColorsManager.getInstance().getSchemeForCurrentUITheme().getDefaultForeground();
      if (ColorUtil.areContrasting(tabBackground, dfltForeground)) {
        foreground = dfltForeground;
      }
    }

    @SuppressWarnings("ConstantConditions")
    Color background = printing ? null : colorManager.getNodeBackground(myBuilder, myNode, element, false);
    myHeader.setForeground(foreground);
    myHeader.setForcedBackground(tabBackground);
    myBody.setForcedBackground(background);

    setFont(myBuilder.getColorScheme().getFont(EditorFontType.PLAIN));

    // Only an explicit FALSE dims the node; null paints at full opacity. The alpha is 0.8 over a
    // dark header or default background and 0.4 over a light one.
    if (Boolean.FALSE.equals(isSelected)) {
      Color backgroundColor = tabBackground != null ? tabBackground : myBuilder.getColorScheme().getDefaultBackground();
      boolean isDarkScheme = ColorUtil.isDark(backgroundColor);
      AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, isDarkScheme ? 0.8f : 0.4f);
      ((Graphics2D)g).setComposite(composite);
    }

    super.paint(g);
  }

  /**
   * Describes one cached rendering; two keys are equal only when size, both scale factors, the
   * selection flag (null matching only null) and the icon (by equals) all match.
   */
  private static class CacheKey {

    final int width;
    final int height;
    final Boolean selected;
    final double scaleX;
    final double scaleY;
    final Icon icon;

    CacheKey(int width, int height, double scaleX, double scaleY, Boolean selected, Icon icon) {
      this.scaleX = scaleX;
      this.scaleY = scaleY;
      this.width = width;
      this.height = height;
      this.selected = selected;
      this.icon = icon;
    }

    /**
     * Rounds to the nearest pixel, e.g. width 101 at scaleX 1.5 gives 151.5, which rounds to 152.
     */
    int widthScaled() {
      return (int)Math.round(width * scaleX);
    }

    int heightScaled() {
      return (int)Math.round(height * scaleY);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      CacheKey cacheKey = (CacheKey)o;

      if (width != cacheKey.width) return false;
      if (height != cacheKey.height) return false;
      // Double.compare demands exact equality of the factors, so even a tiny zoom difference
      // counts as a new key.
      if (Double.compare(cacheKey.scaleX, scaleX) != 0) return false;
      if (Double.compare(cacheKey.scaleY, scaleY) != 0) return false;
      if (selected != null ? !selected.equals(cacheKey.selected) : cacheKey.selected != null) return false;
      if (icon != null ? !icon.equals(cacheKey.icon) : cacheKey.icon != null) return false;
      return true;
    }
  }
}
