package com.intellij.lang.javascript.linter;

import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.util.ui.SwingHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

/**
 * The settings page of a linter, whatever the type of its state; it shows a {@link JSLinterView}. In "full mode"
 * the page is shown alone in a dialog (from a fix of a problem of the linter, for example).
 */
public abstract class UntypedJSLinterConfigurable implements SearchableConfigurable {
  @NotNull private final Project myProject;
  private final boolean myFullModeDialog;
  /**
   * Null until createComponent is called, and null again after disposeUIResources.
   */
  @Nullable protected JSLinterView<?> myView;

  protected UntypedJSLinterConfigurable(@NotNull Project project, boolean fullModeDialog) {
    myProject = project;
    myFullModeDialog = fullModeDialog;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  public boolean isFullModeDialog() {
    return myFullModeDialog;
  }

  @NotNull
  protected abstract JSLinterView<?> createView();

  @Nullable
  @Override
  public JComponent createComponent() {
    // The view is made once and reused until disposeUIResources, so repeated calls return the same
    // component.
    if (myView == null) {
      myView = createView();
    }
    return myView.getComponent();
  }

  @Override
  public void disposeUIResources() {
    // Dropping the view makes the next createComponent build a new one from the stored state.
    myView = null;
  }

  /**
   * Shows this page in a dialog of its own.
   */
  public void showEditDialog() {
    // Opens only this page, not the whole settings dialog.
    ShowSettingsUtil.getInstance().editConfigurable(myProject, this);
  }

  @NotNull
  protected <T extends JSLinterState> ExtendedLinterState<T> getExtendedState(@NotNull Class<? extends JSLinterConfiguration<T>> configurationClass) {
    JSLinterConfiguration<T> configuration = JSLinterConfiguration.getInstance(myProject, configurationClass);
    return configuration.getExtendedState();
  }

  protected <T extends JSLinterState> void setExtendedState(@NotNull ExtendedLinterState<T> extendedState,
                                                            @NotNull Class<? extends JSLinterConfiguration<T>> configurationClass) {
    JSLinterConfiguration<T> configuration = JSLinterConfiguration.getInstance(myProject, configurationClass);
    configuration.setExtendedState(extendedState);
  }

  /**
   * Makes the dialog the page is shown in alone large enough for the page.
   */
  protected void resizeDialogToFitPreferredSize(@NotNull JSLinterView<?> view) {
    // Only in full mode. In the settings dialog the page shares the window with other pages, so
    // the window is not resized.
    if (myFullModeDialog) {
      DialogWrapper dialog = DialogWrapper.findInstance(view.getComponent());
      // The component may not sit in a dialog (yet); then nothing is resized.
      if (dialog != null) {
        SwingHelper.adjustDialogSizeToFitPreferredSize(dialog);
      }
    }
  }
}
