package com.intellij.lang.javascript.index;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.lang.ecmascript6.ES6FileType;
import com.intellij.lang.ecmascript6.JSXHarmonyFileType;
import com.intellij.lang.javascript.ActionScriptFileType;
import com.intellij.lang.javascript.FlowJSFileType;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.javascript.TypeScriptJSXFileType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The project's view of the script indexes: which files are indexed, and a memory of the classes
 * already found by qualified name per search scope (forgotten when any code changes).
 */
public final class JavaScriptIndex {
  private static final int VERSION = 1;
  /**
   * Files bigger than this are not indexed.
   */
  private static final long MAX_INDEXED_FILE_LENGTH = 20L * 1024 * 1024;
  /**
   * Weak keys let a project that is no longer referenced be collected with its index. The map is
   * synchronized because getInstance can run on many threads at once.
   */
  private static final Map<Project, JavaScriptIndex> ourInstances = Collections.synchronizedMap(new WeakHashMap<>());

  /**
   * Accepts the files of the indexed script file types that are not too big.
   */
  public static final FileBasedIndex.InputFilter ourIndexedFilesFilter = JavaScriptIndex::isAcceptableFile;

  @NotNull private final Project myProject;
  /**
   * Remembered classes are kept per scope, because the same qualified name can resolve to
   * different classes in different scopes.
   */
  private final Map<GlobalSearchScope, Map<String, PsiElement>> myClassesByScope = new ConcurrentHashMap<>();
  /**
   * Starts at -1, so the first lookup or store records the current modification count.
   */
  private volatile long myClassesModificationCount = -1;

  private JavaScriptIndex(@NotNull Project project) {
    myProject = project;
    // Removes the entry as soon as the project is disposed, rather than waiting for the weak key
    // to be collected.
    Disposer.register(project, () -> ourInstances.remove(project));
  }

  @NotNull
  public static JavaScriptIndex getInstance(@NotNull Project project) {
    return ourInstances.computeIfAbsent(project, JavaScriptIndex::new);
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  /**
   * The version of the indexed data; changing it makes stored indexes stale.
   */
  public static int getVersionStatic() {
    return VERSION;
  }

  /**
   * The file types whose content is indexed as script.
   */
  @NotNull
  public static Set<FileType> getFileTypesToIndexJS() {
    Set<FileType> result = new LinkedHashSet<>();
    Collections.addAll(result, JavaScriptFileType.INSTANCE, ES6FileType.INSTANCE, JSXHarmonyFileType.INSTANCE, FlowJSFileType.INSTANCE,
                       TypeScriptFileType.INSTANCE, TypeScriptJSXFileType.INSTANCE, ActionScriptFileType.INSTANCE, HtmlFileType.INSTANCE);
    for (IndexedFileTypeProvider provider : IndexedFileTypeProvider.EP_NAME.getExtensionList()) {
      Collections.addAll(result, provider.getFileTypesToIndex());
    }
    return result;
  }

  public static boolean isAcceptableFile(@NotNull VirtualFile file) {
    if (file.isDirectory()) return false;
    // Directories are rejected first. The type set is rebuilt on each call, so extension providers
    // added later are included.
    return getFileTypesToIndexJS().contains(file.getFileType()) && file.getLength() <= MAX_INDEXED_FILE_LENGTH;
  }

  /**
   * The class found before for the qualified name in the scope, if it is still valid.
   */
  @Nullable
  public PsiElement recallClass(@NotNull String qualifiedName, @NotNull GlobalSearchScope scope) {
    // Any code change since the last call forgets every remembered class in every scope.
    dropClassesIfChanged();
    Map<String, PsiElement> classes = myClassesByScope.get(scope);
    if (classes == null) return null;
    PsiElement element = classes.get(qualifiedName);
    // An element can become invalid without the modification count changing. It is dropped here
    // and reported as not remembered.
    if (element != null && !element.isValid()) {
      classes.remove(qualifiedName);
      return null;
    }
    return element;
  }

  public void rememberTopLevelClassElement(@NotNull String qualifiedName, @NotNull GlobalSearchScope scope, @NotNull PsiElement element) {
    dropClassesIfChanged();
    // Remembers the element under the current count, after clearing the map if that count has
    // moved on.
    myClassesByScope.computeIfAbsent(scope, s -> new ConcurrentHashMap<>()).put(qualifiedName, element);
  }

  private void dropClassesIfChanged() {
    long count = PsiModificationTracker.SERVICE.getInstance(myProject).getModificationCount();
    if (count != myClassesModificationCount) {
      myClassesByScope.clear();
      myClassesModificationCount = count;
    }
  }
}
