package com.intellij.javascript;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.PsiFileSystemItemUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A segment of a path in JavaScript code (a module path, a path in a comment ...) that may leave the extension
 * of the file out: "./util" resolves to "util.js" when there is no file named "util". Folders are resolved (for
 * the last segment) as the files they stand for, see {@link #resolveDirectory}.
 */
public class JSFileReference extends FileReference implements JSModuleBaseReference {
  /**
   * The extensions, with a leading dot, a JavaScript module path may leave out.
   */
  public static final String[] IMPLICIT_EXTENSIONS = {".js", ".jsx", ".mjs", ".cjs"};

  private final String[] myImplicitExtensions;
  private volatile String[] mySortedByLengthImplicitExtensions;

  public JSFileReference(String text, int index, TextRange range, @NotNull FileReferenceSet fileReferenceSet) {
    this(text, index, range, fileReferenceSet, IMPLICIT_EXTENSIONS);
  }

  public JSFileReference(String text, int index, TextRange range, @NotNull FileReferenceSet fileReferenceSet, String[] implicitExtensions) {
    super(fileReferenceSet, range, index, text);
    myImplicitExtensions = implicitExtensions != null ? implicitExtensions : IMPLICIT_EXTENSIONS;
  }

  public String[] getImplicitExtensions() {
    return myImplicitExtensions;
  }

  /**
   * The implicit extensions, the longest first: ".d.ts" is found in "a.d.ts" before ".ts" is.
   */
  @NotNull
  protected String[] getSortedByLengthImplicitExtensions() {
    String[] extensions = getImplicitExtensions();
    String[] sorted = mySortedByLengthImplicitExtensions;
    if (sorted == null || sorted.length != extensions.length || !Arrays.asList(sorted).containsAll(Arrays.asList(extensions))) {
      sorted = extensions.clone();
      Arrays.sort(sorted, Comparator.comparingInt(String::length).reversed());
      mySortedByLengthImplicitExtensions = sorted;
    }
    return sorted;
  }

  /**
   * Whether the files with implicit extensions are tried before the file named as written.
   */
  protected boolean isPreferImplicitExtension() {
    return false;
  }

  /**
   * Whether the last segment may resolve to a folder itself, not only to the files the folder stands for.
   */
  protected boolean isAllowFolders() {
    return false;
  }

  /**
   * Whether the files with the next implicit extensions are still looked for after one with the given extension
   * was found.
   */
  protected boolean shouldStopImplicitExtensionProcessing(@NotNull String extension) {
    return true;
  }

  @Override
  protected void innerResolveInContext(@NotNull String text,
                                       @NotNull PsiFileSystemItem context,
                                       @NotNull Collection<ResolveResult> result,
                                       boolean caseSensitive) {
    int size = result.size();
    if (isPreferImplicitExtension()) {
      filterImplicitElementsResolveInContext(text, context, result, caseSensitive);
      if (result.size() == size) {
        innerResolveWithoutImplicitExtensions(text, context, result, caseSensitive);
      }
    }
    else {
      innerResolveWithoutImplicitExtensions(text, context, result, caseSensitive);
      if (result.size() == size) {
        filterImplicitElementsResolveInContext(text, context, result, caseSensitive);
      }
    }
  }

  /**
   * Resolves the name as written. A folder named so stands, as the last segment, for the files
   * {@link #resolveDirectory} gives, and for itself only if {@link #isAllowFolders()}.
   */
  protected void innerResolveWithoutImplicitExtensions(@NotNull String text,
                                                       @NotNull PsiFileSystemItem context,
                                                       @NotNull Collection<ResolveResult> results,
                                                       boolean caseSensitive) {
    List<ResolveResult> found = new ArrayList<>();
    simpleInnerResolveInContext(text, context, found, caseSensitive);
    for (ResolveResult resolveResult : found) {
      PsiElement element = resolveResult.getElement();
      if (isLast() && element instanceof PsiFileSystemItem && ((PsiFileSystemItem)element).isDirectory() && !isAcceptableEmptyReference(text)) {
        results.addAll(resolveDirectory((PsiFileSystemItem)element));
        if (isAllowFolders()) {
          results.add(resolveResult);
        }
      }
      else {
        results.add(resolveResult);
      }
    }
  }

  /**
   * Resolves the name with the implicit extensions added.
   */
  protected void filterImplicitElementsResolveInContext(@NotNull String text,
                                                        @NotNull PsiFileSystemItem context,
                                                        @NotNull Collection<ResolveResult> results,
                                                        boolean caseSensitive) {
    if (text.isEmpty() || text.endsWith(".")) {
      return;
    }
    innerResolveWithExtensions(text, context, results, caseSensitive, getImplicitExtensions());
  }

  /**
   * Resolves the name with each of the extensions added, in order, to files only.
   */
  protected void innerResolveWithExtensions(@NotNull String text,
                                            @NotNull PsiFileSystemItem context,
                                            @NotNull Collection<ResolveResult> results,
                                            boolean caseSensitive,
                                            @NotNull String[] extensions) {
    for (String extension : extensions) {
      List<ResolveResult> found = new ArrayList<>();
      simpleInnerResolveInContext(text + extension, context, found, caseSensitive);
      boolean added = false;
      for (ResolveResult resolveResult : found) {
        PsiElement element = resolveResult.getElement();
        if (element instanceof PsiFileSystemItem && !((PsiFileSystemItem)element).isDirectory()) {
          results.add(resolveResult);
          added = true;
        }
      }
      if (added && shouldStopImplicitExtensionProcessing(extension)) {
        return;
      }
    }
  }

  /**
   * Resolves the name as the plain file reference does: a child of the context, the context itself for "" and
   * "." and its parent for "..".
   */
  protected void simpleInnerResolveInContext(@NotNull String text,
                                             @NotNull PsiFileSystemItem context,
                                             @NotNull Collection<ResolveResult> results,
                                             boolean caseSensitive) {
    super.innerResolveInContext(text, context, results, caseSensitive);
  }

  /**
   * Whether a segment that names no file may stand for the context itself: "", "." and "..".
   */
  protected boolean isAcceptableEmptyReference(@NotNull String text) {
    return text.isEmpty() || ".".equals(text) || "..".equals(text);
  }

  /**
   * @return the files a folder named by the last segment stands for
   */
  @NotNull
  protected Collection<ResolveResult> resolveDirectory(@NotNull PsiFileSystemItem directory) {
    return Collections.emptyList();
  }

  /**
   * Whether the whole path is relative to the file it is written in ("./a", "../b").
   */
  public boolean isRelativeCommonPath() {
    String path = getFileReferenceSet().getPathString();
    return path.equals(".") || path.equals("..") || path.startsWith("./") || path.startsWith("../");
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    return rename(isLast() ? fixLastNameForRename(newElementName) : newElementName);
  }

  /**
   * The text the last segment gets when the file it resolves to is renamed.
   */
  @NotNull
  protected String fixLastNameForRename(@NotNull String newElementName) {
    String fixed = fixExtension(newElementName, getText());
    return fixed != null ? fixed : newElementName;
  }

  /**
   * Leaves the implicit extension out of the new name if the old text left it out.
   */
  protected String fixExtension(@Nullable String newName, @Nullable String oldRefText) {
    if (newName == null || findExtension(oldRefText, getSortedByLengthImplicitExtensions()) != null) {
      return newName;
    }
    String extension = findExtension(newName, getSortedByLengthImplicitExtensions());
    return extension != null && newName.length() > extension.length()
           ? newName.substring(0, newName.length() - extension.length())
           : newName;
  }

  /**
   * @param allowParentPaths whether the path may start with ".." from a context that does not contain the element
   * @return the path of the element relative to a default context of the set
   */
  @Nullable
  protected static String getPathFromDefaultContext(@NotNull FileReferenceSet fileReferenceSet,
                                                    @NotNull PsiElement element,
                                                    boolean allowParentPaths) {
    if (!(element instanceof PsiFileSystemItem)) {
      return null;
    }
    String best = null;
    for (PsiFileSystemItem context : fileReferenceSet.getDefaultContexts()) {
      String path = PsiFileSystemItemUtil.findRelativePath(context, (PsiFileSystemItem)element);
      if (path == null || (!allowParentPaths && (path.equals("..") || path.startsWith("../")))) {
        continue;
      }
      if (best == null || path.length() < best.length()) {
        best = path;
      }
    }
    return best;
  }

  /**
   * @return the extension of the list the name ends with (the longest one), or null
   */
  @Nullable
  public static String findExtension(@Nullable CharSequence name, @NotNull String[] extensions) {
    if (name == null) {
      return null;
    }
    String text = name.toString();
    String found = null;
    for (String extension : extensions) {
      boolean matches = text.regionMatches(true, text.length() - extension.length(), extension, 0, extension.length());
      if (matches && (found == null || extension.length() > found.length())) {
        found = extension;
      }
    }
    return found;
  }

  @Nullable
  public static String findImplicitExtension(@NotNull CharSequence fileName) {
    return findExtension(fileName, IMPLICIT_EXTENSIONS);
  }

  @NotNull
  public static String getFileNameWithoutExtension(@NotNull String fileName, @NotNull String[] extensions) {
    String extension = findExtension(fileName, extensions);
    return extension != null ? fileName.substring(0, fileName.length() - extension.length()) : fileName;
  }

  /**
   * Whether the element is a file of a package in a node_modules folder.
   */
  public static boolean checkReferencedFileFromNodeModules(@NotNull PsiElement element) {
    VirtualFile file = PsiUtilCore.getVirtualFile(element);
    for (VirtualFile dir = file != null ? file.getParent() : null; dir != null; dir = dir.getParent()) {
      if ("node_modules".equals(dir.getName())) {
        return true;
      }
    }
    return false;
  }
}
