// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

/**
 * Keeps one document per file, loaded from the file's content on first request. Nothing is ever
 * unsaved: documents are not written back.
 */
public class FileDocumentManager {
  /**
   * Caches each file's document in the file's user data and links the document back to its file
   * under a second key, so getFile finds only documents made here.
   */
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();
  private static final Key<Document> DOCUMENT_KEY = Key.create("FileDocumentManager.document");
  private static final Key<VirtualFile> FILE_KEY = Key.create("FileDocumentManager.file");

  @NotNull
  public static FileDocumentManager getInstance() {
    return INSTANCE;
  }

  @Nullable
  public Document getDocument(@NotNull VirtualFile file) {
    Document document = file.getUserData(DOCUMENT_KEY);
    // A binary file is loaded as text here, while the platform gives no document for a binary
    // file.
    if (document != null || file.isDirectory()) return document;
    String text;
    try {
      text = VfsUtilCore.loadText(file);
    }
    catch (IOException e) {
      return null;
    }
    document = new DocumentImpl(text.replace("\r\n", "\n").replace('\r', '\n'));
    document.putUserData(FILE_KEY, file);
    file.putUserData(DOCUMENT_KEY, document);
    return document;
  }

  @Nullable
  public Document getCachedDocument(@NotNull VirtualFile file) {
    return file.getUserData(DOCUMENT_KEY);
  }

  @Nullable
  public VirtualFile getFile(@NotNull Document document) {
    return document.getUserData(FILE_KEY);
  }

  public void saveAllDocuments() {
  }

  public void saveDocument(@NotNull Document document) {
  }

  public Document @NotNull [] getUnsavedDocuments() {
    return new Document[0];
  }

  public boolean isDocumentUnsaved(@NotNull Document document) {
    return false;
  }

  public boolean isFileModified(@NotNull VirtualFile file) {
    return false;
  }

  @NotNull
  public String getLineSeparator(@Nullable VirtualFile file, @Nullable Project project) {
    // Always '\n', whereas the platform reports the file's detected separator or the project
    // default.
    return "\n";
  }
}
