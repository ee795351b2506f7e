// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Factory;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog editing a comma-separated list of items; it is never shown, so the list stays as it is.
 */
public abstract class ListItemsDialogWrapper extends DialogWrapper {
  protected final List<String> myData = new ArrayList<>();

  protected ListItemsDialogWrapper(@NotNull String title) {
    super(true);
    setTitle(title);
  }

  @Nullable
  protected abstract String createAddItemDialog();

  @Override
  protected JComponent createCenterPanel() {
    return new JScrollPane(new JList<>(myData.toArray(new String[0])));
  }

  public static void installListItemsDialogForTextField(@NotNull TextFieldWithBrowseButton uiField,
                                                        @NotNull Factory<? extends ListItemsDialogWrapper> createDialog) {
    uiField.getTextField().setEditable(false);
    uiField.addActionListener(e -> {
      ListItemsDialogWrapper dialog = createDialog.create();
      for (String item : uiField.getText().split(",")) {
        if (!item.trim().isEmpty()) dialog.myData.add(item.trim());
      }
      if (dialog.showAndGet()) {
        uiField.setText(String.join(",", dialog.myData));
      }
    });
  }
}
