/*
 * Feeds the two Gulp task-list parsers the text gulp would print and checks the task names and
 * dependency lists they return as pairs. GulpJsonTaskListParser reads the JSON tree, and
 * GulpPseudoGraphicTaskListParser reads the box-drawing tree. A final test asks GulpService which
 * file names count as gulpfiles, using empty files made by the file helper.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The task list comes from running gulp on the gulpfile ("gulp --tasks-json" from gulp 4 on, "gulp --tasks" before):
 * the tests give the plug-in's parsers what gulp prints for a small gulpfile.
 */
class GulpTasksTest {
  @Test
  void tasksJsonOfGulp4GivesTheTaskNames() throws Exception {
    String printed = """
      [10:15:02] Requiring external module @babel/register
      {"label":"Tasks for ~/app/gulpfile.js","nodes":[
        {"label":"clean","type":"task","nodes":[]},
        {"label":"build","type":"task","nodes":[{"label":"<series>","type":"function","branch":true,"nodes":[]}]},
        {"label":"default","type":"task","nodes":[]}]}
      """;
    // The log line before the JSON is skipped. Nested function nodes such as "<series>" are not
    // turned into dependencies, so every task gets an empty list.
    assertEquals("[<clean,[]>, <build,[]>, <default,[]>]", GulpJsonTaskListParser.INSTANCE.parseTaskList(printed).toString());
  }

  @Test
  void taskTreeOfGulp3GivesTheTasksWithTheirDependencies() throws Exception {
    String printed = """
      [10:15:02] Using gulpfile ~/app/gulpfile.js
      [10:15:02] Tasks for ~/app/gulpfile.js
      [10:15:02] ├── clean
      [10:15:02] ├─┬ build
      [10:15:02] │ ├── clean
      [10:15:02] │ └── scripts
      [10:15:02] └─┬ default
      [10:15:02]   └── build
      """;
    // Timestamps are stripped. Each top-level entry ("├──", "├─┬", "└─┬") is a task, and the
    // indented entries under it become its dependencies in order.
    assertEquals("[<clean,[]>, <build,[clean, scripts]>, <default,[build]>]",
                 GulpPseudoGraphicTaskListParser.INSTANCE.parseTaskList(printed).toString());
  }

  @Test
  void tasksJsonSkipsOtherTextAndNodesThatAreNoTasks() throws Exception {
    // a brace in a warning before the list is tried first and given up
    String printed = """
      (node:4121) Warning: {deprecated} use of fs.Stats
      {"label":"Tasks","nodes":[{"label":"lint","type":"task"},{"label":"helper","type":"function"},"stray",{"type":"task"}]}
      """;
    // Only the first node survives: "helper" is a function, "stray" is not an object, and the last
    // node has no label.
    List<Pair<String, List<String>>> tasks = GulpJsonTaskListParser.INSTANCE.parseTaskList(printed);
    assertEquals("[<lint,[]>]", tasks.toString());
  }

  @Test
  void outputWithoutTheListIsAnError() {
    // Output with no JSON at all gives "No JSON found"; JSON that starts but cannot be parsed
    // gives "Failed to parse JSON".
    GulpTaskListParseException noJson = assertThrows(GulpTaskListParseException.class, () ->
      GulpJsonTaskListParser.INSTANCE.parseTaskList("[10:15:02] No gulpfile found\n"));
    assertEquals("No JSON found", noJson.getMessage());
    GulpTaskListParseException broken = assertThrows(GulpTaskListParseException.class, () ->
      GulpJsonTaskListParser.INSTANCE.parseTaskList("{\"nodes\": [{\"label\": \"build\", \"type\": }"));
    assertEquals("Failed to parse JSON", broken.getMessage());
  }

  @Test
  void taskTreeEndsAtTheFirstOtherLineAndKeepsTheFirstPlaceOfARepeatedTask() throws Exception {
    String printed = """
      ├── clean
      ├─┬ build
      │ └── clean
      [10:15:03] Finished listing
      └─┬ clean
        └── prepare
      """;
    // clean appears twice at top level. The expected list names it once, in its first place before
    // build, with prepare, the dependency from its later entry.
    assertEquals("[<clean,[prepare]>, <build,[clean]>]", GulpPseudoGraphicTaskListParser.INSTANCE.parseTaskList(printed).toString());
  }

  @Test
  void gulpfilesAreFoundByNameOrAsTheIndexOfAGulpfileDirectory(@TempDir Path dir) throws Exception {
    HostExample.loaded();
    GulpService service = GulpService.getInstance();
    // Names match regardless of the first letter's case and with a ".babel" part, e.g.
    // Gulpfile.babel.ts.
    assertTrue(service.isBuildfile(file(dir, "gulpfile.js")));
    assertTrue(service.isBuildfile(file(dir, "Gulpfile.babel.ts")));
    // index.js counts only inside a folder named gulpfile.js. The next three files, a plain
    // index.js and the .json and .mjs names, are rejected.
    assertTrue(service.isBuildfile(file(dir, "tasks/gulpfile.js/index.js")));
    assertFalse(service.isBuildfile(file(dir, "src/index.js")));
    assertFalse(service.isBuildfile(file(dir, "gulpfile.json")));
    assertFalse(service.isBuildfile(file(dir, "gulpfile.mjs")));
  }

  /**
   * Creates an empty file, making any missing parent folders, and returns it as a VirtualFile so
   * the service sees a real file.
   */
  private static VirtualFile file(Path dir, String relativePath) throws Exception {
    Path path = dir.resolve(relativePath);
    Files.createDirectories(path.getParent());
    Files.writeString(path, "");
    return LocalFileSystem.getInstance().findFileByIoFile(path.toFile());
  }
}
