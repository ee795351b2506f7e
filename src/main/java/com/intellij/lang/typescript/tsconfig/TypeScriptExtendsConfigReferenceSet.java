package com.intellij.lang.typescript.tsconfig;

import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The references of the "extends" value of a tsconfig.json: a path relative to the config, or the
 * name of a package in node_modules, where the last segment may leave out ".json".
 */
public class TypeScriptExtendsConfigReferenceSet extends FileReferenceSet {
  private static final String JSON_EXTENSION = ".json";

  /**
   * Offset 1 skips the opening quote, so the reference ranges line up with the unquoted value.
   */
  public TypeScriptExtendsConfigReferenceSet(@NotNull JsonStringLiteral literal) {
    super(literal.getValue(), literal, 1, null, true, true);
  }

  private boolean isRelativeOrAbsolute() {
    String path = getPathString();
    // Only "./", "../", a bare "." or ".." and absolute paths count as paths. Anything else, such
    // as "pkg/base" or "foo/./bar", is a package name.
    return path.startsWith("./") || path.startsWith("../") || path.equals(".") || path.equals("..") || FileUtil.isAbsolute(path);
  }

  /**
   * A relative path starts from the directory of the config; a package name from the node_modules
   * directories above it, nearest first.
   */
  @NotNull
  @Override
  public Collection<PsiFileSystemItem> computeDefaultContexts() {
    // Relative and absolute paths resolve from the default contexts. Only package names search
    // node_modules.
    if (isRelativeOrAbsolute()) return super.computeDefaultContexts();
    PsiFile file = getContainingFile();
    List<PsiFileSystemItem> result = new ArrayList<>();
    // Walks from the config's directory up to the root, so nearer node_modules directories come
    // first. Without a containing file the list stays empty and a package name resolves nowhere.
    for (PsiDirectory directory = file != null ? file.getContainingDirectory() : null; directory != null; directory = directory.getParentDirectory()) {
      PsiDirectory nodeModules = directory.findSubdirectory("node_modules");
      if (nodeModules != null) result.add(nodeModules);
    }
    return result;
  }

  @Override
  public FileReference createFileReference(TextRange range, int index, String text) {
    return new FileReference(this, range, index, text) {
      @Override
      protected void innerResolveInContext(@NotNull String text,
                                           @NotNull PsiFileSystemItem context,
                                           @NotNull Collection<ResolveResult> result,
                                           boolean caseSensitive) {
        // The count is taken per context, so results found in an earlier context don't suppress
        // the retry here.
        int before = result.size();
        super.innerResolveInContext(text, context, result, caseSensitive);
        // Only the last segment, and only when the plain name found nothing here: "base" is
        // retried as "base.json". A name already ending in ".json" is never retried.
        if (result.size() == before && isLast() && !text.endsWith(JSON_EXTENSION)) {
          super.innerResolveInContext(text + JSON_EXTENSION, context, result, caseSensitive);
        }
      }
    };
  }
}
