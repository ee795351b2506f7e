// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.find;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A search bar: a search field, a status label, and the actions it was built with. Its listeners
 * are told when the search text changes.
 */
public class SearchReplaceComponent extends JPanel {
  private static final Color NOT_FOUND_BACKGROUND = new Color(255, 220, 220);

  private final JTextField mySearchTextField = new JTextField();
  private final JLabel myStatusLabel = new JLabel();
  private final List<Listener> myListeners = new ArrayList<>();
  /**
   * These three are stored but never shown or run in this stub, while the IDE's bar puts the
   * actions in toolbars and calls the close action.
   */
  private final List<AnAction> myActions;
  private final Runnable myCloseAction;
  private final DataProvider myDataProvider;

  public interface Listener {
    void searchFieldDocumentChanged();

    void replaceFieldDocumentChanged();

    void multilineStateChanged();
  }

  private SearchReplaceComponent(@NotNull List<AnAction> actions, @Nullable Runnable closeAction, @Nullable DataProvider dataProvider) {
    super(new BorderLayout());
    myActions = actions;
    myCloseAction = closeAction;
    myDataProvider = dataProvider;
    add(mySearchTextField, BorderLayout.CENTER);
    add(myStatusLabel, BorderLayout.EAST);
    mySearchTextField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        searchTextChanged();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        searchTextChanged();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        searchTextChanged();
      }
    });
  }

  private void searchTextChanged() {
    for (Listener listener : new ArrayList<>(myListeners)) {
      listener.searchFieldDocumentChanged();
    }
  }

  @NotNull
  public static Builder buildFor(@Nullable Project project, @NotNull JComponent component) {
    // Both arguments are ignored in this stub, whereas the IDE's builder keeps them for the
    // component it builds.
    return new Builder();
  }

  public void addListener(@NotNull Listener listener) {
    myListeners.add(listener);
  }

  @NotNull
  public JTextComponent getSearchTextComponent() {
    return mySearchTextField;
  }

  public void setNotFoundBackground() {
    mySearchTextField.setBackground(NOT_FOUND_BACKGROUND);
  }

  public void setRegularBackground() {
    mySearchTextField.setBackground(null);
  }

  public void setStatusText(@NotNull String status) {
    myStatusLabel.setText(status);
  }

  /**
   * Shows the text to find, unless the field already holds it.
   */
  public void update(@NotNull String findText, @NotNull String replaceText, boolean replaceMode, boolean multiline) {
    // Replace text, replace mode and multiline are ignored, and there is no replace field, so the
    // replace and multiline listener calls never come, unlike the IDE's class.
    if (!findText.equals(mySearchTextField.getText())) {
      mySearchTextField.setText(findText);
    }
  }

  public static final class Builder {
    private final List<AnAction> myActions = new ArrayList<>();
    private Runnable myCloseAction;
    private DataProvider myDataProvider;

    private Builder() {
    }

    @NotNull
    public Builder addPrimarySearchActions(AnAction @NotNull ... actions) {
      myActions.addAll(Arrays.asList(actions));
      return this;
    }

    @NotNull
    public Builder addExtraSearchActions(AnAction @NotNull ... actions) {
      // Extra actions join the same list as primary ones here, while the IDE's class keeps them in
      // their own group.
      myActions.addAll(Arrays.asList(actions));
      return this;
    }

    @NotNull
    public Builder withCloseAction(@NotNull Runnable closeAction) {
      myCloseAction = closeAction;
      return this;
    }

    @NotNull
    public Builder withDataProvider(@NotNull DataProvider provider) {
      myDataProvider = provider;
      return this;
    }

    @NotNull
    public SearchReplaceComponent build() {
      return new SearchReplaceComponent(myActions, myCloseAction, myDataProvider);
    }
  }
}
