// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * Where a chosen item was inserted: the file and editor, the inserted range and the character that chose the item.
 */
public class InsertionContext {
  /**
   * Offsets stay as given at construction in this stub, unlike IntelliJ, whose context tracks them
   * in an offset map that follows document edits.
   */
  private final PsiFile myFile;
  private final Editor myEditor;
  private final char myCompletionChar;
  private final int myStartOffset;
  private final int myTailOffset;
  private final int mySelectionEndOffset;
  private boolean myAddCompletionChar;

  public InsertionContext(@NotNull PsiFile file, @NotNull Editor editor, char completionChar, int startOffset, int tailOffset) {
    myFile = file;
    myEditor = editor;
    myCompletionChar = completionChar;
    myStartOffset = startOffset;
    myTailOffset = tailOffset;
    mySelectionEndOffset = tailOffset;
    myAddCompletionChar = true;
  }

  @NotNull
  public PsiFile getFile() {
    return myFile;
  }

  @NotNull
  public Editor getEditor() {
    return myEditor;
  }

  @NotNull
  public Document getDocument() {
    return myEditor.getDocument();
  }

  @NotNull
  public Project getProject() {
    return myFile.getProject();
  }

  public char getCompletionChar() {
    return myCompletionChar;
  }

  public int getStartOffset() {
    return myStartOffset;
  }

  public int getTailOffset() {
    return myTailOffset;
  }

  public int getSelectionEndOffset() {
    return mySelectionEndOffset;
  }

  /**
   * The flag is stored but never read here, unlike IntelliJ, where it decides whether the
   * completion character is typed after the item.
   */
  public void setAddCompletionChar(boolean addCompletionChar) {
    myAddCompletionChar = addCompletionChar;
  }

  public void commitDocument() {
    PsiDocumentManager.getInstance(getProject()).commitDocument(getDocument());
  }
}
