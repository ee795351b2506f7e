// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util.scopeChooser;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Chooses a search scope by name; the only name offered is the one it was initialized with.
 */
public class ScopeChooserCombo extends JPanel implements Disposable {
  private final JComboBox<String> myComboBox = new JComboBox<>();

  public ScopeChooserCombo() {
    super(new BorderLayout());
    add(myComboBox, BorderLayout.CENTER);
  }

  public void init(@NotNull Project project, boolean suggestSearchInLibs, boolean prevSearchWholeFiles, @Nullable String preselect) {
    myComboBox.removeAllItems();
    if (preselect != null) {
      myComboBox.addItem(preselect);
      myComboBox.setSelectedItem(preselect);
    }
  }

  /**
   * This method and setCurrentSelection do nothing here, unlike IntelliJ, which adds the
   * usage-view or selection scope.
   */
  public void setUsageView(boolean usageView) {
  }

  public void setCurrentSelection(boolean currentSelection) {
  }

  @Nullable
  public String getSelectedScopeName() {
    return (String)myComboBox.getSelectedItem();
  }

  @Override
  public void dispose() {
  }
}
