/*
 * Asks the TypeScript server which fixes apply to one reported error and turns each usable answer
 * into an intention. getFixes builds a getCodeFixes request from the annotation's zero-based range
 * and error code, shifted to the protocol's one-based positions. It sends the request through the
 * file's command cache, whose lookups depend on the equals and hashCode of the command and its
 * arguments. Each code action with a description and changes becomes a TypeScriptServiceFix, which
 * on invoke maps each edit back to document offsets and replaces the text in every file it names,
 * last edit first.
 */
package com.intellij.lang.typescript.compiler.languageService.codeFixes;

import com.google.gson.Gson;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.javascript.service.JSLanguageServiceFileCommandCache;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceAnnotationResult;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandWithArguments;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileWithConfigArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptCodeActionInfo;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptGetCodeFixesResponse;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptResponseCommon;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The fixes the TypeScript server offers for one error: asked once per text of the file (the answers are kept in
 * the cache of the file), each becomes an intention that applies the edits of the server.
 */
public class TypeScriptLanguageServiceFixSet {
  @NotNull private final Project myProject;
  @NotNull private final JSLanguageServiceFileCommandCache myCache;
  @NotNull private final VirtualFile myFile;
  @NotNull private final TypeScriptLanguageServiceAnnotationResult myResult;
  @Nullable private final String myConfigPath;

  /**
   * @param configPath the tsconfig.json of the project the server is to look for the fixes in; null lets the
   *                   server find it by the file
   */
  public TypeScriptLanguageServiceFixSet(@NotNull Project project,
                                         @NotNull JSLanguageServiceFileCommandCache cache,
                                         @NotNull VirtualFile file,
                                         @NotNull TypeScriptLanguageServiceAnnotationResult result,
                                         @Nullable String configPath) {
    myProject = project;
    myCache = cache;
    myFile = file;
    myResult = result;
    myConfigPath = configPath;
  }

  /**
   * @return no fixes when the error has no place or code, or the server does not answer in time
   */
  @NotNull
  public List<IntentionAction> getFixes() {
    // A negative line or the error code -1 counts as no place or no code; a file that is no longer
    // valid is skipped as well.
    if (myResult.getLine() < 0 || myResult.getErrorCode() == -1 || !myFile.isValid()) {
      return Collections.emptyList();
    }
    PsiFile psiFile = PsiManager.getInstance(myProject).findFile(myFile);
    if (psiFile == null) {
      return Collections.emptyList();
    }
    // The Gson of the cache's service parses the answer's JSON element into the response type.
    Gson gson = JSLanguageServiceUtil.getGson(myCache.getService());
    TypeScriptGetCodeFixesResponse response =
      myCache.calculateWithCache(psiFile, new CodeFixesCommand(createArguments()),
                                 (object, answer) -> gson.fromJson(answer.getElement(), TypeScriptGetCodeFixesResponse.class),
                                 JSLanguageServiceUtil.getTimeout());
    // A null response, as when no answer comes within the timeout, or a response without a body
    // gives no fixes.
    if (response == null || response.body == null) {
      return Collections.emptyList();
    }
    List<IntentionAction> fixes = new ArrayList<>();
    for (TypeScriptCodeActionInfo info : response.body) {
      // Null entries are skipped, an action without a description would have no intention text,
      // and one without changes has nothing to apply.
      if (info != null && !StringUtil.isEmpty(info.description) && info.changes != null) {
        fixes.add(new TypeScriptServiceFix(info));
      }
    }
    return fixes;
  }

  @NotNull
  private CodeFixesArgs createArguments() {
    CodeFixesArgs args = new CodeFixesArgs();
    args.file = LocalFilePath.create(JSLanguageServiceUtil.normalizeNameAndPath(myFile));
    if (myConfigPath != null) {
      args.projectFileName = LocalFilePath.create(myConfigPath);
    }
    // the annotation counts from zero, the protocol from one
    args.startLine = myResult.getLine() + 1;
    args.startOffset = myResult.getColumn() + 1;
    // An end line below the start, including the -1 of an annotation with no end, is raised to the
    // start line: end -1 with start 4 gives endLine 5.
    args.endLine = Math.max(myResult.getEndLine(), myResult.getLine()) + 1;
    // With no end the range collapses to the start point (offset 11 in the example); otherwise the
    // end column shifts by one like the others.
    args.endOffset = myResult.getEndLine() < 0 ? args.startOffset : myResult.getEndColumn() + 1;
    // Only this error's code is sent, so the server answers with fixes for this error alone.
    args.errorCodes = new int[]{myResult.getErrorCode()};
    return args;
  }

  /**
   * The place and the code of the error to fix. Equal arguments ask for the same fixes.
   */
  private static class CodeFixesArgs extends TypeScriptFileWithConfigArgs {
    /**
     * These public field names are the protocol's argument keys; Gson writes fields under their
     * names.
     */
    public int startLine;
    public int startOffset;
    public int endLine;
    public int endOffset;
    public int[] errorCodes;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      CodeFixesArgs args = (CodeFixesArgs)o;
      // Files and config paths are compared through their path strings, so two argument objects
      // built separately for the same error and file are equal.
      return startLine == args.startLine &&
             startOffset == args.startOffset &&
             endLine == args.endLine &&
             endOffset == args.endOffset &&
             Arrays.equals(errorCodes, args.errorCodes) &&
             Objects.equals(LocalFilePath.getPath(file), LocalFilePath.getPath(args.file)) &&
             Objects.equals(LocalFilePath.getPath(projectFileName), LocalFilePath.getPath(args.projectFileName));
    }

