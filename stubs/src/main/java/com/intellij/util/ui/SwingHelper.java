// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.NotNullProducer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.text.html.HTMLEditorKit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SwingHelper {
  private SwingHelper() {
  }

  @NotNull
  public static JPanel newHorizontalPanel(float verticalAlignment, Component @NotNull ... children) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    for (Component child : children) {
      if (child instanceof JComponent) {
        ((JComponent)child).setAlignmentY(verticalAlignment);
      }
      panel.add(child);
    }
    return panel;
  }

  @NotNull
  public static JPanel newLeftAlignedVerticalPanel(Component @NotNull ... children) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    for (Component child : children) {
      if (child instanceof JComponent) {
        ((JComponent)child).setAlignmentX(Component.LEFT_ALIGNMENT);
      }
      panel.add(child);
    }
    return panel;
  }

  @NotNull
  public static JPanel wrapWithHorizontalStretch(@NotNull Component component) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(component, BorderLayout.WEST);
    return panel;
  }

  public static void setPreferredWidth(@NotNull Component component, int width) {
    Dimension size = component.getPreferredSize();
    size.width = width;
    component.setPreferredSize(size);
  }

  /**
   * Widens a field with history so that its current text and its history items fit.
   */
  public static void setPreferredWidthToFitText(@NotNull TextFieldWithHistoryWithBrowseButton component) {
    TextFieldWithHistory field = component.getChildComponent();
    int width = field.getFontMetrics(field.getFont()).stringWidth(field.getText());
    for (String item : field.getHistory()) {
      width = Math.max(width, field.getFontMetrics(field.getFont()).stringWidth(item));
    }
    setPreferredWidth(component, Math.max(component.getPreferredSize().width, width + 60));
  }

  /**
   * The dialog is never shown, so there is no window to resize.
   */
  public static void resizeDialogToFitTextFor(@NotNull JComponent component) {
  }

  /**
   * Empty in this stub, unlike the IDE's version, which enlarges the dialog's window to fit its
   * preferred size.
   */
  public static void adjustDialogSizeToFitPreferredSize(@NotNull DialogWrapper dialogWrapper) {
  }

  public static void setHistory(@NotNull TextFieldWithHistory textFieldWithHistory,
                                @NotNull List<String> history,
                                boolean mergeWithPrevHistory) {
    // mergeWithPrevHistory is ignored in this stub; in the IDE's version, passing true keeps the
    // earlier history items that are not in the new list.
    textFieldWithHistory.setHistory(history);
  }

  public static <T> void updateItems(@NotNull JComboBox<T> comboBox, @NotNull List<T> newItems, @Nullable T newSelectedItemIfSelectionCannotBePreserved) {
    Object selected = comboBox.getSelectedItem();
    comboBox.removeAllItems();
    for (T item : newItems) {
      comboBox.addItem(item);
    }
    if (selected != null && newItems.contains(selected)) {
      comboBox.setSelectedItem(selected);
    }
    else if (newSelectedItemIfSelectionCannotBePreserved != null) {
      comboBox.setSelectedItem(newSelectedItemIfSelectionCannotBePreserved);
    }
  }

  @NotNull
  public static TextFieldWithHistoryWithBrowseButton createTextFieldWithHistoryWithBrowseButton(@Nullable Project project,
                                                                                               @NotNull String browseDialogTitle,
                                                                                               @NotNull FileChooserDescriptor fileChooserDescriptor,
                                                                                               @Nullable NotNullProducer<List<String>> historyProvider) {
    TextFieldWithHistoryWithBrowseButton component = new TextFieldWithHistoryWithBrowseButton();
    TextFieldWithHistory textFieldWithHistory = component.getChildComponent();
    textFieldWithHistory.setHistorySize(-1);
    if (historyProvider != null) {
      setHistory(textFieldWithHistory, historyProvider.produce(), true);
    }
    component.addBrowseFolderListener(browseDialogTitle, null, project, fileChooserDescriptor,
                                      TextComponentAccessor.TEXT_FIELD_WITH_HISTORY_WHOLE_TEXT);
    return component;
  }

  @NotNull
  public static JEditorPane createHtmlViewer(boolean carryTextOver, @Nullable Font font, @Nullable Color background, @Nullable Color foreground) {
    JEditorPane pane = new JEditorPane();
    pane.setEditable(false);
    pane.setEditorKit(new HTMLEditorKit());
    if (font != null) {
      pane.setFont(font);
    }
    if (background != null) {
      pane.setBackground(background);
    }
    if (foreground != null) {
      pane.setForeground(foreground);
    }
    return pane;
  }

  public static void setHtml(@NotNull JEditorPane editorPane, @NotNull String bodyInnerHtml, @Nullable Color foregroundColor) {
    String fontDeclaration = UIUtil.getCssFontDeclaration(editorPane.getFont() != null ? editorPane.getFont() : StartupUiUtil.getLabelFont(),
                                                          foregroundColor, null, null);
    editorPane.setText(buildHtml(fontDeclaration, bodyInnerHtml));
  }

  @NotNull
  public static String buildHtml(@NotNull String headInnerHtml, @NotNull String bodyInnerHtml) {
    return "<html><head>" + headInnerHtml + "</head><body>" + bodyInnerHtml + "</body></html>";
  }

  public static class HtmlViewerBuilder {
    private boolean myCarryTextOver;
    private Font myFont;
    private Color myBackground;
    private Color myForeground;

    @NotNull
    public HtmlViewerBuilder setCarryTextOver(boolean carryTextOver) {
      myCarryTextOver = carryTextOver;
      return this;
    }

    @NotNull
    public HtmlViewerBuilder setFont(@Nullable Font font) {
      myFont = font;
      return this;
    }

    @NotNull
    public JEditorPane create() {
      return createHtmlViewer(myCarryTextOver, myFont, myBackground, myForeground);
    }
  }
}
