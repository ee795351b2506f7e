/*
 * Decides whether a JavaScript file should be treated as minified. A per-project library setting
 * wins when it answers yes or no; otherwise the content check runs, which swaps a downloaded
 * remote file for its local copy and caches the answer on the file together with the file and
 * document stamps it was computed from. The name-and-supplier overload does the actual test: only
 * JavaScript file types can count, ".min." and ".dev." in the name decide at once, and only then
 * is the text fetched and passed with the token sets below to the shared minified check.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.impl.http.HttpVirtualFile;
import com.intellij.openapi.vfs.impl.http.RemoteFileInfo;
import com.intellij.openapi.vfs.impl.http.RemoteFileState;
import com.intellij.psi.css.MinifiedFilesUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ThreeState;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSMinifiedFileUtil {
  private static final Key<CachedMinifiedStatus> CACHED_MINIFIED_STATUS_KEY = Key.create("js.cached.minified.status");

  /**
   * After-set for the minified check: operators that are not also identifier names, every comment
   * type except end-of-line comments (which need a following newline), brackets, parentheses,
   * braces, dot, semicolon and identifiers.
   */
  private static final TokenSet NO_WHITESPACE_REQUIRED_AFTER =
    TokenSet.orSet(
      TokenSet.andNot(JSTokenTypes.OPERATIONS, JSKeywordSets.IDENTIFIER_NAMES),
      TokenSet.andNot(JSTokenTypes.COMMENTS, TokenSet.create(JSTokenTypes.END_OF_LINE_COMMENT)),
      TokenSet.create(JSTokenTypes.LBRACE, JSTokenTypes.RBRACE,
                      JSTokenTypes.LBRACKET, JSTokenTypes.RBRACKET,
                      JSTokenTypes.LPAR, JSTokenTypes.RPAR, JSTokenTypes.DOT, JSTokenTypes.SEMICOLON,
                      JSTokenTypes.ANY_IDENTIFIER)
    );
  /**
   * Before-set: the after-set plus all comments, including end-of-line ones, and string literals.
   */
  private static final TokenSet NO_WHITESPACE_REQUIRED_BEFORE =
    TokenSet.orSet(NO_WHITESPACE_REQUIRED_AFTER, JSTokenTypes.COMMENTS, JSTokenTypes.STRING_LITERALS);

  /**
   * Template string parts are treated like ordinary string literals.
   */
  private static final TokenSet STRING_LITERAL_TYPES =
    TokenSet.orSet(JSTokenTypes.STRING_LITERALS, TokenSet.create(JSTokenTypes.STRING_TEMPLATE_PART));

  public static boolean isFileMinified(@NotNull VirtualFile file, @NotNull Project project) {
    JSLibraryManager libraryManager = JSLibraryManager.getInstance(project);
    // An explicit YES or NO from the library manager overrides the content; any other state falls
    // through to the content check.
    ThreeState isExplicitlyCompact = libraryManager.getFileState(file);

    if (isExplicitlyCompact == ThreeState.YES) {
      return true;
    } else if (isExplicitlyCompact == ThreeState.NO) {
      return false;
    }

    return isFileContentMinified(file);
  }

  public static boolean isFileContentMinified(@NotNull VirtualFile file) {
    // Directories and invalid files are never minified, and nothing is cached for them.
    if (file.isDirectory() || !file.isValid()) return false;

    // A remote file counts only once it is downloaded and has a local copy; the cache is then
    // stored on that local file.
    if (file instanceof HttpVirtualFile) {
      final RemoteFileInfo info = ((HttpVirtualFile)file).getFileInfo();
      if (info == null || info.getState() != RemoteFileState.DOWNLOADED) return false;

      final VirtualFile localFile = info.getLocalFile();
      if (localFile != null) {
        file = localFile;
      } else {
        return false;
      }
    }

    // Only an already loaded document is returned here, so none is loaded; without one the
    // document stamp is recorded as -1.
    Document document = FileDocumentManager.getInstance().getCachedDocument(file);

    CachedMinifiedStatus status = CACHED_MINIFIED_STATUS_KEY.get(file);
    long documentTimeStamp = document != null ? document.getModificationStamp() : -1;
    // The cache is reused only while both stamps match, for example a status stored at document
    // stamp -1 is recomputed once the file is opened in an editor, even if the file on disk is
    // unchanged.
    if (status == null || status.getFileTimeStamp() != file.getTimeStamp() || status.getDocumentTimeStamp() != documentTimeStamp) {
      status
        = new CachedMinifiedStatus(calcFileContentMinified(file, document), file.getTimeStamp(), documentTimeStamp);
      CACHED_MINIFIED_STATUS_KEY.set(file, status);
    }
    return status.isMinified();
  }

  /**
   * Prefers the in-memory document text so unsaved edits count; otherwise loads text from disk
   * with a limit of 1048576, and any loading exception yields empty text instead of propagating.
   */
  private static boolean calcFileContentMinified(@NotNull final VirtualFile file, @Nullable final Document document) {
    return isFileContentMinified(file.getName(), () -> {
      if (document != null) {
        return document.getCharsSequence();
      }

      try {
        return LoadTextUtil.loadText(file, 1048576);
      }
      catch (Exception e) {
        return "";
      }
    });
  }

  public static boolean isFileContentMinified(@NotNull String fileName, @NotNull Supplier<? extends CharSequence> fileContent) {
    if (FileTypeRegistry.getInstance().getFileTypeByFileName(fileName) != JavaScriptFileType.INSTANCE) {
      return false;
    }

    // ".min." is tested first, so a name such as "lib.min.dev.js" counts as minified.
    if (fileName.contains(".min.")) return true;
    if (fileName.contains(".dev.")) return false;

    @SuppressWarnings("ConstantConditions")
    ParserDefinition def = LanguageParserDefinitions.INSTANCE.forLanguage(JavascriptLanguage.INSTANCE);

    // The supplier is invoked only here, after the cheap name checks, so text is never read for
    // files they already decide.
    CharSequence content = fileContent.get();
    if (content == null) return false;

    return MinifiedFilesUtil.isMinified(content, def, NO_WHITESPACE_REQUIRED_BEFORE, NO_WHITESPACE_REQUIRED_AFTER, STRING_LITERAL_TYPES);
  }

  /**
   * Immutable snapshot of one computed result and the two stamps it was valid for.
   */
  private static class CachedMinifiedStatus {
    private final boolean myMinified;
    private final long myFileTimeStamp;
    private final long myDocumentTimeStamp;

    CachedMinifiedStatus(boolean minified, long fileTimeStamp, long documentTimeStamp) {
      myMinified = minified;
      myFileTimeStamp = fileTimeStamp;
      myDocumentTimeStamp = documentTimeStamp;
    }

    public boolean isMinified() {
      return myMinified;
    }

    public long getFileTimeStamp() {
      return myFileTimeStamp;
    }

    public long getDocumentTimeStamp() {
      return myDocumentTimeStamp;
    }

    @Override
    public String toString() {
      return "minified: " + myMinified + ", fileTimeStamp: " + myFileTimeStamp + ", documentTimeStamp: " + myDocumentTimeStamp;
    }
  }
}
