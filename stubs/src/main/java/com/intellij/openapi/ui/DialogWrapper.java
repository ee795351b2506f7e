// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog that is never shown: show() leaves it cancelled, so nothing a dialog asks for is taken as approved.
 */
public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;

  private final Project myProject;
  /**
   * This no-op is never disposed by close() or dispose(), so nothing tied to it ends with the
   * dialog.
   */
  private final Disposable myDisposable = () -> { };
  private final JPanel myContentPanel = new JPanel(new BorderLayout());
  private String myTitle = "";
  private String myOkButtonText = "OK";
  private int myExitCode = CANCEL_EXIT_CODE;
  private int myButtonsAlignment = SwingConstants.RIGHT;
  private boolean myDisposed;

  protected DialogWrapper(@Nullable Project project) {
    this(project, true);
  }

  /**
   * canBeParent is ignored, and no window is made for the project.
   */
  protected DialogWrapper(@Nullable Project project, boolean canBeParent) {
    myProject = project;
  }

  protected DialogWrapper(boolean canBeParent) {
    this((Project)null, canBeParent);
  }

  @Nullable
  public static DialogWrapper findInstance(@Nullable Component component) {
    // Always null, even for a component inside this dialog's content panel, whereas the IDE finds
    // the dialog that holds the component.
    return null;
  }

  protected void init() {
    // Only the center panel is placed; createNorthPanel and createSouthPanel are never called
    // here, unlike the IDE, which lays out all three.
    JComponent centerPanel = createCenterPanel();
    if (centerPanel != null) {
      myContentPanel.add(centerPanel, BorderLayout.CENTER);
    }
  }

  @NotNull
  public JComponent getContentPanel() {
    return myContentPanel;
  }

  @Nullable
  protected abstract JComponent createCenterPanel();

  @Nullable
  protected JComponent createNorthPanel() {
    return null;
  }

  @Nullable
  protected JComponent createSouthPanel() {
    return createButtonsPanel(List.of(new JButton(myOkButtonText), new JButton("Cancel")));
  }

  @NotNull
  protected JPanel createButtonsPanel(@NotNull List<? extends JButton> buttons) {
    JPanel panel = new JPanel(new FlowLayout(myButtonsAlignment == SwingConstants.LEFT ? FlowLayout.LEFT : FlowLayout.RIGHT));
    for (JButton button : buttons) {
      panel.add(button);
    }
    return panel;
  }

  protected final void setButtonsAlignment(int alignment) {
    myButtonsAlignment = alignment;
  }

  @NotNull
  protected Action getOKAction() {
    return new OkAction();
  }

  @NotNull
  protected DialogStyle getStyle() {
    return DialogStyle.NO_STYLE;
  }

  protected Action @NotNull [] createActions() {
    return new Action[]{
      getOKAction(),
      new AbstractAction("Cancel") {
        @Override
        public void actionPerformed(ActionEvent e) {
          doCancelAction();
        }
      }
    };
  }

  public void setTitle(String title) {
    myTitle = title;
  }

  public String getTitle() {
    return myTitle;
  }

  public void setOKButtonText(@NotNull String text) {
    myOkButtonText = text;
  }

  @Nullable
  public JComponent getPreferredFocusedComponent() {
    return null;
  }

  @Nullable
  protected ValidationInfo doValidate() {
    return null;
  }

  protected boolean postponeValidation() {
    return true;
  }

  @Nullable
  protected String getHelpId() {
    return null;
  }

  @Nullable
  protected String getDimensionServiceKey() {
    return null;
  }

  public void show() {
    myExitCode = CANCEL_EXIT_CODE;
  }

  public boolean showAndGet() {
    show();
    return isOK();
  }

  public int getExitCode() {
    return myExitCode;
  }

  public boolean isOK() {
    return myExitCode == OK_EXIT_CODE;
  }

  public final void close(int exitCode) {
    myExitCode = exitCode;
    dispose();
  }

  protected void doOKAction() {
    close(OK_EXIT_CODE);
  }

  public void doCancelAction() {
    close(CANCEL_EXIT_CODE);
  }

  @NotNull
  public final Disposable getDisposable() {
    return myDisposable;
  }

  protected void dispose() {
    myDisposed = true;
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  public enum DialogStyle {
    NO_STYLE, COMPACT
  }

  protected class OkAction extends AbstractAction {
    protected OkAction() {
      super(myOkButtonText);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      doAction(e);
    }

    protected void doAction(ActionEvent e) {
      if (doValidate() == null) {
        doOKAction();
      }
    }
  }
}
