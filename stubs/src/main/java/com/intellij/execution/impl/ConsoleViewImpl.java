// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.impl;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.search.GlobalSearchScope;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A console that keeps the printed text in its document; its editor is one over that document, without a window.
 */
public class ConsoleViewImpl implements ConsoleView {
  private final Project myProject;
  private final boolean myIsViewer;
  private final Document myDocument = EditorFactory.getInstance().createDocument("");
  private Editor myEditor;
  private final List<Filter> myFilters = new ArrayList<>();
  private JComponent myComponent;

  public ConsoleViewImpl(@NotNull Project project, boolean viewer) {
    this(project, GlobalSearchScope.allScope(project), viewer, true);
  }

  /**
   * The search scope and usePredefinedMessageFilter are ignored here, and no predefined filters
   * are added.
   */
  public ConsoleViewImpl(@NotNull Project project,
                         @NotNull GlobalSearchScope searchScope,
                         boolean viewer,
                         boolean usePredefinedMessageFilter) {
    myProject = project;
    myIsViewer = viewer;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  public boolean isViewer() {
    return myIsViewer;
  }

  @Nullable
  public synchronized Editor getEditor() {
    if (myEditor == null) {
      myEditor = EditorFactory.getInstance().createEditor(myDocument, myProject);
    }
    return myEditor;
  }

  @NotNull
  public synchronized String getText() {
    return myDocument.getText();
  }

  @Override
  public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
    print(text, contentType, null);
  }

  /**
   * The content type and hyperlink info are dropped: the text goes into the document at once, with
   * no colors and no clickable link, unlike the IDE's console.
   */
  protected synchronized void print(@NotNull String text, @NotNull ConsoleViewContentType contentType, @Nullable HyperlinkInfo info) {
    myDocument.insertString(myDocument.getTextLength(), text);
  }

  @Override
  public void printHyperlink(@NotNull String hyperlinkText, @Nullable HyperlinkInfo info) {
    print(hyperlinkText, ConsoleViewContentType.NORMAL_OUTPUT, info);
  }

  @Override
  public void clear() {
    doClear();
  }

  protected synchronized void doClear() {
    myDocument.deleteString(0, myDocument.getTextLength());
  }

  /**
   * Whether printed text waits to be put into the console's document (never here: the text is kept at once).
   */
  protected boolean hasDeferredOutput() {
    return false;
  }

  @Override
  public void attachToProcess(@NotNull ProcessHandler processHandler) {
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        String text = event.getText();
        if (text != null) {
          print(text, ConsoleViewContentType.getConsoleViewType(outputType));
        }
      }
    });
  }

  @Override
  public void addMessageFilter(@NotNull Filter filter) {
    // Filters are only stored here; they never run over the printed text, so nothing is
    // highlighted or linked.
    myFilters.add(filter);
  }

  @Override
  public synchronized int getContentSize() {
    return myDocument.getTextLength();
  }

  public void flushDeferredText() {
  }

  @Override
  public AnAction @NotNull [] createConsoleActions() {
    // No actions here; the IDE's console gives its toolbar actions, such as clearing.
    return AnAction.EMPTY_ARRAY;
  }

  @Override
  public JComponent getComponent() {
    if (myComponent == null) {
      // A blank panel, not a component holding the console's editor.
      myComponent = new JPanel();
    }
    return myComponent;
  }

  @Override
  public JComponent getPreferredFocusableComponent() {
    return getComponent();
  }

  /**
   * Releases nothing here, not even an editor made by getEditor.
   */
  @Override
  public void dispose() {
  }
}
