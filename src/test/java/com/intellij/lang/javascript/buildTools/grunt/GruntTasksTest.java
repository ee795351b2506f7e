/*
 * Writes small Gruntfiles into a temp folder, runs the real grunt from target/node-tools on them
 * through GruntService, and checks the alias tasks, core tasks, targets, descriptions and file
 * paths it reports. The fetch helper does the setup in order: it links node_modules into the
 * folder, writes the Gruntfile, wraps the folder in a project, and points that project at the
 * grunt package before fetching. One test needs no grunt run; it parses a Gruntfile and asks
 * GruntfilePsiStructure where a configured target is written.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.buildTools.grunt.codeInsight.GruntfilePsiStructure;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import example.FolderProject;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The tasks of a Gruntfile come from grunt (1.3.0, from target/node-tools) running the plug-in's task
 * "_intellij_grunt_tasks_fetcher" on it, which lists them without running any: the tasks of these Gruntfiles
 * fail when they run.
 */
class GruntTasksTest {
  /**
   * Absolute because it becomes the target of a symbolic link inside the temp folder, where a
   * relative target would be resolved against the link's own folder.
   */
  private static final Path NODE_MODULES = Path.of("target/node-tools/node_modules").toAbsolutePath();

  @TempDir
  Path dir;

  @Test
  void theTasksOfAGruntfileAreListed() throws Exception {
    GruntfileStructure structure = fetch("""
      module.exports = function (grunt) {
        grunt.initConfig({concat: {dist: {src: ['a.js'], dest: 'b.js'}}});
        grunt.registerMultiTask('concat', 'Joins files.', function () { throw new Error('ran'); });
        grunt.registerTask('clean', function () { throw new Error('ran'); });
        grunt.registerTask('build', ['clean', 'concat:dist']);
      };
      """);
    // Only 'build', registered with a list of task names, is an alias; the two tasks registered
    // with functions are core tasks.
    assertEquals("[build <- [clean, concat:dist]]", aliases(structure));
    // The multi-task lists "dist" from initConfig; 'clean', a plain task, has an empty target
    // list.
    assertEquals("[concat, targets: [dist], clean, targets: []]", structure.getCoreTasks().toString());
    assertEquals("Joins files.", structure.findTaskByName("concat").getInfo());
  }

  @Test
  void anAliasOfOneTaskKeepsItsInfoAndAMultiTaskListsTheTargetsGruntRuns() throws Exception {
    GruntfileStructure structure = fetch("""
      module.exports = function (grunt) {
        grunt.initConfig({lint: {options: {strict: true}, _shared: {}, src: {}, test: {}}});
        grunt.registerMultiTask('lint', function () { throw new Error('ran'); });
        grunt.registerTask('default', 'Checks everything.', 'lint');
      };
      """);
    // A single task name given as a string still makes an alias, with a one-element dependency
    // list.
    assertEquals("[default <- [lint]]", aliases(structure));
    assertEquals("Checks everything.", structure.findTaskByName("default").getInfo());
    // Of the four config keys only src and test are reported: "options" and the
    // underscore-prefixed "_shared" are left out.
    assertEquals("[lint, targets: [src, test]]", structure.getCoreTasks().toString());
  }

  @Test
  void aTaskLoadedFromAFolderIsListedWithItsFileAsGruntNamesIt() throws Exception {
    Path tasks = Files.createDirectories(dir.resolve("build-tasks"));
    Files.writeString(tasks.resolve("copy.js"), """
      module.exports = function (grunt) {
        grunt.registerTask('copy', 'Copies files.', function () { throw new Error('ran'); });
      };
      """);
    GruntfileStructure structure = fetch("""
      module.exports = function (grunt) {
        grunt.loadTasks('build-tasks');
      };
      """);
    // relative to the Gruntfile's folder, where grunt runs
    assertEquals("build-tasks/copy.js", structure.findTaskByName("copy").getFilePath());
  }

  @Test
  void aConfiguredTargetIsFoundNextToAConfigKeyWithAComputedName() throws Exception {
    // as the Grunt tool window finds where a target is configured, to open it
    JSFile gruntfile = (JSFile)HostExample.loaded().parse("Gruntfile.js", """
      module.exports = function (grunt) {
        var name = 'copy';
        grunt.initConfig({[name]: {main: {}}, concat: {dist: {src: ['a.js'], dest: 'b.js'}}});
      };
      """);
    // The computed key [name] comes before concat in the object literal, and the lookup must still
    // reach concat's dist property.
    PsiElement target = GruntfilePsiStructure.get(gruntfile).getPsiElementToNavigateTo("concat", "dist");
    assertEquals("dist: {src: ['a.js'], dest: 'b.js'}", target.getText());
  }

  private GruntfileStructure fetch(String gruntfileText) throws Exception {
    HostExample.loaded();
    // Lets grunt resolve its modules from the Gruntfile's folder. createSymbolicLink fails if the
    // link already exists, so fetch can run only once per test.
    Files.createSymbolicLink(dir.resolve("node_modules"), NODE_MODULES);
    Path gruntfile = Files.writeString(dir.resolve("Gruntfile.js"), gruntfileText);
    FolderProject project = new FolderProject(dir);
    // Without this the service would not know which grunt to run for the project.
    GruntUtil.setGruntPackage(project, new NodePackage(NODE_MODULES.resolve("grunt").toString()));
    return GruntService.getInstance().fetchBuildfileStructure(project, LocalFileSystem.getInstance().findFileByIoFile(gruntfile.toFile()));
  }

  private static String aliases(GruntfileStructure structure) {
    // Formats each alias as "name <- [deps]", e.g. "build <- [clean, concat:dist]".
    return structure.getAliasTasks().stream().map(task -> task.getName() + " <- " + task.getDependencies()).collect(Collectors.toList()).toString();
  }
}
