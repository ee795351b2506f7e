// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A one-line editor over a document; here a text field holds the document's text.
 */
public class EditorTextField extends JPanel implements TextAccessor {
  private final Document myDocument;
  private final Project myProject;
  private final JTextField myField = new JTextField();

  public EditorTextField(@Nullable Document document, @Nullable Project project, @Nullable FileType fileType) {
    super(new BorderLayout());
    myDocument = document;
    myProject = project;
    if (document != null) {
      myField.setText(document.getText());
    }
    add(myField, BorderLayout.CENTER);
  }

  @Nullable
  public Document getDocument() {
    return myDocument;
  }

  @Nullable
  public Project getProject() {
    return myProject;
  }

  @NotNull
  @Override
  public String getText() {
    return myField.getText();
  }

  @Override
  public void setText(@Nullable String text) {
    // The document is not updated, unlike the IDE's field, which edits it.
    myField.setText(text);
  }
}
