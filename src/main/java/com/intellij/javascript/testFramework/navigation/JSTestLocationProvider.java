package com.intellij.javascript.testFramework.navigation;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.testframework.sm.runner.SMTestLocator;
import com.intellij.javascript.testFramework.AbstractTestFileStructure;
import com.intellij.javascript.testFramework.AbstractTestFileStructureBuilder;
import com.intellij.javascript.testFramework.AbstractTestStructureElement;
import com.intellij.javascript.testFramework.JsTestFileIndexingHandler;
import com.intellij.javascript.testFramework.util.EscapeUtils;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the suites and tests of the location URLs JavaScript test runners report: "file://&lt;path&gt;",
 * "suite://&lt;names&gt;" and "test://&lt;names&gt;", the names (suites outermost first, then the test) joined
 * with '.' as {@link EscapeUtils} does. With the test file path first among the names, the suite or test is looked
 * up in that file.
 */
public class JSTestLocationProvider implements SMTestLocator {
  private static final String FILE_PROTOCOL = "file";
  private static final String SUITE_PROTOCOL = "suite";
  private static final String TEST_PROTOCOL = "test";

  /**
   * When false, suite and test URLs resolve to nothing.
   */
  private final boolean myLocationUrlStartedWithTestFilePath;

  public JSTestLocationProvider(boolean locationUrlStartedWithTestFilePath) {
    myLocationUrlStartedWithTestFilePath = locationUrlStartedWithTestFilePath;
  }

  public boolean isLocationUrlStartedWithTestFilePath() {
    return myLocationUrlStartedWithTestFilePath;
  }

  @NotNull
  @Override
  public List<Location> getLocation(@NotNull String protocol,
                                    @NotNull String path,
                                    @NotNull Project project,
                                    @NotNull GlobalSearchScope scope) {
    PsiElement element = null;
    if (FILE_PROTOCOL.equals(protocol)) {
      element = findFile(project, path);
    }
    else if ((SUITE_PROTOCOL.equals(protocol) || TEST_PROTOCOL.equals(protocol)) && myLocationUrlStartedWithTestFilePath) {
      // Dots in the path must be escaped, e.g. "/p/a\.spec\.js.Calc.adds" gives "/p/a.spec.js",
      // "Calc" and "adds".
      List<String> names = EscapeUtils.split(path, '.');
      // split always returns at least one name, so the first one is always there.
      PsiFile file = findFile(project, names.get(0));
      if (file instanceof JSFile && names.size() > 1) {
        element = findTestElement((JSFile)file, names.subList(1, names.size()), TEST_PROTOCOL.equals(protocol));
      }
      // A suite or test that cannot be found falls back to its file, or to nothing when the file
      // is missing too.
      if (element == null) {
        element = file;
      }
    }
    if (element == null) {
      return Collections.emptyList();
    }
    return Collections.<Location>singletonList(PsiLocation.fromPsiElement(element));
  }

  @Nullable
  private static PsiFile findFile(@NotNull Project project, @NotNull String path) {
    // Directories, invalid files and paths with no file give null.
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(FileUtil.toSystemIndependentName(path));
    return file == null || !file.isValid() || file.isDirectory() ? null : PsiManager.getInstance(project).findFile(file);
  }

  @Nullable
  private static PsiElement findTestElement(@NotNull JSFile file, @NotNull List<String> names, boolean test) {
    // The first builder whose structure holds a match decides; later builders are not asked.
    for (AbstractTestFileStructureBuilder<? extends AbstractTestFileStructure> builder : JsTestFileIndexingHandler.getFileStructureBuilders()) {
      AbstractTestFileStructure structure = builder.fetchCachedTestFileStructure(file);
      PsiElement element = findElement(structure.getChildren(), names, 0, test);
      if (element != null) {
        return element;
      }
    }
    return null;
  }

  @Nullable
  private static PsiElement findElement(@NotNull List<AbstractTestStructureElement<?>> candidates,
                                        @NotNull List<String> names,
                                        int index,
                                        boolean test) {
    // The caller passes at least one name, so index never starts past the end.
    String name = names.get(index);
    boolean last = index == names.size() - 1;
    for (AbstractTestStructureElement<?> candidate : candidates) {
      if (!name.equals(candidate.getName())) continue;
      if (last) {
        // On the last name a test URL needs a non-suite and a suite URL a suite; a same-named
        // element of the other kind is skipped.
        if (candidate.isSuite() != test) {
          return candidate.getEnclosingPsiElement();
        }
      }
      else if (candidate.isSuite()) {
        PsiElement found = findElement(candidate.getChildren(), names, index + 1, test);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
