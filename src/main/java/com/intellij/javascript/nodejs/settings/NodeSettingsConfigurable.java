/*
 * Connects the Node.js settings page to the project's interpreter and package-manager stores.
 * createComponent builds a NodeSettingsView and keeps it. reset copies the stored refs into that
 * view, isModified compares the two, and apply writes the view's refs back. Until createComponent
 * has run, isModified reports no change and apply and reset do nothing, because all three read the
 * kept view. Applying a different interpreter also restarts code analysis for the project.
 */
package com.intellij.javascript.nodejs.settings;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeSettingsConfigurable implements SearchableConfigurable, Configurable.NoScroll {
  private final Project myProject;
  private final VirtualFile myRequestor;
  private final boolean myOneClickConfiguration;
  /**
   * Null until createComponent runs, and each call replaces it with a fresh view.
   */
  private NodeSettingsView myView;
  private final NodeJsInterpreterManager myInterpreterManager;
  private final NpmManager myNpmManager;

  public NodeSettingsConfigurable(@NotNull Project project) {
    this(project, null, false);
  }

  public NodeSettingsConfigurable(@NotNull Project project,
                                  @Nullable VirtualFile requestor,
                                  boolean oneClickConfiguration) {
    myProject = project;
    myRequestor = requestor;
    myOneClickConfiguration = oneClickConfiguration;
    // Both managers are looked up once here, so every later read and write goes to this project's
    // stores.
    myInterpreterManager = NodeJsInterpreterManager.getInstance(project);
    myNpmManager = NpmManager.getInstance(project);
  }

  @NotNull
  @Override
  public String getId() {
    return ID;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return JSBundle.message("settings.nodejs.name");
  }

  @Override
  public String getHelpTopic() {
    // Reuses the page ID, "settings.nodejs", as the help topic.
    return getId();
  }

  @Override
  public JComponent createComponent() {
    NodeSettingsView view = new NodeSettingsView(myProject, myRequestor, myOneClickConfiguration);
    myView = view;
    return view.getComponent();
  }

  @Override
  public boolean isModified() {
    // The field is read once into a local, so the null check and the later calls use the same
    // view.
    NodeSettingsView view = myView;
    if (view == null) {
      return false;
    }

    NodeJsInterpreterRef prevInterpreter = myInterpreterManager.getInterpreterRef();
    NodeJsInterpreterRef nextInterpreter = view.getInterpreterRef();
    NodePackageRef prevPmPackageRef = myNpmManager.getPackageRef();
    NodePackageRef nextPmPackageRef = view.getPackageManagerPackageRef();
    // Both refs are compared with equals, so the page counts as modified if either the interpreter
    // or the package manager differs.
    return !prevInterpreter.equals(nextInterpreter) || !prevPmPackageRef.equals(nextPmPackageRef);
  }

  @SuppressWarnings("MagicConstant")
  @Override
  public void apply() {
    NodeSettingsView view = myView;
    if (view != null) {
      NodeJsInterpreterRef prevInterpreter = myInterpreterManager.getInterpreterRef();
      NodeJsInterpreterRef nextInterpreter = view.getInterpreterRef();
      // The interpreter is stored even if it is unchanged, but the previous ref is captured first
      // so the restart below fires only on a real change.
      myInterpreterManager.setInterpreterRef(nextInterpreter);

      if (!prevInterpreter.equals(nextInterpreter)) {
        // Restarting the analyzer re-runs highlighting so it matches the newly chosen interpreter.
        DaemonCodeAnalyzer.getInstance(myProject).restart();
      }

      myNpmManager.setPackageRef(view.getPackageManagerPackageRef());
    }
  }

  @SuppressWarnings("MagicConstant")
  @Override
  public void reset() {
    NodeSettingsView view = myView;
    if (view != null) {
      // This pushes the stored values into the view and overwrites any unapplied edits in it.
      view.setInterpreterRef(myInterpreterManager.getInterpreterRef());
      view.setPackageManagerPackageRef(myNpmManager.getPackageRef());
    }
  }

  public static final String ID = "settings.nodejs";
}
