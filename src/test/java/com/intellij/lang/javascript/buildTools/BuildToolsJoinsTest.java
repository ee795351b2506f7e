/*
 * Drives three build-tool features through the host's own entry points: the run-task action's
 * update, the webpack exclude policy, and the console filter that links error lines to files. Each
 * test first calls HostExample.loaded(), and most wrap the JUnit temp folder in a FolderProject so
 * that files written there belong to the project. The private update helper turns the action's
 * Presentation into a short string, so one assertion checks both the enabled and the visible flag.
 */
package com.intellij.lang.javascript.buildTools;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.lang.javascript.buildTools.base.actions.JsbtRunTaskAction;
import com.intellij.lang.javascript.buildTools.gulp.GulpfileManager;
import com.intellij.lang.javascript.buildTools.webpack.WebPackConfig;
import com.intellij.lang.javascript.buildTools.webpack.WebPackConfigManager;
import com.intellij.lang.javascript.buildTools.webpack.WebPackExcludePolicy;
import com.intellij.lang.javascript.buildTools.webpack.WebPackOutput;
import com.intellij.lang.javascript.buildTools.webpack.WebPackResolve;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.impl.DirectoryIndexExcludePolicy;
import com.intellij.openapi.vfs.LocalFileSystem;
import example.FolderProject;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuildToolsJoinsTest {
  /**
   * A fresh folder for each test method, used as the project root and as the base for relative
   * paths.
   */
  @TempDir
  Path dir;

  @Test
  void runTaskActionIsShownOnceABuildToolHasABuildFile() throws Exception {
    HostExample.loaded();
    Project project = new FolderProject(dir);
    JsbtRunTaskAction action = new JsbtRunTaskAction();
    // With no build file registered the action stays enabled but is not shown.
    assertEquals("enabled, hidden", update(action, project));
    Path gulpfile = Files.writeString(dir.resolve("gulpfile.js"), "var gulp = require('gulp');\ngulp.task('build', function() {});\n");
    // The file on disk is turned into a VirtualFile before the Gulp manager registers it, and that
    // registration alone makes the action visible.
    GulpfileManager.getInstance(project).addBuildfile(LocalFileSystem.getInstance().findFileByIoFile(gulpfile.toFile()));
    assertEquals("enabled, visible", update(action, project));
  }

  @Test
  void theWebpackOutputFolderIsExcludedUnlessItsNameHasAPlaceholder() throws Exception {
    HostExample host = HostExample.loaded();
    // Picks the webpack policy out of all registered exclude policies; orElseThrow fails the test
    // if it is not registered.
    DirectoryIndexExcludePolicy policy = ExtensionPointName.create("com.intellij.directoryIndexExcludePolicy").getExtensionList().stream()
      .filter(WebPackExcludePolicy.class::isInstance).map(DirectoryIndexExcludePolicy.class::cast).findFirst().orElseThrow();
    WebPackConfigManager manager = WebPackConfigManager.Companion.instance(host.getProject());
    try {
      // Output path "/p/build" and file name "js/app.js" should exclude the folder part of the
      // name joined to the path, "/p/build/js"; endsWith leaves whatever precedes the path in the
      // URL unchecked.
      manager.setConfig(new WebPackConfig(new WebPackResolve(), new WebPackOutput("/p/build", "js/app.js")));
      String[] urls = policy.getExcludeUrlsForProject();
      assertEquals(1, urls.length);
      assertTrue(urls[0].endsWith("/p/build/js"), urls[0]);
      // With "[name]" in the folder part, the real folder is not known, so nothing is excluded.
      manager.setConfig(new WebPackConfig(new WebPackResolve(), new WebPackOutput("/p/build", "[name]/app.js")));
      assertArrayEquals(new String[0], policy.getExcludeUrlsForProject());
    }
    finally {
      // The manager belongs to the host's shared project, so the config is cleared even when an
      // assertion fails, and later tests do not inherit it.
      manager.setConfig(null);
    }
  }

  @Test
  void aWebpackErrorLineWithAPlainLineAndColumnLinksToTheFile() throws Exception {
    HostExample.loaded();
    Files.createDirectories(dir.resolve("src"));
    Files.writeString(dir.resolve("src/a.ts"), "let a = 1;\n");
    Project project = new FolderProject(dir);
    // as the console of a Grunt, Gulp or npm run passes each output line to its filters
    String line = " @ ./src/a.ts 3:4\n";
    // The end offset passed is line.length(), as if this line were all the console text, so the
    // result's offsets index straight into line.
    Filter.Result result = new TypeScriptErrorConsoleFilter(project, dir.toString()).applyFilter(line, line.length());
    assertNotNull(result);
    Filter.ResultItem item = result.getResultItems().get(0);
    // The link covers the path and the position, but not the "@ " before them or the newline.
    assertEquals("./src/a.ts 3:4", line.substring(item.getHighlightStartOffset(), item.getHighlightEndOffset()));
    OpenFileDescriptor target = ((OpenFileHyperlinkInfo)item.getHyperlinkInfo()).getDescriptor();
    assertEquals("a.ts", target.getFile().getName());
    assertEquals(2, target.getLine());
  }

  /**
   * Builds an event whose data context answers only the PROJECT key, with an empty place and no
   * input event, and reports the two flags, e.g. "enabled, hidden".
   */
  private static String update(JsbtRunTaskAction action, Project project) {
    Presentation presentation = new Presentation();
    action.update(new AnActionEvent(null, id -> CommonDataKeys.PROJECT.getName().equals(id) ? project : null, "", presentation));
    return (presentation.isEnabled() ? "enabled" : "disabled") + ", " + (presentation.isVisible() ? "visible" : "hidden");
  }
}
