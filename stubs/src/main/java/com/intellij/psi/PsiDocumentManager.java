// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.tree.FileElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps documents and trees in step. A file's document holds the file's text, and follows the
 * changes of the file's tree until it is edited; a commit then parses the file again from the
 * document's text.
 */
public class PsiDocumentManager {
  private static final Map<Project, PsiDocumentManager> ourInstances = new WeakHashMap<>();
  private static final Key<PsiFile> FILE_KEY = Key.create("PsiDocumentManager.file");
  /** The document's modification stamp when it last had its file's text. */
  private static final Key<Long> COMMITTED_STAMP_KEY = Key.create("PsiDocumentManager.committedStamp");

  private final Project myProject;
  private final Set<Document> myDocuments = Collections.newSetFromMap(new WeakHashMap<>());

  protected PsiDocumentManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static PsiDocumentManager getInstance(@NotNull Project project) {
    synchronized (ourInstances) {
      return ourInstances.computeIfAbsent(project, PsiDocumentManager::new);
    }
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @Nullable
  public Document getDocument(@NotNull PsiFile file) {
    Document document = FileDocumentManager.getInstance().getDocument(file.getViewProvider().getVirtualFile());
    if (document == null) return null;
    if (document.getUserData(FILE_KEY) == null || isCommitted(document)) {
      String text = file.getText();
      if (!text.contentEquals(document.getCharsSequence())) document.setText(text);
      document.putUserData(FILE_KEY, file);
      document.putUserData(COMMITTED_STAMP_KEY, document.getModificationStamp());
      synchronized (myDocuments) {
        myDocuments.add(document);
      }
    }
    return document;
  }

  @Nullable
  public Document getCachedDocument(@NotNull PsiFile file) {
    return FileDocumentManager.getInstance().getCachedDocument(file.getViewProvider().getVirtualFile());
  }

  @Nullable
  public PsiFile getPsiFile(@NotNull Document document) {
    PsiFile file = document.getUserData(FILE_KEY);
    if (file != null) return file;
    VirtualFile virtualFile = FileDocumentManager.getInstance().getFile(document);
    return virtualFile == null ? null : PsiManager.getInstance(myProject).findFile(virtualFile);
  }

  public void commitAllDocuments() {
    List<Document> documents;
    synchronized (myDocuments) {
      documents = new ArrayList<>(myDocuments);
    }
    for (Document document : documents) {
      commitDocument(document);
    }
  }

  /** Parses the document's file again from the document's text, when the document was edited since. */
  public void commitDocument(@NotNull Document document) {
    if (isCommitted(document)) return;
    document.putUserData(COMMITTED_STAMP_KEY, document.getModificationStamp());
    PsiFile file = getPsiFile(document);
    ASTNode root = file == null ? null : file.getNode();
    if (root == null) return;
    FileElement reparsed = new FileElement(root.getElementType(), document.getImmutableCharSequence());
    reparsed.setPsi(file);
    // This swaps in a whole new set of children, so elements taken from the old tree are no longer
    // in it. The IDE reparses only the changed part where it can.
    root.replaceAllChildrenToChildrenOf(reparsed);
  }

  /**
   * This does nothing here. The IDE runs postponed formatting and unblocks the document for direct
   * edits.
   */
  public void doPostponedOperationsAndUnblockDocument(@NotNull Document document) {
  }

  public boolean isCommitted(@NotNull Document document) {
    Long stamp = document.getUserData(COMMITTED_STAMP_KEY);
    return stamp == null || stamp == document.getModificationStamp();
  }

  public boolean isUncommited(@NotNull Document document) {
    return !isCommitted(document);
  }
}
