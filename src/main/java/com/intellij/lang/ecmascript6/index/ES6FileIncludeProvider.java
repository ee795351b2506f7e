/*
 * Feeds the file-include index with the module paths that JavaScript and TypeScript files
 * reference, and resolves those stored paths back to files or directories. While indexing,
 * acceptFile narrows the candidate files. getIncludeInfos then keeps TypeScript files and
 * ECMAScript 6 files whose text contains a standalone "from", and turns each referenced path into
 * an entry keyed by its last path segment. When a path is resolved later, TypeScript contexts use
 * TypeScript import resolution and other JavaScript files use a module reference set.
 */
package com.intellij.lang.ecmascript6.index;

import com.intellij.javascript.JSFileReference;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.modules.JSModuleFileReferenceSet;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImports;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsImpl;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.include.FileIncludeInfo;
import com.intellij.psi.impl.include.FileIncludeProvider;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.text.CharArrayUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6FileIncludeProvider extends FileIncludeProvider {
  @Override
  @NotNull
  public String getId() {
    return JavaScriptSupportLoader.ECMA_SCRIPT_6.getID();
  }

  @Override
  public boolean acceptFile(VirtualFile file) {
    // A file is indexed only if it has a JavaScript or TypeScript file type, passes the JavaScript
    // index filter and is not one of the predefined core library files.
    return isAcceptableFileType(file) && JavaScriptIndex.ourIndexedFilesFilter.acceptInput(file) &&
           !JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles().contains(file);
  }

  public boolean isAcceptableFileType(VirtualFile file) {
    final FileType fileType = file.getFileType();
    return DialectDetector.JAVASCRIPT_FILE_TYPES.contains(fileType)
           || TypeScriptUtil.TYPESCRIPT_FILE_TYPES.contains(fileType);
  }

  @Override
  public void registerFileTypesUsedForIndexing(@NotNull final Consumer<FileType> fileTypeSink) {
    DialectDetector.JAVASCRIPT_FILE_TYPES.forEach(el -> fileTypeSink.consume(el));
    TypeScriptUtil.TYPESCRIPT_FILE_TYPES.forEach(el -> fileTypeSink.consume(el));
  }

  @Override
  @NotNull
  public FileIncludeInfo[] getIncludeInfos(@NotNull FileContent content) {
    final JSFile jsFile = ObjectUtils.tryCast(content.getPsiFile(), JSFile.class);
    // A failed cast leaves jsFile null, and isAcceptableFile rejects null, so non-JavaScript PSI
    // yields no entries.
    if (!isAcceptableFile(jsFile, content)) return FileIncludeInfo.EMPTY;
    return buildFileIncludeInfo(jsFile.getReferencedPaths());
  }

  @NotNull
  public static FileIncludeInfo[] buildFileIncludeInfo(@NotNull Collection<String> refSet) {
    if (refSet.isEmpty()) return FileIncludeInfo.EMPTY;
    Collection<FileIncludeInfo> result = new ArrayList<>();
    for (String path : refSet) {
      // For "'./lib/util/'", the path becomes ./lib/util, index finds the last slash, and the
      // entry is named util with the full path kept.
      path = preProcessPath(path);
      int index = path.lastIndexOf("/");
      String name = index >= 0 ? path.substring(index + 1) : path;
      result.add(new FileIncludeInfo(name, path, -1, false));
    }
    return result.toArray(FileIncludeInfo.EMPTY);
  }

  @NotNull
  public static String preProcessPath(@NotNull String path) {
    // Quotes are stripped before the trailing slash is trimmed, so a quoted path still loses its
    // slash. Backslashes become forward slashes, which lets the caller's lastIndexOf("/") find
    // every separator.
    return StringUtil.trimEnd(FileUtil.toSystemIndependentName(StringUtil.unquoteString(path)), "/");
  }

  @Nullable
  @Override
  public PsiFileSystemItem resolveIncludedFile(@NotNull final FileIncludeInfo info, @NotNull final PsiFile context) {
    if (!(context instanceof JSFile)) return null;

    // TypeScript files are sent to the TypeScript import resolver. Other JavaScript files use a
    // module reference set whose AMD directory lookup is disabled.
    if (DialectDetector.isTypeScript(context)) {
      return resolveTypeScriptFile(info, context);
    }

    return new JSModuleFileReferenceSet(info.path, context, 0, null, null) {
      @NotNull
      @Override
      protected Collection<PsiDirectory> getAmdDirectories(@NotNull final PsiElement element) {
        // ignore AMD paths
        return ContainerUtil.emptyList();
      }
    }.resolve();
  }

  @Nullable
  private static PsiFileSystemItem resolveTypeScriptFile(@NotNull FileIncludeInfo info, @NotNull PsiFile context) {
    // Using the original file's virtual file anchors relative paths to the real file even when
    // context is a copy.
    VirtualFile contextFile = context.getOriginalFile().getVirtualFile();
    TypeScriptFileImports fileImports = TypeScriptFileImportsImpl.createFileImports(context);
    if (fileImports == null) return null;
    VirtualFile resolvedFile = fileImports.resolveFile(info.path, contextFile);
    if (resolvedFile == null) return null;
    PsiManager manager = context.getManager();
    // A directory maps to a PsiDirectory and anything else to a PsiFile; either lookup may give
    // null.
    return resolvedFile.isDirectory() ? manager.findDirectory(resolvedFile) : manager.findFile(resolvedFile);
  }

  @NotNull
  @Override
  public String getIncludeName(@NotNull PsiFile file, @NotNull String originalName) {
    if (!(file instanceof JSFile)) return originalName;
    // If the name ends in one of the implicit extensions, that extension is dropped; otherwise the
    // name is returned unchanged.
    String extension = JSFileReference.findImplicitExtension(originalName);
    if (extension == null) return originalName;
    return JSFileReference.getFileNameWithoutExtension(originalName, JSFileReference.IMPLICIT_EXTENSIONS);
  }

  @Contract("null,_->false")
  public boolean isAcceptableFile(@Nullable JSFile jsFile, @NotNull FileContent content) {
    if (jsFile == null) return false;

    DialectOptionHolder dialect = DialectDetector.dialectOfElement(jsFile);
    if (dialect == null) return false;
    // TypeScript is accepted without scanning the text. Other dialects must be ECMAScript 6 and
    // also contain a standalone from.
    if (dialect.isTypeScript) return true;

    if (!dialect.isECMA6) return false;

    return checkTextHasFromKeyword(content);
  }

  public static boolean checkTextHasFromKeyword(@NotNull FileContent content) {
    final CharSequence text = content.getContentAsText();
    int index = CharArrayUtil.indexOf(text, "from", 0);
    while (index != -1) {
      // A match counts only when whitespace precedes it, whitespace follows it and at least one
      // character comes after that whitespace, so "from" at offset 0 never counts. For "a from b",
      // index 2 passes because 2 < 8-4-1 = 3 and the character at 6 is a space.
      final boolean isSeparateWord =
        index > 0 && Character.isWhitespace(text.charAt(index - 1)) && index < text.length() - "from".length() - 1 &&
        Character.isWhitespace(text.charAt(index + "from".length()));
      if (isSeparateWord) {

        return true;
      }
      // The search resumes one character past the last match, so overlapping occurrences are still
      // checked.
      index = CharArrayUtil.indexOf(text, "from", index + 1);
    }
    return false;
  }

  @Override
  public int getVersion() {
    // The platform compares this number with the one stored in the index, and a changed value
    // causes the include data to be rebuilt.
    return 2;
  }
}