    @Override
    public int hashCode() {
      // projectFileName is left out of the hash; objects that differ only in it share a hash but
      // stay unequal, which keeps hashCode consistent with equals.
      return Objects.hash(LocalFilePath.getPath(file), startLine, startOffset, endLine, endOffset, Arrays.hashCode(errorCodes));
    }
  }

  /**
   * The "getCodeFixes" request; equal for equal arguments, so the cache of the file answers a repeated one.
   */
  private static class CodeFixesCommand extends TypeScriptCommandWithArguments<CodeFixesArgs> {
    CodeFixesCommand(@NotNull CodeFixesArgs arguments) {
      super("getCodeFixes", arguments);
    }

    @Override
    public boolean equals(Object o) {
      // Both equality and hash come from the arguments alone, which makes the command usable as a
      // cache key.
      return this == o || o instanceof CodeFixesCommand && arguments.equals(((CodeFixesCommand)o).arguments);
    }

    @Override
    public int hashCode() {
      return arguments.hashCode();
    }
  }

  /**
   * One code action of the server: its edits are applied to the documents of the files they name.
   */
  private static class TypeScriptServiceFix implements IntentionAction, TypeScriptAnnotationTooltipActionProvider.TooltipFix {
    /**
     * The server's code action is kept whole: its description is the intention text, and its
     * changes are applied on invoke.
     */
    @NotNull private final TypeScriptCodeActionInfo myInfo;

    TypeScriptServiceFix(@NotNull TypeScriptCodeActionInfo info) {
      myInfo = info;
    }

    @NotNull
    @Override
    public String getText() {
      return myInfo.description;
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return "TypeScript service fix";
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      // Only the file's validity is checked here, because getFixes already dropped actions that
      // have no description or no changes.
      return file != null && file.isValid();
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      // Each entry names one file, so a single fix may edit files other than the one it was
      // invoked in.
      for (TypeScriptCodeActionInfo.FileCodeEdits edits : myInfo.changes) {
        if (edits == null || edits.textChanges == null) continue;
        String path = LocalFilePath.getPath(edits.fileName);
        // The server's path must resolve on the local file system; an entry whose path is unknown
        // or has no document is skipped.
        VirtualFile target = path == null ? null : LocalFileSystem.getInstance().findFileByPath(path);
        Document document = target == null ? null : FileDocumentManager.getInstance().getDocument(target);
        // A read-only document is left unchanged, and the remaining files still get their edits.
        if (document == null || !document.isWritable()) continue;
        applyEdits(document, edits.textChanges);
        // Committing after each document brings the PSI in line with the new text before the next
        // file is edited.
        PsiDocumentManager.getInstance(project).commitDocument(document);
      }
    }

    /**
     * The edits are applied from the end of the document on, so the places of the ones before stay as the server
     * computed them.
     */
    private static void applyEdits(@NotNull Document document, @NotNull TypeScriptCodeActionInfo.CodeEdit[] edits) {
      // Each range holds start, end and the index of its text in texts, so sorting the ranges
      // never separates them from their replacements.
      List<int[]> ranges = new ArrayList<>();
      List<String> texts = new ArrayList<>();
      for (TypeScriptCodeActionInfo.CodeEdit edit : edits) {
        if (edit == null) continue;
        int start = toOffset(document, edit.start);
        int end = toOffset(document, edit.end);
        // Edits whose start cannot be placed, or whose end lies before the start, are dropped.
        if (start < 0 || end < start) continue;
        ranges.add(new int[]{start, end, texts.size()});
        // The server's text is converted to \n line separators, the only separator a document
        // holds; a null text becomes an empty insertion.
        texts.add(StringUtil.convertLineSeparators(StringUtil.notNullize(edit.newText)));
      }
      // The ranges are ordered by start and then by original index, then reversed. Edits at 5, 20,
      // 20 (indices 0, 1, 2) run as index 2, 1, 0, so changing text at 20 never shifts offset 5.
      // Two insertions at the same point still end up in the server's order.
      ranges.sort(Comparator.<int[]>comparingInt(range -> range[0]).thenComparingInt(range -> range[2]).reversed());
      for (int[] range : ranges) {
        document.replaceString(range[0], range[1], texts.get(range[2]));
      }
    }

    private static int toOffset(@NotNull Document document, @Nullable TypeScriptResponseCommon.Location location) {
      if (location == null) return -1;
      // Protocol lines start at 1 and document lines at 0; a line of 0 or less cannot be placed
      // and yields -1.
      int line = location.line - 1;
      if (line < 0) return -1;
      // A line past the end of the document maps to the document's end, so an edit there appends.
      if (line >= document.getLineCount()) return document.getTextLength();
      return Math.min(document.getLineStartOffset(line) + Math.max(0, location.offset - 1), document.getLineEndOffset(line));
    }
  }
}
