// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.libraries;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings page listing a language's libraries and where they apply.
 */
public abstract class LangScriptingContextConfigurable implements Configurable {
  private final Project myProject;
  private final LangScriptingContextProvider myProvider;
  private JPanel myPanel;

  protected LangScriptingContextConfigurable(@NotNull Project project, @NotNull LangScriptingContextProvider provider) {
    myProject = project;
    myProvider = provider;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public LangScriptingContextProvider getProvider() {
    return myProvider;
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    // This stub's page is an empty panel that never reports changes and whose apply and reset do
    // nothing, unlike the IDE's page, which shows the libraries and where they apply.
    if (myPanel == null) {
      myPanel = new JPanel();
    }
    return myPanel;
  }

  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public void apply() throws ConfigurationException {
  }

  @Override
  public void reset() {
  }

  @Override
  public void disposeUIResources() {
    myPanel = null;
  }
}
