// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.libraries.ui;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The page where the folders each library applies to are edited.
 */
public class ScriptingContextsConfigurable implements Configurable {
  private final Project myProject;
  private final ScriptingLibraryMappings myMappings;
  private JPanel myPanel;

  public ScriptingContextsConfigurable(@NotNull Project project, @NotNull ScriptingLibraryMappings mappings) {
    myProject = project;
    myMappings = mappings;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return "Usage Scope";
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    if (myPanel == null) {
      myPanel = new JPanel();
    }
    return myPanel;
  }

  @Override
  public boolean isModified() {
    // Always false here; the real page reports pending edits to the mappings.
    return false;
  }

  @Override
  public void apply() throws ConfigurationException {
  }
}
