// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReferenceProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The references of a path written in an element's text: one per segment between separators. The
 * first segment resolves in the default contexts (the directory of the element's file), each next
 * one in what the previous one resolved to.
 */
public class FileReferenceSet {
  private static final FileType[] EMPTY_FILE_TYPES = FileType.EMPTY_ARRAY;

  private final String myPathString;
  private final PsiElement myElement;
  private final int myStartInElement;
  private final PsiReferenceProvider myProvider;
  private final boolean myCaseSensitive;
  private final boolean myEndingSlashNotAllowed;
  private final FileType[] mySuitableFileTypes;
  protected FileReference[] myReferences;

  public FileReferenceSet(@Nullable String str,
                          @NotNull PsiElement element,
                          int startInElement,
                          @Nullable PsiReferenceProvider provider,
                          boolean caseSensitive,
                          boolean endingSlashNotAllowed,
                          @Nullable FileType[] suitableFileTypes,
                          boolean init) {
    myPathString = str == null ? "" : str;
    myElement = element;
    myStartInElement = startInElement;
    myProvider = provider;
    myCaseSensitive = caseSensitive;
    myEndingSlashNotAllowed = endingSlashNotAllowed;
    mySuitableFileTypes = suitableFileTypes != null ? suitableFileTypes : EMPTY_FILE_TYPES;
    if (init) reparse();
  }

  public FileReferenceSet(@Nullable String str,
                          @NotNull PsiElement element,
                          int startInElement,
                          @Nullable PsiReferenceProvider provider,
                          boolean caseSensitive,
                          boolean endingSlashNotAllowed,
                          @Nullable FileType[] suitableFileTypes) {
    this(str, element, startInElement, provider, caseSensitive, endingSlashNotAllowed, suitableFileTypes, true);
  }

  public FileReferenceSet(@Nullable String str,
                          @NotNull PsiElement element,
                          int startInElement,
                          @Nullable PsiReferenceProvider provider,
                          boolean caseSensitive,
                          boolean endingSlashNotAllowed) {
    this(str, element, startInElement, provider, caseSensitive, endingSlashNotAllowed, null);
  }

  public FileReferenceSet(@Nullable String str,
                          @NotNull PsiElement element,
                          int startInElement,
                          @Nullable PsiReferenceProvider provider,
                          boolean caseSensitive) {
    this(str, element, startInElement, provider, caseSensitive, true);
  }

  /**
   * The path is the element's value text.
   */
  public FileReferenceSet(@NotNull PsiElement element) {
    this(ElementManipulators.getValueText(element), element, ElementManipulators.getValueTextRange(element).getStartOffset(), null, true);
  }

  protected void reparse() {
    List<FileReference> references = new ArrayList<>();
    String text = myPathString;
    int start = 0;
    int separator = findSeparatorOffset(text, 0);
    if (separator == 0) {
      start = findSeparatorLength(text, 0);
      separator = findSeparatorOffset(text, start);
    }
    int index = 0;
    while (true) {
      int end = separator < 0 ? text.length() : separator;
      if (separator >= 0 || start < text.length() || index == 0 || !myEndingSlashNotAllowed) {
        int offset = getStartOffsetInHost();
        TextRange range = new TextRange(offset + start, offset + end);
        FileReference reference = createFileReference(range, index++, text.substring(start, end));
        if (reference != null) references.add(reference);
      }
      if (separator < 0) break;
      start = separator + findSeparatorLength(text, separator);
      separator = start <= text.length() ? findSeparatorOffset(text, start) : -1;
    }
    myReferences = references.toArray(FileReference.EMPTY);
  }

  @Nullable
  public FileReference createFileReference(TextRange range, int index, String text) {
    return new FileReference(this, range, index, text);
  }

  protected int findSeparatorOffset(@NotNull CharSequence text, int offset) {
    for (int i = offset; i < text.length(); i++) {
      if (text.charAt(i) == '/') return i;
    }
    return -1;
  }

  protected int findSeparatorLength(@NotNull CharSequence text, int offset) {
    return offset < text.length() && text.charAt(offset) == '/' ? 1 : 0;
  }

  @NotNull
  public PsiElement getElement() {
    return myElement;
  }

  public String getPathString() {
    return myPathString;
  }

  public int getStartInElement() {
    return myStartInElement;
  }

  /**
   * Where the path starts in the element; the ranges of the references are counted from here.
   */
  protected int getStartOffsetInHost() {
    return myStartInElement;
  }

  @Nullable
  public PsiReferenceProvider getProvider() {
    return myProvider;
  }

  public boolean isCaseSensitive() {
    return myCaseSensitive;
  }

  public boolean isEndingSlashNotAllowed() {
    return myEndingSlashNotAllowed;
  }

  @NotNull
  public FileType[] getSuitableFileTypes() {
    return mySuitableFileTypes;
  }

  @NotNull
  public FileReference[] getAllReferences() {
    if (myReferences == null) reparse();
    return myReferences;
  }

  @NotNull
  public List<FileReference> getReferences() {
    return Arrays.asList(getAllReferences());
  }

  @Nullable
  public FileReference getReference(int index) {
    FileReference[] references = getAllReferences();
    return index >= 0 && index < references.length ? references[index] : null;
  }

  @Nullable
  public FileReference getLastReference() {
    FileReference[] references = getAllReferences();
    return references.length == 0 ? null : references[references.length - 1];
  }

  /**
   * The file or directory that the whole path resolves to: what its last segment resolves to.
   */
  @Nullable
  public PsiFileSystemItem resolve() {
    FileReference lastReference = getLastReference();
    return lastReference == null ? null : lastReference.resolve();
  }

  public boolean isAbsolutePathReference() {
    return myPathString.startsWith("/");
  }

  protected boolean isSoft() {
    return false;
  }

  /**
   * Where the first segment resolves: the file system roots for an absolute path, the directory
   * of the element's (original) file otherwise, and the extra contexts.
   */
  @NotNull
  public Collection<PsiFileSystemItem> getDefaultContexts() {
    // Recomputed on each call; the IDE's class computes the default contexts once and keeps them.
    Set<PsiFileSystemItem> result = new LinkedHashSet<>(computeDefaultContexts());
    result.addAll(getExtraContexts());
    return result;
  }

  /**
   * Whether a path in a file injected into another one resolves from the directory of that other
   * file.
   */
  protected boolean useIncludingFileAsContext() {
    return true;
  }

  @NotNull
  public Collection<PsiFileSystemItem> computeDefaultContexts() {
    PsiFile file = getContainingFile();
    if (file == null) return Collections.emptyList();
    if (isAbsolutePathReference()) return getAbsoluteTopLevelDirLocations(file);
    // Only the parent directory here; the IDE's class first asks the registered file reference
    // helpers for the file's contexts.
    return getContextByFileSystemItem(file);
  }

  /**
   * Where a relative path in the file (or directory) resolves from: its directory.
   */
  @NotNull
  protected Collection<PsiFileSystemItem> getContextByFileSystemItem(@NotNull PsiFileSystemItem file) {
    PsiFileSystemItem parent = file.getParent();
    return parent == null ? Collections.emptyList() : Collections.singletonList(parent);
  }

  /**
   * The (original) file that holds the path: the including file when the path's file is injected
   * into another one and {@link #useIncludingFileAsContext()} says so.
   */
  @Nullable
  protected PsiFile getContainingFile() {
    PsiFile file = myElement.getContainingFile();
    if (file == null) return null;
    PsiElement context = file.getContext();
    if (useIncludingFileAsContext() && context != null && context.getContainingFile() != null) {
      file = context.getContainingFile();
    }
    return file.getOriginalFile();
  }

  /**
   * The directory of the file that holds the path.
   */
  @NotNull
  protected Collection<PsiFileSystemItem> getParentDirectoryContext() {
    PsiFile file = getContainingFile();
    PsiDirectory directory = file == null ? null : file.getContainingDirectory();
    return directory == null ? Collections.emptyList() : Collections.singletonList(directory);
  }

  /**
   * Where a path that starts with a slash resolves: the content root that holds the file, or the
   * root of its file system when it is outside the project.
   */
  @NotNull
  public static Collection<PsiFileSystemItem> getAbsoluteTopLevelDirLocations(@NotNull PsiFile file) {
    VirtualFile virtualFile = file.getOriginalFile().getVirtualFile();
    if (virtualFile == null) return Collections.emptyList();
    // This stub uses the content root, else the file system root; the IDE's class takes the roots
    // that registered helpers give for the file's module, and none outside a module.
    VirtualFile root = ProjectFileIndex.getInstance(file.getProject()).getContentRootForFile(virtualFile);
    if (root == null) {
      root = virtualFile;
      while (root.getParent() != null) root = root.getParent();
    }
    PsiDirectory directory = file.getManager().findDirectory(root);
    return directory == null ? Collections.emptyList() : Collections.singletonList(directory);
  }

  @NotNull
  protected Collection<PsiFileSystemItem> getExtraContexts() {
    return Collections.emptyList();
  }

  @NotNull
  protected Condition<PsiFileSystemItem> getReferenceCompletionFilter() {
    return Conditions.alwaysTrue();
  }

  @NotNull
  public Collection<PsiFileSystemItem> toFileSystemItems(VirtualFile... files) {
    return toFileSystemItems(Arrays.asList(files));
  }

  @NotNull
  public Collection<PsiFileSystemItem> toFileSystemItems(@NotNull Collection<? extends VirtualFile> files) {
    PsiManager manager = myElement.getManager();
    List<PsiFileSystemItem> result = new ArrayList<>();
    for (VirtualFile file : files) {
      if (file == null) continue;
      PsiFileSystemItem item = FileReferenceHelper.getPsiFileSystemItem(manager, file);
      if (item != null) result.add(item);
    }
    return result;
  }
}
