// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.FoldingModel;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.Point;

/**
 * An editor over a document with no window: its caret, selection and logical positions are computed from the
 * document's text (a column counts characters); its content component is a plain one, in no window, that takes
 * listeners; with no window its whole text is in view, so it scrolls nothing; what needs the window (the other
 * components, folding, inlays, highlighting) is not there.
 */
public class EditorImpl extends UserDataHolderBase implements EditorEx {
  private final Document myDocument;
  private final Project myProject;
  private final CaretModel myCaretModel = new TextCaretModel();
  private final SelectionModel mySelectionModel = new TextSelectionModel();
  // the host's defaults: variables are renamed in place
  private final EditorSettings mySettings = () -> true;
  private final ScrollingModel myScrollingModel = new TextScrollingModel();
  private int myCaretOffset;
  private int mySelectionStart = -1;
  private int mySelectionEnd = -1;
  private JComponent myContentComponent;

  public EditorImpl(@NotNull Document document, @Nullable Project project) {
    myDocument = document;
    myProject = project;
  }

  public int getAscent() {
    // Zero here with no font metrics, where the host's editor gives the ascent of its editor font.
    return 0;
  }

  @NotNull
  @Override
  public Document getDocument() {
    return myDocument;
  }

  @NotNull
  @Override
  public CaretModel getCaretModel() {
    return myCaretModel;
  }

  @NotNull
  @Override
  public SelectionModel getSelectionModel() {
    return mySelectionModel;
  }

  @NotNull
  @Override
  public LogicalPosition offsetToLogicalPosition(int offset) {
    // The host's logical column widens each tab to the tab size, so text with tabs gives other
    // columns there than this character count.
    int line = myDocument.getLineNumber(offset);
    return new LogicalPosition(line, offset - myDocument.getLineStartOffset(line));
  }

  /** The offset of a line and column, kept within the line and the text. */
  private int logicalPositionToOffset(int line, int column) {
    if (myDocument.getTextLength() == 0 || line < 0) return 0;
    if (line >= myDocument.getLineCount()) return myDocument.getTextLength();
    int start = myDocument.getLineStartOffset(line);
    return start + Math.max(0, Math.min(column, myDocument.getLineEndOffset(line) - start));
  }

  @NotNull
  @Override
  public EditorColorsScheme getColorsScheme() {
    return EditorColorsManager.getInstance().getGlobalScheme();
  }

  @Nullable
  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public boolean isDisposed() {
    // Always false here; the host's editor reports true once the editor factory has released it.
    return false;
  }

  @Override
  public JComponent getComponent() {
    return null;
  }

  @Override
  public synchronized JComponent getContentComponent() {
    if (myContentComponent == null) {
      myContentComponent = new JPanel();
    }
    return myContentComponent;
  }

  @Override
  public FoldingModel getFoldingModel() {
    return null;
  }

  @Override
  public ScrollingModel getScrollingModel() {
    return myScrollingModel;
  }

  @Override
  public InlayModel getInlayModel() {
    return null;
  }

  @Override
  public EditorSettings getSettings() {
    return mySettings;
  }

  @Override
  public Point logicalPositionToXY(@NotNull LogicalPosition pos) {
    // Gives null with no window, where the host's editor returns the pixel point of the position.
    return null;
  }

  @Override
  public EditorHighlighter getHighlighter() {
    return null;
  }

  @Nullable
  @Override
  public VirtualFile getVirtualFile() {
    return FileDocumentManager.getInstance().getFile(myDocument);
  }

  private final class TextCaretModel implements CaretModel {
    private final Caret myCaret = () -> getOffset();

    @Override
    public int getOffset() {
      return Math.min(myCaretOffset, myDocument.getTextLength());
    }

    @Override
    public void moveToOffset(int offset) {
      myCaretOffset = Math.max(0, Math.min(offset, myDocument.getTextLength()));
    }

    @Override
    public void moveCaretRelatively(int columnShift, int lineShift, boolean withSelection, boolean blockSelection, boolean scrollToCaret) {
      int oldOffset = getOffset();
      LogicalPosition position = getLogicalPosition();
      moveToOffset(logicalPositionToOffset(position.line + lineShift, position.column + columnShift));
      if (withSelection) {
        int anchor = mySelectionModel.hasSelection() ? (oldOffset == mySelectionEnd ? mySelectionStart : mySelectionEnd) : oldOffset;
        mySelectionModel.setSelection(Math.min(anchor, getOffset()), Math.max(anchor, getOffset()));
      }
    }

    @NotNull
    @Override
    public LogicalPosition getLogicalPosition() {
      return offsetToLogicalPosition(getOffset());
    }

    @NotNull
    @Override
    public Caret getCurrentCaret() {
      return myCaret;
    }

    @Override
    public int getCaretCount() {
      // One caret only; the host's caret model can hold several carets at once.
      return 1;
    }

    @NotNull
    @Override
    public Caret getPrimaryCaret() {
      return myCaret;
    }
  }

  private final class TextSelectionModel implements SelectionModel {
    @Override
    public int getSelectionStart() {
      return hasSelection() ? mySelectionStart : myCaretModel.getOffset();
    }

    @Override
    public int getSelectionEnd() {
      return hasSelection() ? mySelectionEnd : myCaretModel.getOffset();
    }

    @Nullable
    @Override
    public String getSelectedText() {
      return hasSelection() ? myDocument.getCharsSequence().subSequence(mySelectionStart, mySelectionEnd).toString() : null;
    }

    @Override
    public boolean hasSelection() {
      return mySelectionStart >= 0 && mySelectionStart < mySelectionEnd && mySelectionEnd <= myDocument.getTextLength();
    }

    @Override
    public void setSelection(int startOffset, int endOffset) {
      mySelectionStart = Math.min(startOffset, endOffset);
      mySelectionEnd = Math.max(startOffset, endOffset);
    }

    @Override
    public void removeSelection() {
      mySelectionStart = -1;
      mySelectionEnd = -1;
    }

    @Override
    public void selectLineAtCaret() {
      int line = myCaretModel.getLogicalPosition().line;
      int end = line + 1 < myDocument.getLineCount() ? myDocument.getLineStartOffset(line + 1) : myDocument.getTextLength();
      setSelection(myDocument.getLineStartOffset(line), end);
    }
  }

  private static final class TextScrollingModel implements ScrollingModel {
    @Override
    public void scrollToCaret(@NotNull ScrollType scrollType) {
    }

    @Override
    public void scrollTo(@NotNull LogicalPosition pos, @NotNull ScrollType scrollType) {
    }

    /** No scrolling is ever under way, so the action runs at once. */
    @Override
    public void runActionOnScrollingFinished(@NotNull Runnable action) {
      action.run();
    }
  }
}
