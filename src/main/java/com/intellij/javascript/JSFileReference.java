package com.intellij.javascript;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.PsiFileSystemItemUtil;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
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
  /**
   * A volatile cache. Threads racing here may each sort, and each writes a complete array, so the
   * only cost is repeated work.
   */
  private volatile String[] mySortedByLengthImplicitExtensions;

  public JSFileReference(String text, int index, TextRange range, @NotNull FileReferenceSet fileReferenceSet) {
    this(text, index, range, fileReferenceSet, IMPLICIT_EXTENSIONS);
  }

  public JSFileReference(String text, int index, TextRange range, @NotNull FileReferenceSet fileReferenceSet, String[] implicitExtensions) {
    super(fileReferenceSet, range, index, text);
    // Never null: a null argument falls back to IMPLICIT_EXTENSIONS.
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
    // Rebuilt when getImplicitExtensions returns other extensions. The check compares length and
    // content, not order.
    if (sorted == null || sorted.length != extensions.length || !Arrays.asList(sorted).containsAll(Arrays.asList(extensions))) {
      // Cloned, so sorting never reorders the subclass's array or IMPLICIT_EXTENSIONS.
      sorted = extensions.clone();
      // Longest first. Arrays.sort on objects is stable, so extensions of equal length keep their
      // order.
      Arrays.sort(sorted, Comparator.comparingInt(String::length).reversed());
      mySortedByLengthImplicitExtensions = sorted;
    }
    return sorted;
  }

  /**
   * Whether the files with implicit extensions are tried before the file named as written.
   */
  protected boolean isPreferImplicitExtension() {
    // Default: the name as written is tried first.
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
    // Default true: the search stops at the first extension that finds a file.
    return true;
  }

  @Override
  protected void innerResolveInContext(@NotNull String text,
                                       @NotNull PsiFileSystemItem context,
                                       @NotNull Collection<ResolveResult> result,
                                       boolean caseSensitive) {
    // Counts the results before this call, because the collection may already hold results from
    // other contexts.
    int size = result.size();
    if (isPreferImplicitExtension()) {
      filterImplicitElementsResolveInContext(text, context, result, caseSensitive);
      // The name as written is tried only when no file with an implicit extension was found.
      if (result.size() == size) {
        innerResolveWithoutImplicitExtensions(text, context, result, caseSensitive);
      }
    }
    else {
      innerResolveWithoutImplicitExtensions(text, context, result, caseSensitive);
      // Implicit extensions are tried only when the name as written added nothing. If both "util"
      // and "util.js" exist, "./util" resolves to "util" alone. The same applies to a folder that
      // ends up adding nothing.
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
      // Only the last segment gets folder handling, and only when its text is not "", "." or "..".
      // Other segments keep the folder itself, so the next segment can resolve inside it.
      if (isLast() && element instanceof PsiFileSystemItem && ((PsiFileSystemItem)element).isDirectory() && !isAcceptableEmptyReference(text)) {
        PsiFileSystemItem directory = (PsiFileSystemItem)element;
        // A folder inside node_modules follows resolveAsModuleInNodeModulesLookup; any other
        // folder follows resolveDirectoriesAsModules.
        boolean asModule = checkReferencedFileFromNodeModules(directory) ? resolveAsModuleInNodeModulesLookup() : resolveDirectoriesAsModules();
        if (asModule) {
          results.addAll(resolveDirectory(directory));
        }
        // A folder may add both its module files (first) and itself, or neither.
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
   * Whether a folder of the project named by the last segment stands for a module: for the files
   * {@link #resolveDirectory} gives (its index file, the main file of its package.json).
   */
  protected boolean resolveDirectoriesAsModules() {
    return true;
  }

  /**
   * Whether a folder inside node_modules (a package, or a folder of one) named by the last segment stands for
   * a module, as the node_modules lookup of Node.js takes it.
   */
  protected boolean resolveAsModuleInNodeModulesLookup() {
    return true;
  }

  /**
   * A plain file reference for the segment at the index of the set: it resolves the name as written, a
   * folder to the folder itself; null when the set has no segment there.
   */
  @Nullable
  protected FileReference extractFileReferenceFromIndex(int index) {
    FileReferenceSet set = getFileReferenceSet();
    FileReference reference = set.getReference(index);
    // A plain FileReference over the same range and text, so resolving it skips this class's
    // extension and folder handling.
    return reference == null ? null : new FileReference(set, reference.getRangeInElement(), index, reference.getText());
  }

  /**
   * Whether a last segment that resolves to nothing is looked for once more among the files the path may be
   * a variant of ({@link #handleEmptyExtension}): in each context, or without one when the segments before it
   * lead to no folder.
   */
  protected boolean isVariantsCompletion() {
    // Default false: innerResolve takes no second look.
    return false;
  }

  /**
   * The extensions tried for a path written without one.
   */
  @NotNull
  protected String[] getAllExtensions() {
    return getImplicitExtensions();
  }

  @NotNull
  @Override
  protected ResolveResult[] innerResolve(boolean caseSensitive, @Nullable PsiFile containingFile) {
    ResolveResult[] results = super.innerResolve(caseSensitive, containingFile);
    // The second look happens only for an unresolved last segment, and only when
    // isVariantsCompletion is on.
    if (results.length > 0 || !isLast() || !isVariantsCompletion()) {
      return results;
    }
    String path = getFileReferenceSet().getPathString();
    // A path that already ends with one of the extensions gets nothing added, so "a.js" is never
    // tried as "a.js.js".
    boolean hasExtension = findExtension(path, getAllExtensions()) != null;
    List<PsiElement> found = new ArrayList<>();
    Collection<PsiFileSystemItem> contexts = getContexts();
    if (contexts.isEmpty()) {
      // With no contexts, handleEmptyExtension is called once with null. This class then adds
      // nothing, while a subclass may search the project.
      handleEmptyExtension(null, path, found, hasExtension);
    }
    for (PsiFileSystemItem context : contexts) {
      handleEmptyExtension(context, path, found, hasExtension);
    }
    return PsiElementResolveResult.createResults(found);
  }

  /**
   * Adds the files a path written without an extension stands for: its last name with each of
   * {@link #getAllExtensions()} added, in the context folder. Without a context nothing is added here.
   *
   * @param unquotedText             the whole path as written
   * @param unquotedTextHasExtension whether the path already ends with one of the extensions
   */
  protected void handleEmptyExtension(@Nullable PsiFileSystemItem context,
                                      @Nullable String unquotedText,
                                      @NotNull List<PsiElement> result,
                                      boolean unquotedTextHasExtension) {
    if (context == null || unquotedText == null || unquotedTextHasExtension) {
      return;
    }
    // wholePath false: only the last name counts.
    PathLookup lookup = createLookupObject(unquotedText, false);
    for (String extension : getAllExtensions()) {
      Collection<PsiElement> found = variants(context, extension, lookup);
      result.addAll(found);
      // Stops at the first extension that finds files unless shouldStopImplicitExtensionProcessing
      // says go on. Once "util.js" is found, "util.jsx" is not looked for.
      if (!found.isEmpty() && shouldStopImplicitExtensionProcessing(extension)) {
        return;
      }
    }
  }

  /**
   * @param wholePath whether a file found outside a context must have the whole path at the end of its own
   *                  path, not only the last name
   */
  @NotNull
  protected PathLookup createLookupObject(@Nullable String unquotedText, boolean wholePath) {
    // A null text becomes "", which gives an empty name, so variants finds nothing.
    return new PathLookup(StringUtil.notNullize(unquotedText), wholePath);
  }

  /**
   * The files named by the lookup with the extension added: in the context folder, or, without a context,
   * the files of the project of that name whose path ends as the lookup asks.
   */
  @NotNull
  protected Collection<PsiElement> variants(@Nullable PsiFileSystemItem context, @NotNull String extension, @NotNull PathLookup lookup) {
    String name = lookup.getName();
    // A path made only of "/", "." and ".." segments has no name and finds nothing.
    if (name.isEmpty()) {
      return Collections.emptyList();
    }
    String fileName = name + extension;
    List<PsiElement> result = new ArrayList<>();
    if (context != null) {
      VirtualFile directory = context.getVirtualFile();
      // Only a direct child of the context folder counts; a folder with that name is skipped.
      VirtualFile child = directory != null && directory.isDirectory() ? directory.findChild(fileName) : null;
      PsiFile file = child != null && !child.isDirectory() ? context.getManager().findFile(child) : null;
      if (file != null) {
        result.add(file);
      }
      return result;
    }
    Project project = getElement().getProject();
    PsiManager manager = PsiManager.getInstance(project);
    // Without a context, every file of that name in project scope; library files are not in that
    // scope.
    for (VirtualFile file : FilenameIndex.getVirtualFilesByName(project, fileName, GlobalSearchScope.projectScope(project))) {
      PsiFile psiFile = lookup.matches(file, extension) ? manager.findFile(file) : null;
      if (psiFile != null) {
        result.add(psiFile);
      }
    }
    return result;
  }

  /**
   * What a path written without its extension is looked for by: its last name and, when the whole path
   * counts, the names before it ("." and ".." segments left out).
   */
  public static final class PathLookup {
    private final String myPath;
    private final String myName;
    private final boolean myWholePath;

    public PathLookup(@NotNull String unquotedText, boolean wholePath) {
      List<String> names = new ArrayList<>();
      // Empty segments from leading, trailing or doubled "/" are dropped, as are "." and "..". For
      // example, "../lib//util" gives path "lib/util" and name "util".
      for (String segment : StringUtil.split(unquotedText, "/")) {
        if (!segment.isEmpty() && !".".equals(segment) && !"..".equals(segment)) {
          names.add(segment);
        }
      }
      myPath = StringUtil.join(names, "/");
      myName = names.isEmpty() ? "" : names.get(names.size() - 1);
      myWholePath = wholePath;
    }

    @NotNull
    public String getName() {
      return myName;
    }

    /**
     * Whether the file, named as the lookup with the extension, ends the path looked for.
     */
    public boolean matches(@NotNull VirtualFile file, @NotNull String extension) {
      if (!myWholePath) {
        // When only the name counts, every file of that name matches.
        return true;
      }
      String filePath = file.getPath();
      String suffix = myPath + extension;
      // The match must start at a "/" boundary. Path "lib/util" with ".js" matches
      // "/src/lib/util.js" but not "/src/mylib/util.js".
      return filePath.equals(suffix) || filePath.endsWith("/" + suffix);
    }
  }

  /**
   * Resolves the name with the implicit extensions added.
   */
  protected void filterImplicitElementsResolveInContext(@NotNull String text,
                                                        @NotNull PsiFileSystemItem context,
                                                        @NotNull Collection<ResolveResult> results,
                                                        boolean caseSensitive) {
    // Empty names and names ending in "." get no extension added; otherwise "util." would become
    // "util..js".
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
        // A folder named like a file, such as "util.js", is not taken.
        if (element instanceof PsiFileSystemItem && !((PsiFileSystemItem)element).isDirectory()) {
          results.add(resolveResult);
          added = true;
        }
      }
      // Every file found with this extension is added before stopping. The next extension is tried
      // only when nothing was added or the subclass says go on.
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
    // Keeps such segments from being turned into module files, even as the last segment.
    return text.isEmpty() || ".".equals(text) || "..".equals(text);
  }

  /**
   * @return the files a folder named by the last segment stands for
   */
  @NotNull
  protected Collection<ResolveResult> resolveDirectory(@NotNull PsiFileSystemItem directory) {
    // Returns no files here. So a folder with no isAllowFolders resolves to nothing, and the
    // implicit extensions are tried next.
    return Collections.emptyList();
  }

  /**
   * Whether the whole path is relative to the file it is written in ("./a", "../b").
   */
  public boolean isRelativeCommonPath() {
    String path = getFileReferenceSet().getPathString();
    // Only "." and "..", alone or followed by "/", count. "a/b" and "/a" are not relative here.
    return path.equals(".") || path.equals("..") || path.startsWith("./") || path.startsWith("../");
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    // Only the last segment gets its extension fixed; folder names before it are renamed as given.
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
    // When the old text had an implicit extension, the new name is kept whole, extension included.
    if (newName == null || findExtension(oldRefText, getSortedByLengthImplicitExtensions()) != null) {
      return newName;
    }
    String extension = findExtension(newName, getSortedByLengthImplicitExtensions());
    // For example, text "./util" renamed to "helper.js" gives "helper". A new name that is only
    // ".js" is kept, since nothing would be left.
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
      // Contexts that give no relative path are skipped. Unless allowed, so are paths that climb
      // out of the context.
      if (path == null || (!allowParentPaths && (path.equals("..") || path.startsWith("../")))) {
        continue;
      }
      // The shortest path wins; on a tie, the earlier context keeps it.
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
      // Case-insensitive match at the end, so "A.JSX" matches ".jsx". An extension longer than the
      // name gives a negative offset, and regionMatches then returns false.
      boolean matches = text.regionMatches(true, text.length() - extension.length(), extension, 0, extension.length());
      // The longest match wins whatever the order: with ".ts" and ".d.ts", "a.d.ts" gives ".d.ts".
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
    // "util.js" with IMPLICIT_EXTENSIONS gives "util". A name that matches no extension comes back
    // unchanged.
    return extension != null ? fileName.substring(0, fileName.length() - extension.length()) : fileName;
  }

  /**
   * Whether the element is a file of a package in a node_modules folder.
   */
  public static boolean checkReferencedFileFromNodeModules(@NotNull PsiElement element) {
    VirtualFile file = PsiUtilCore.getVirtualFile(element);
    // Starts at the parent and checks every ancestor, so "node_modules/pkg" and folders deeper in
    // it count, but a top-level node_modules folder itself does not. No virtual file gives false.
    for (VirtualFile dir = file != null ? file.getParent() : null; dir != null; dir = dir.getParent()) {
      if ("node_modules".equals(dir.getName())) {
        return true;
      }
    }
    return false;
  }
}
