/*
 * Navigates between JavaScript (and .vue) source files and their test files purely by file-name
 * and directory conventions. From a source file, findTestsForClass builds candidate test names by
 * appending each suffix, and for .vue also the js and ts extensions. It looks next to the source
 * and in test-named subdirectories, and queries the project-wide filename index only if that
 * nearby pass finds nothing. It then adds files at the same relative path under test folders met
 * while walking up the directory chain. findClassesForTest runs the reverse by stripping a
 * matching suffix, and both directions end in sortAndUnique, which drops duplicates and lists
 * files sharing the context file's content root first, then by path.
 */
package com.intellij.javascript.testing.navigation;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.testIntegration.TestFinder;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ComparatorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsTestFinder implements TestFinder {
  /**
   * Appended to a source base name to form a test name, and stripped from a test base name to
   * recover the source name; matching is case-sensitive, so "fooTESTS" matches none of them.
   */
  private static final String[] SUFFIXES = new String[]{
    "-spec", "_spec", ".spec", "Spec", ".Spec",
    "-test", "_test", ".test", "Test", ".Test",
    "-tests", "_tests", ".tests", "Tests", ".Tests",
  };

  /**
   * Directory names treated as test folders, both when probing children of a source directory and
   * when deciding whether a test file's directory should be climbed out of.
   */
  private static final String[] TEST_DIR_NAMES = new String[]{
    "spec", "test", "specs", "tests", "testSrc", "__tests__",
  };

  /**
   * Source extension to extra test extensions, so a component "button.vue" can be matched by
   * "button.spec.js" or "button.spec.ts" as well as "button.spec.vue".
   */
  private static final MultiMap<String, String> SRC_EXT_TO_EXTRA_TEST_EXT_MAP = MultiMap.create();

  static {
    SRC_EXT_TO_EXTRA_TEST_EXT_MAP.put(
      "vue", ContainerUtil.newArrayList("js", "ts")
    );
  }

  /**
   * Inverse of the map above, e.g. "js" to "vue" and "ts" to "vue"; it is filled in the static
   * block below, which Java runs after the block that fills the first map because static
   * initializers run in textual order.
   */
  private static final MultiMap<String, String> TEST_EXT_TO_EXTRA_SRC_EXT_MAP = new MultiMap<>();

  static {
    for (Map.Entry<String, Collection<String>> entry : SRC_EXT_TO_EXTRA_TEST_EXT_MAP.entrySet()) {
      for (String value : entry.getValue()) {
        TEST_EXT_TO_EXTRA_SRC_EXT_MAP.putValue(value, entry.getKey());
      }
    }
  }

  @Override
  @Nullable
  public PsiElement findSourceElement(@NotNull PsiElement from) {
    // The "source element" is the whole original file, not a declaration inside it.
    return getSourceFile(from);
  }

  @NotNull
  @Override
  public Collection<PsiElement> findTestsForClass(@NotNull PsiElement element) { // element - source (just open) file
    PsiFile psiFile = getSourceFile(element);
    final VirtualFile file = psiFile != null ? psiFile.getVirtualFile() : null;
    // Files that already report themselves as tests get no test candidates, so navigation from a
    // test never lists further tests.
    if (file == null || psiFile instanceof JSFile && ((JSFile)psiFile).isTestFile()) {
      return Collections.emptyList();
    }

    final List<VirtualFile> testFiles = findTestFiles(element.getProject(), file);
    return toPsiFiles(element.getManager(), testFiles);
  }

  @NotNull
  private static List<VirtualFile> findTestFiles(@NotNull Project project, @NotNull VirtualFile srcFile) {
    final String nameWithoutExtension = srcFile.getNameWithoutExtension();
    final String extension = srcFile.getExtension();
    final List<VirtualFile> result = new ArrayList<>();

    final VirtualFile srcDir = srcFile.getParent();
    if (srcDir == null) {
      return Collections.emptyList();
    }

    // First pass stays local: for "button.vue" and suffix "-spec" it probes "button-spec.vue",
    // "button-spec.js" and "button-spec.ts" in the source directory and in each test-named child
    // of it.
    for (String suffix : SUFFIXES) {
      addTestFilesWithSuffixRelative(result, srcDir, nameWithoutExtension, suffix, extension);
      // Extra-extension candidates are searched only next to the source and in its test
      // subdirectories in this first pass.
      final Collection<String> extraTestExtensions = SRC_EXT_TO_EXTRA_TEST_EXT_MAP.get(extension);
      for (String extraTestExtension : extraTestExtensions) {
        addTestFilesWithSuffixRelative(result, srcDir, nameWithoutExtension, suffix, extraTestExtension);
      }
    }

    // The project-wide index search runs only when the local pass found nothing, so a nearby match
    // hides same-named tests elsewhere in the project.
    if (result.isEmpty()) {
      for (String suffix : SUFFIXES) {
        addTestFilesWithSuffix(result, project, nameWithoutExtension, suffix, extension);
        final Collection<String> extraTestExtensions = SRC_EXT_TO_EXTRA_TEST_EXT_MAP.get(extension);
        for (String extraTestExtension : extraTestExtensions) {
          addTestFilesWithSuffix(result, project, nameWithoutExtension, suffix, extraTestExtension);
        }
      }
    }

    // Same-relative-path matches are added regardless of the earlier passes; any file found twice
    // is removed in sortAndUnique.
    final List<VirtualFile> testFiles = findSameNamedFiles(project, srcFile, true);
    result.addAll(testFiles);

    return sortAndUnique(project, result, srcFile);
  }

  private static void addTestFilesWithSuffixRelative(@NotNull List<VirtualFile> result,
                                                     @NotNull VirtualFile sourceFileDir,
                                                     @NotNull String sourceFileNameWithoutExtension,
                                                     @NotNull String testFileNameSuffix,
                                                     @Nullable String testFileExtension) {
    String testFileName = sourceFileNameWithoutExtension + testFileNameSuffix;
    if (testFileExtension != null) {
      testFileName += "." + testFileExtension;
    }
    // A candidate in the source's own directory is checked before those in its test
    // subdirectories, though the final order is decided by sorting.
    tryAdd(sourceFileDir.findChild(testFileName), result);
    for (String testDirName : TEST_DIR_NAMES) {
      final VirtualFile testDir = sourceFileDir.findChild(testDirName);
      // Skips test names that are missing, no longer valid, or are plain files rather than
      // directories.
      if (testDir == null || !testDir.isValid() || !testDir.isDirectory()) continue;
      tryAdd(testDir.findChild(testFileName), result);
    }
  }

  private static void addTestFilesWithSuffix(@NotNull List<VirtualFile> result,
                                             @NotNull Project project,
                                             @NotNull String sourceFileNameWithoutExtension,
                                             @NotNull String testFileNameSuffix,
                                             @Nullable String testFileExtension) {
    String testFileName = sourceFileNameWithoutExtension + testFileNameSuffix;
    if (testFileExtension != null) {
      testFileName += "." + testFileExtension;
    }
    // Project scope keeps hits to project content, so same-named files in libraries are not
    // offered.
    result.addAll(FilenameIndex.getVirtualFilesByName(project, testFileName, GlobalSearchScope.projectScope(project)));
  }

  @NotNull
  private static List<VirtualFile> findSameNamedFiles(@NotNull Project project,
                                                      @NotNull VirtualFile file,
                                                      boolean searchForTest) {
    // Directories visited while walking up to the content root; after the reversal each entry is
    // handled as the parent of the next one, outermost first.
    final List<VirtualFile> path = new ArrayList<>();
    JSProjectUtil.processDirectoriesUpToContentRoot(project, file, directory -> {
      path.add(directory);
      return true;
    });
    Collections.reverse(path);
    final List<VirtualFile> result = ContainerUtil.newSmartList();
    if (searchForTest) {
      // search for `__tests__` folder near src root
      for (int i = 0; i < path.size() - 1; i++) {
        VirtualFile srcDir = path.get(i + 1);
        List<VirtualFile> testDirs = findTestDirs(path.get(i));
        for (VirtualFile testDir : testDirs) {
          // A source already living inside a test-named folder must not map onto itself.
          if (testDir.equals(srcDir)) {
            continue;
          }
          VirtualFile testFile = findFileWithSameRelativePath(file, srcDir, testDir);
          if (testFile != null) {
            result.add(testFile);
          }
        }
      }
      // search for same root directory with `__tests__` folder
      for (VirtualFile dir : path) {
        List<VirtualFile> testDirs = findTestDirs(dir);
        for (VirtualFile testDir : testDirs) {
          ContainerUtil.addIfNotNull(result, findFileWithSameRelativePath(file, dir, testDir));
        }
      }
    }
    else {
      for (int i = 0; i < path.size() - 1; i++) {
        // search near `__tests__` folder
        VirtualFile testDir = path.get(i + 1);
        // Only pairs whose child is named like a test folder are reversed; for
        // root/__tests__/util/a.js each sibling of __tests__, such as root/src, is tried as
        // root/src/util/a.js.
        if (!ArrayUtil.contains(testDir.getName(), TEST_DIR_NAMES)) continue;
        for (VirtualFile child : path.get(i).getChildren()) {
          if (testDir.equals(child)) {
            continue;
          }
          VirtualFile srcFile = findFileWithSameRelativePath(file, testDir, child);
          if (srcFile != null) {
            result.add(srcFile);
          }
        }
        // search near root directory
        ContainerUtil.addIfNotNull(result, findFileWithSameRelativePath(file, testDir, path.get(i)));
      }
    }
    return result;
  }

  @Nullable
  private static VirtualFile findFileWithSameRelativePath(@NotNull VirtualFile file,
                                                          @NotNull VirtualFile oldBaseDir,
                                                          @NotNull VirtualFile newBaseDir) {
    // A null relative path means the file is not under oldBaseDir, and then no candidate is
    // produced.
    final String relativePath = VfsUtilCore.getRelativePath(file, oldBaseDir);
    return relativePath != null ? newBaseDir.findFileByRelativePath(relativePath) : null;
  }

  @NotNull
  private static List<VirtualFile> findTestDirs(@NotNull VirtualFile commonParent) {
    final List<VirtualFile> result = ContainerUtil.newSmartList();
    for (String name : TEST_DIR_NAMES) {
      VirtualFile testDir = commonParent.findChild(name);
      // Only existing, valid directories count; a regular file named "test" is ignored.
      if (testDir != null && testDir.isDirectory() && testDir.isValid()) {
        result.add(testDir);
      }
    }
    return result;
  }

  @Override
  @NotNull
  public Collection<PsiElement> findClassesForTest(@NotNull PsiElement element) { // element - test (just open) file
    JSFile psiFile = getTestFile(element);
    final VirtualFile file = psiFile != null ? psiFile.getVirtualFile() : null;
    // Unlike the source direction, this does not require the file to report itself as a test file.
    if (file == null) {
      return Collections.emptyList();
    }

    final List<VirtualFile> testFiles = findSourceFiles(element.getProject(), file);
    return toPsiFiles(element.getManager(), testFiles);
  }

  @NotNull
  private static List<VirtualFile> findSourceFiles(@NotNull Project project, @NotNull VirtualFile testFile) {
    final String nameWithoutExtension = testFile.getNameWithoutExtension();
    final String extension = testFile.getExtension();
    final List<VirtualFile> result = new ArrayList<>();
    final VirtualFile testFileDir = testFile.getParent();
    if (testFileDir == null) {
      return Collections.emptyList();
    }

    // For "button.spec.js" the suffix ".spec" leaves "button", so "button.js" and, through the
    // inverse map, "button.vue" are probed; a name such as "app.Test" matches both ".Test" and
    // "Test" and yields the two stems "app" and "app.".
    for (String suffix : SUFFIXES) {
      if (nameWithoutExtension.endsWith(suffix)) {
        final String srcName = nameWithoutExtension.substring(0, nameWithoutExtension.length() - suffix.length());
        addSourceFilesWithoutSuffixRelative(result, testFileDir, srcName, extension);
        final Collection<String> extraSrcExtensions = TEST_EXT_TO_EXTRA_SRC_EXT_MAP.get(extension);
        for (String extraSrcExtension : extraSrcExtensions) {
          addSourceFilesWithoutSuffixRelative(result, testFileDir, srcName, extraSrcExtension);
        }
      }
    }

    // Index search over the whole project is again only a fallback when the local probes found
    // nothing.
    if (result.isEmpty()) {
      for (String suffix : SUFFIXES) {
        if (nameWithoutExtension.endsWith(suffix)) {
          addSourceFilesWithoutSuffix(result, project, nameWithoutExtension, suffix, extension);
          final Collection<String> extraSrcExtensions = TEST_EXT_TO_EXTRA_SRC_EXT_MAP.get(extension);
          for (String extraSrcExtension : extraSrcExtensions) {
            addSourceFilesWithoutSuffix(result, project, nameWithoutExtension, suffix, extraSrcExtension);
          }
        }
      }
    }

    List<VirtualFile> srcFiles = findSameNamedFiles(project, testFile, false);
    result.addAll(srcFiles);
    return sortAndUnique(project, result, testFile);
  }

  private static void addSourceFilesWithoutSuffix(@NotNull List<VirtualFile> result,
                                                  @NotNull Project project,
                                                  @NotNull String testFileNameWithoutExtension,
                                                  @NotNull String testFileNameSuffix,
                                                  @Nullable String sourceFileExtension) {
    if (testFileNameWithoutExtension.endsWith(testFileNameSuffix)) {
      // Strips the suffix and re-adds the wanted extension, e.g. "util_test" with "_test" and "ts"
      // becomes "util.ts".
      String srcName = testFileNameWithoutExtension.substring(0, testFileNameWithoutExtension.length() - testFileNameSuffix.length());
      if (sourceFileExtension != null) {
        srcName += "." + sourceFileExtension;
      }
      result.addAll(FilenameIndex.getVirtualFilesByName(project, srcName, GlobalSearchScope.projectScope(project)));
    }
  }

  private static void addSourceFilesWithoutSuffixRelative(@NotNull List<VirtualFile> result,
                                                          @NotNull VirtualFile testFileDir,
                                                          @NotNull String srcName,
                                                          @Nullable String sourceFileExtension) {
    if (sourceFileExtension != null) {
      srcName += "." + sourceFileExtension;
    }
    tryAdd(testFileDir.findChild(srcName), result);

    // Steps up one level only when the test sits in a test-named folder, so "test/util.spec.js"
    // also finds "util.js" beside that folder.
    if (ArrayUtil.contains(testFileDir.getName(), TEST_DIR_NAMES)) {
      final VirtualFile dir = testFileDir.getParent();
      if (dir != null && dir.isValid()) {
        tryAdd(dir.findChild(srcName), result);
      }
    }
  }

  private static void tryAdd(@Nullable VirtualFile file, @NotNull List<VirtualFile> result) {
    // Directories and invalidated files are never returned as navigation targets.
    if (file != null && file.isValid() && !file.isDirectory()) {
      result.add(file);
    }
  }

  @Override
  public boolean isTest(@NotNull PsiElement element) {
    final JSFile file = getTestFile(element);
    // Accepts any element inside a JS file; the file itself decides whether it is a test.
    return file != null && file.isTestFile();
  }

  @Nullable
  private static JSFile getTestFile(@NotNull PsiElement element) {
    PsiFile psiFile = element.getContainingFile();
    if (psiFile != null) {
      // The original file is used so that a non-physical copy still resolves to the file that has
      // the virtual file the lookups need.
      psiFile = psiFile.getOriginalFile();
    }
    final JSFile jsFile = ObjectUtils.tryCast(psiFile, JSFile.class);
    return jsFile != null && jsFile.getVirtualFile() != null ? jsFile : null;
  }

  @Nullable
  private static PsiFile getSourceFile(@NotNull PsiElement element) {
    PsiFile psiFile = element.getContainingFile();
    if (psiFile != null) {
      psiFile = psiFile.getOriginalFile();
    }
    if (psiFile == null || psiFile.getVirtualFile() == null) {
      return null;
    }
    // Vue files are accepted even though they are not JSFile instances, matching the "vue" entry
    // in the extension map.
    return psiFile instanceof JSFile || psiFile.getName().endsWith(".vue") ? psiFile : null;
  }

  @NotNull
  private static List<PsiElement> toPsiFiles(@NotNull PsiManager manager, @NotNull List<VirtualFile> testFiles) {
    // Virtual files for which the manager yields no PSI file are dropped rather than returned as
    // nulls.
    return ContainerUtil.filter(ContainerUtil.map(testFiles, manager::findFile), Condition.NOT_NULL);
  }

  @NotNull
  private static List<VirtualFile> sortAndUnique(@NotNull Project project,
                                                 @NotNull Collection<VirtualFile> relatedFiles,
                                                 @NotNull VirtualFile contextFile) {
    final ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(project);
    // Content root of the file navigation started from; a related file "belongs" when its content
    // root equals this one, and two nulls also count as equal.
    final VirtualFile contentRoot = fileIndex.getContentRootForFile(contextFile, true);
    // The HashSet removes duplicate candidates, and the sort below restores a deterministic order.
    final List<Data> dataList = ContainerUtil.map(new HashSet<>(relatedFiles), relatedFile -> {
      final VirtualFile cr = fileIndex.getContentRootForFile(relatedFile, false);
      return new Data(relatedFile, ComparatorUtil.equalsNullable(cr, contentRoot));
    });
    Collections.sort(
      dataList,
      (d1, d2) -> {
        // Files from the same content root come first; ties are then broken by full path, in
        // lexicographic order.
        if (d1.myFromTheSameContentRoot != d2.myFromTheSameContentRoot) {
          return d1.myFromTheSameContentRoot ? -1 : 1;
        }
        return d1.myFile.getPath().compareTo(d2.myFile.getPath());
      }
    );
    return ContainerUtil.map(dataList, data -> data.myFile);
  }

  /**
   * Pairs a candidate with its precomputed same-content-root flag so the comparator does not query
   * the file index repeatedly.
   */
  private static class Data {
    private final VirtualFile myFile;
    private final boolean myFromTheSameContentRoot;

    Data(@NotNull VirtualFile file, boolean fromTheSameContentRoot) {
      myFile = file;
      this.myFromTheSameContentRoot = fromTheSameContentRoot;
    }
  }
}
