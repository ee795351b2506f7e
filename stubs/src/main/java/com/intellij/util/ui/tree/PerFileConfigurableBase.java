// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui.tree;

import com.intellij.lang.PerFileMappings;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ColoredTextContainer;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A page editing which value each file or directory is mapped to. The edited mappings are a copy, written back on apply.
 */
public abstract class PerFileConfigurableBase<T> implements SearchableConfigurable, Configurable.NoScroll {
  protected static final Key<String> DESCRIPTION = Key.create("DESCRIPTION");
  protected static final Key<String> MAPPING_TITLE = Key.create("MAPPING_TITLE");
  protected static final Key<String> OVERRIDE_QUESTION = Key.create("OVERRIDE_QUESTION");
  protected static final Key<String> OVERRIDE_TITLE = Key.create("OVERRIDE_TITLE");
  protected static final Key<String> EMPTY_TEXT = Key.create("EMPTY_TEXT");
  protected static final Key<Boolean> ONLY_DIRECTORIES = Key.create("ONLY_DIRECTORIES");
  protected static final Key<Boolean> ADD_PROJECT_MAPPING = Key.create("ADD_PROJECT_MAPPING");
  protected static final Key<Boolean> SORT_VALUES = Key.create("SORT_VALUES");

  protected final Project myProject;
  protected final PerFileMappings<T> myMappings;
  private final Map<VirtualFile, T> myEditedMappings = new HashMap<>();

  protected PerFileConfigurableBase(@NotNull Project project, @NotNull PerFileMappings<T> mappings) {
    myProject = project;
    myMappings = mappings;
  }

  @Nullable
  protected abstract <S> Object getParameter(@NotNull Key<S> key);

  protected abstract void renderValue(@Nullable Object target, @NotNull T t, @NotNull ColoredTextContainer renderer);

  @NotNull
  @Override
  public String getId() {
    return getDisplayName();
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    // The page here is only a panel with the description label, while the IDE's version builds an
    // editable table of the file mappings.
    reset();
    JPanel panel = new JPanel(new BorderLayout());
    Object description = getParameter(DESCRIPTION);
    if (description instanceof String) {
      panel.add(new JLabel((String)description), BorderLayout.NORTH);
    }
    return panel;
  }

  @Override
  public boolean isModified() {
    return !myEditedMappings.equals(myMappings.getMappings());
  }

  @Override
  public void apply() throws ConfigurationException {
    myMappings.setMappings(new HashMap<>(myEditedMappings));
  }

  @Override
  public void reset() {
    myEditedMappings.clear();
    myEditedMappings.putAll(myMappings.getMappings());
  }
}
