/*
 * Lets a combo box edit a node package reference as text while showing resolved details and a
 * version beside it. Each edit in the text field runs update, which rebuilds a reference from the
 * text through the descriptor and resolves it with the resolver. It then colors the text red when
 * the package is invalid and refreshes the details and version components. The outer panel passes
 * focus and key listeners to the text field, and the editor passes action listeners to it, so the
 * combo box effectively talks to that field.
 */
package com.intellij.javascript.nodejs.util;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ui.JBUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;

class NodePackageEditor implements ComboBoxEditor {

  /**
   * getItem searches this model so that a parsed reference is replaced by the model's equal entry.
   */
  private final DefaultComboBoxModel<? extends NodePackageRef> myComboBoxModel;
  private final JPanel myMainPanel;
  private final JBTextField myTextField;
  private final SimpleColoredComponent myDetailsComp;
  private final SimpleColoredComponent myVersionComp;
  /**
   * Captured before update can recolor the field, so valid input can get back its original color.
   */
  private final Color myNormalForegroundColor;
  private final NodePackageDescriptor myDescriptor;
  private final TextComponentAccessor<ComboBox<NodePackageRef>> myTextComponentAccessor;
  private final NodePackageRefResolver myResolver;

  NodePackageEditor(@NotNull DefaultComboBoxModel<? extends NodePackageRef> comboBoxModel,
                    @NotNull NodePackageDescriptor descriptor, @NotNull NodePackageRefResolver resolver) {
    // Borderless, non-focusable panel that forwards focus and key listeners to the text field
    myMainPanel = new JPanel(new GridBagLayout()) {
      {
        setBorder(JBUI.Borders.empty());
      }

      @Override
      public synchronized void addFocusListener(FocusListener l) {
        myTextField.addFocusListener(l);
      }

      @Override
      public synchronized void removeFocusListener(FocusListener l) {
        myTextField.removeFocusListener(l);
      }

      @Override
      public void setFocusable(boolean focusable) {
        // Any request is forced to false, so keyboard focus stays on the text field.
        super.setFocusable(false);
      }

      @Override
      public void setBorder(Border border) {
        // Whatever border the combo box installs is replaced with an empty one.
        super.setBorder(JBUI.Borders.empty());
      }

      @Override
      public void requestFocus() {
        myTextField.requestFocus();
      }

      @Override
      public synchronized void addKeyListener(KeyListener l) {
        myTextField.addKeyListener(l);
      }

      @Override
      public synchronized void removeKeyListener(KeyListener l) {
        myTextField.removeKeyListener(l);
      }
    };
    myTextField = new JBTextField();
    myDetailsComp = new SimpleColoredComponent();
    myVersionComp = new SimpleColoredComponent();
    myNormalForegroundColor = myTextField.getForeground();
    myTextComponentAccessor = new NodePackageComboBoxTextComponentAccessor();

    myComboBoxModel = comboBoxModel;
    myMainPanel.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    myMainPanel.setBackground(myTextField.getBackground());

    myTextField.setOpaque(false);
    // A zero minimum lets the field shrink; updateDetailsComponentVisibility later replaces this.
    myTextField.setMinimumSize(new Dimension(0, 0));
    myTextField.setBorder(JBUI.Borders.empty());

    myDetailsComp.setOpaque(false);
    myDetailsComp.setForeground(myTextField.getForeground());
    myDetailsComp.setIpad(JBUI.emptyInsets());
    myDetailsComp.setMyBorder(null);

    myVersionComp.setOpaque(false);
    myVersionComp.setForeground(myTextField.getForeground());
    myVersionComp.setIpad(JBUI.emptyInsets());
    myVersionComp.setMyBorder(null);

    myDescriptor = descriptor;
    myResolver = resolver;
    String hintText = myDescriptor.getHintText();
    if (hintText != null) {
      myTextField.getEmptyText().setText(hintText);
    }
    // The text field takes column 0 with weight 1.0, and ipadx adds one scaled pixel to its width.
    myMainPanel.add(myTextField, new GridBagConstraints(
      0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.BASELINE, GridBagConstraints.BOTH, JBUI.emptyInsets(), JBUIScale.scale(1), 0));
    // A weight of 1e100 dwarfs the text field's 1.0, so almost all spare width goes to the details
    // column. The version column, with weight 0 and no fill, keeps its preferred size.
    myMainPanel.add(myDetailsComp, new GridBagConstraints(
      1, 0, 1, 1, 1e100, 0.0, GridBagConstraints.BASELINE, GridBagConstraints.BOTH, JBUI.emptyInsets(), 0, 0));
    myMainPanel.add(myVersionComp, new GridBagConstraints(
      2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.BASELINE, GridBagConstraints.NONE, JBUI.emptyInsets(), 0, 0));
    myTextField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        // Every insert or removal re-resolves the typed reference.
        NodePackageEditor.this.update();
      }
    });

    myMainPanel.setFocusable(false);
    myVersionComp.setFocusable(false);
  }

  void update() {
    NodePackageRef ref = getItem();
    NodePackage pkg = myResolver.resolve(ref);
    boolean valid = myResolver.isValidPackage(ref, pkg);
    myTextField.setForeground(valid ? myNormalForegroundColor : JBColor.red);
    // Details show when nothing resolves, or when the package path is non-empty and the reference
    // is not constant. A constant reference that resolves therefore hides them.
    updateDetailsComponentVisibility(pkg == null ||
                                     !pkg.isEmptyPath() && !ref.isConstant());
    NodePackageRenderer.formatDetailsAndVersionComponents(myDetailsComp, myVersionComp, ref, pkg, false);
  }

  private void updateDetailsComponentVisibility(boolean detailsComponentVisible) {
    myDetailsComp.setVisible(detailsComponentVisible);
    if (detailsComponentVisible) {
      // With details visible, the field's minimum width is pinned to its preferred width, so the
      // details column cannot squeeze the typed text. Null lets Swing compute the minimum again.
      myTextField.setMinimumSize(new Dimension(myTextField.getPreferredSize().width, myTextField.getMinimumSize().height));
    }
    else {
      myTextField.setMinimumSize(null);
    }
  }

  @NotNull
  public JTextField getTextField() {
    return myTextField;
  }

  @Override
  @NotNull
  public Component getEditorComponent() {
    return myMainPanel;
  }

  @NotNull
  TextComponentAccessor<ComboBox<NodePackageRef>> getTextComponentAccessor() {
    return myTextComponentAccessor;
  }

  @Override
  public void setItem(Object anObject) {
    // Anything that is not a NodePackageRef, including null, clears the field.
    NodePackageRef ref = ObjectUtils.tryCast(anObject, NodePackageRef.class);
    String text = ref != null ? ref.getPresentableText() : "";
    // Skipping an equal text avoids document events, and so avoids a needless update run.
    if (!myTextField.getText().equals(text)) {
      myTextField.setText(text);
    }
  }

  @Override
  @NotNull
  public NodePackageRef getItem() {
    // The text is trimmed and has a leading home marker expanded, so "~/pkg" becomes a path under
    // the user's home.
    String text = FileUtil.expandUserHome(myTextField.getText().trim());
    NodePackageRef ref = myDescriptor.createPackageRef(text);
    int ind = myComboBoxModel.getIndexOf(ref);
    // getIndexOf matches by equality, so an equal reference already in the list is returned as the
    // model's own instance.
    NodePackageRef resolved = ind >= 0 ? myComboBoxModel.getElementAt(ind) : ref;
    return resolved;
  }

  @Override
  public void selectAll() {
    myTextField.selectAll();
    // The focus request waits until pending focus changes settle, so it is not overridden by them.
    IdeFocusManager.getGlobalInstance().doWhenFocusSettlesDown(() -> {
      IdeFocusManager.getGlobalInstance().requestFocus(myTextField, true);
    });
  }

  @Override
  public void addActionListener(ActionListener l) {
    myTextField.addActionListener(l);
  }

  @Override
  public void removeActionListener(ActionListener l) {
    myTextField.removeActionListener(l);
  }

  /**
   * Maps a combo box to and from a path string. getText returns the resolved package's
   * system-dependent path, or "" when the editor item is not a reference or does not resolve.
   * setText wraps the text in a new reference and passes it through the editor's setItem, which
   * shows its presentable text.
   */
  private class NodePackageComboBoxTextComponentAccessor implements TextComponentAccessor<ComboBox<NodePackageRef>> {
    @Override
    public String getText(ComboBox<NodePackageRef> component) {
      Object item = component.getEditor().getItem();
      if (item instanceof NodePackageRef) {
        NodePackage pkg = myResolver.resolve((NodePackageRef) item);
        if (pkg != null) {
          return pkg.getSystemDependentPath();
        }
      }
      return "";
    }

    @Override
    public void setText(ComboBox<NodePackageRef> component, @NotNull String text) {
      component.getEditor().setItem(myDescriptor.createPackageRef(text));
    }
  }
}
