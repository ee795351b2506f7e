/*
 * Collects the in-memory state of project files that a JavaScript language service needs for
 * highlighting. It gathers documents with unsaved changes, documents shown in this project's
 * editors, and a modification stamp for each such file. createUpdateContext fills the unsaved map
 * first and the open map second, and both share one timestamp map. The public entry points assert
 * read access, so callers must hold it. Small helpers also report a file's content and source root
 * paths and convert a path to the platform's separator style.
 */
package com.intellij.lang.javascript.service;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSHighlightingInfoBuilder {

  /**
   * Builds the same context as createUpdateContext and pairs it with the file being highlighted,
   * so the service receives that file together with every filtered unsaved or open document.
   */
  @NotNull
  public static JSFileHighlightingInfo createInfoWithUnSavedFiles(@NotNull Project project,
                                                                  @NotNull VirtualFile currentVirtualFile,
                                                                  @NotNull Condition<VirtualFile> filesFilter) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    JSLanguageServiceUpdateContext context = createUpdateContext(project, filesFilter);
    return new JSFileHighlightingInfo(currentVirtualFile, context);
  }

  @NotNull
  public static JSLanguageServiceUpdateContext createUpdateContext(@NotNull Project project, @NotNull Condition<VirtualFile> filesFilter) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Map<VirtualFile, Document> nameToUnsavedContent = new HashMap<>();
    Map<VirtualFile, Document> nameToOpenContent = new HashMap<>();
    Map<VirtualFile, Long> nameToTimestamps = new HashMap<>();

    // Order matters here: unsaved documents are stamped first, so for a file that is both unsaved
    // and open, fillByOpenedEditors keeps the unsaved stamp and only adds the editor's document to
    // the open map.
    fillByUnsavedDocuments(project, nameToUnsavedContent, nameToTimestamps, filesFilter);
    fillByOpenedEditors(project, nameToOpenContent, nameToTimestamps, filesFilter);

    return new JSLanguageServiceUpdateContext(nameToUnsavedContent, nameToOpenContent, nameToTimestamps);
  }

  /**
   * Puts every filtered open document into the content map, but adds a timestamp only for files
   * not yet stamped; for those files the value comes from getTimestamp.
   */
  private static void fillByOpenedEditors(@NotNull Project project,
                                          @NotNull Map<VirtualFile, Document> nameToContent,
                                          @NotNull Map<VirtualFile, Long> nameToTimestamps,
                                          @NotNull Condition<VirtualFile> filesFilter) {
    Map<VirtualFile, Document> filteredFiles = getFilteredOpenedFiles(project, filesFilter);
    for (Map.Entry<VirtualFile, Document> entry : filteredFiles.entrySet()) {
      VirtualFile processedOpenedFile = entry.getKey();
      Document document = entry.getValue();
      nameToContent.put(processedOpenedFile, document);
      if (nameToTimestamps.containsKey(processedOpenedFile)) {
        continue;
      }
      long processedStamp = getTimestamp(processedOpenedFile, document);
      nameToTimestamps.put(processedOpenedFile, processedStamp);
    }
  }

  /**
   * Returns the larger of the file's and the document's modification stamps. For example, a file
   * stamp of 10 with a document stamp of 15 gives 15, and a document stamp of 5 gives 10.
   */
  public static long getTimestamp(@NotNull VirtualFile openedFile, @NotNull Document document) {
    long processedStamp = openedFile.getModificationStamp();
    long processedDocumentModificationStamp = document.getModificationStamp();
    if (processedStamp < processedDocumentModificationStamp) {
      processedStamp = processedDocumentModificationStamp;
    }
    return processedStamp;
  }

  private static void fillByUnsavedDocuments(@NotNull Project project,
                                             @NotNull Map<VirtualFile, Document> nameToContent,
                                             @NotNull Map<VirtualFile, Long> nameToTimestamps,
                                             @NotNull Condition<VirtualFile> filter) {
    FileDocumentManager manager = FileDocumentManager.getInstance();
    GlobalSearchScope scope = ProjectScope.getAllScope(project);

    for (Document document : manager.getUnsavedDocuments()) {
      VirtualFile virtualFile = manager.getFile(document);

      // Skips documents that have no backing file, that the filter rejects, or that lie outside
      // the project's all-scope. Accepted documents are stamped with the document's own
      // modification stamp rather than with getTimestamp.
      if (virtualFile != null && filter.value(virtualFile) && scope.accept(virtualFile)) {
        nameToContent.put(virtualFile, document);
        nameToTimestamps.put(virtualFile, document.getModificationStamp());
      }
    }
  }

  /**
   * Returns the normalized paths of the content root and the source root that contain the file;
   * either half of the pair is null when the project index finds no such root.
   */
  @NotNull
  public static Pair<String, String> getModuleInfo(@NotNull Project project, @NotNull VirtualFile file) {
    final ProjectFileIndex projectFileIndex = ProjectFileIndex.SERVICE.getInstance(project);

    final VirtualFile contentRoot = projectFileIndex.getContentRootForFile(file);
    String contentRootPath = null;
    if (contentRoot != null) {
      contentRootPath = JSLanguageServiceUtil.normalizeNameAndPath(contentRoot.getPath());
    }

    final VirtualFile sourceRoot = projectFileIndex.getSourceRootForFile(file);
    String sourceRootPath = null;
    if (sourceRoot != null) {
      sourceRootPath = JSLanguageServiceUtil.normalizeNameAndPath(sourceRoot.getPath());
    }

    return Pair.create(contentRootPath, sourceRootPath);
  }

  /**
   * Rewrites the file's path with the platform's separators, for example turning forward slashes
   * into backslashes on Windows.
   */
  @NotNull
  public static String toPath(@NotNull VirtualFile configFile) {
    return FileUtil.toSystemDependentName(configFile.getPath());
  }

  /**
   * Maps each file shown in an editor of this project and accepted by the filter to that editor's
   * document.
   */
  @NotNull
  public static Map<VirtualFile, Document> getFilteredOpenedFiles(@NotNull Project project, @NotNull Condition<? super VirtualFile> filesFilter) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Map<VirtualFile, Document> filesToOpen = new HashMap<>();
    final com.intellij.openapi.editor.Editor[] editors = EditorFactory.getInstance().getAllEditors();
    for (final com.intellij.openapi.editor.Editor editor : editors) {
      Project editorProject = editor.getProject();

      // Projects are compared by identity, and the EditorEx check guards the cast that reads the
      // editor's file.
      if (editorProject == project && editor instanceof EditorEx && editor.getProject() == editorProject) {
        final VirtualFile vFile = ((EditorEx)editor).getVirtualFile();
        if (vFile != null && filesFilter.value(vFile)) {
          // When several editors show the same file, the later one in the editor list overwrites
          // the earlier entry.
          filesToOpen.put(vFile, editor.getDocument());
        }
      }
    }
    return filesToOpen;
  }
}
