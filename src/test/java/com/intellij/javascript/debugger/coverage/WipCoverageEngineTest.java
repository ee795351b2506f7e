/*
 * Checks the coverage engine that is a WipCoverageEngine against Jest run configurations. The
 * engine, and the runner that accepts it, are looked up among the host's registered extensions;
 * configurations are Jest templates in a FolderProject over a temporary directory, launched
 * through executors reporting the id "Run" or "Coverage". The first test writes an LCOV report
 * where the run state says it lies and reads it back through the suite; the second shows that a
 * plain run gets no suite and that the engine does not apply to a JavaScript debug configuration.
 */
package com.intellij.javascript.debugger.coverage;

import com.intellij.coverage.CoverageDataManager;
import com.intellij.coverage.CoverageEngine;
import com.intellij.coverage.CoverageRunner;
import com.intellij.coverage.CoverageSuite;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.debugger.execution.JavascriptDebugConfigurationType;
import com.intellij.javascript.jest.JestConfigurationType;
import com.intellij.javascript.jest.JestRunConfiguration;
import com.intellij.javascript.jest.JestRunProfileState;
import com.intellij.javascript.jest.JestRunSettings;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.rt.coverage.data.ProjectData;
import example.FolderProject;
import example.HostExample;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WipCoverageEngineTest {
  @TempDir
  Path dir;

  @Test
  void theLcovReportOfAJestRunWithCoverageIsReadIntoTheLineHitsOfItsFiles() throws Exception {
    Project project = project();
    CoverageEngine engine = engine();
    JestRunConfiguration configuration = jest(project);
    assertTrue(engine.isApplicableTo(configuration));
    // Launching with the "Coverage" id gives a state that carries a coverage run, whose lcov file
    // the suite reads.
    JestRunProfileState state = (JestRunProfileState)environment(project, configuration, "Coverage").getState();
    CoverageSuite suite = engine.createCoverageSuite(runner(engine), state);

    // what Jest writes with the options of the run: a file by its path relative to the working directory, one absolute
    File lcov = state.getCoverageRunState().getLcovFile();
    Files.writeString(lcov.toPath(), "SF:src/a.js\nDA:1,3\nDA:2,0\nend_of_record\n" +
                                     "SF:" + dir.resolve("b.js") + "\nFN:1,run\nDA:4,1\nend_of_record\n");
    ProjectData data = suite.getCoverageData(CoverageDataManager.getInstance(project));
    // Each SF record becomes one class entry, and the relative path must come out resolved against
    // the working directory.
    assertEquals(2, data.getClasses().size());
    assertEquals(3, hits(data, "src/a.js", 1));
    assertEquals(0, hits(data, "src/a.js", 2));
    assertEquals(1, hits(data, "b.js", 4));
    assertInstanceOf(WipCoverageAnnotator.class, engine.getCoverageAnnotator(project));
  }

  @Test
  void onlyAJestRunStartedWithCoverageHasASuite() throws Exception {
    Project project = project();
    CoverageEngine engine = engine();
    JestRunConfiguration configuration = jest(project);
    // Under the "Run" id the same applicable configuration yields no suite.
    assertNull(engine.createCoverageSuite(runner(engine), environment(project, configuration, "Run").getState()));
    RunConfiguration debug = JavascriptDebugConfigurationType.getTypeInstance().createTemplateConfiguration(project);
    assertFalse(engine.isApplicableTo(debug));
  }

  private Project project() throws Exception {
    HostExample.loaded();
    return new FolderProject(dir);
  }

  /**
   * A Jest template configuration whose Jest package path lies under node_modules of the temporary
   * directory, which is also its working directory; nothing is written at that package path.
   */
  private JestRunConfiguration jest(Project project) {
    JestRunConfiguration configuration = (JestRunConfiguration)JestConfigurationType.getInstance().createTemplateConfiguration(project);
    configuration.setRunSettings(JestRunSettings.builder()
                                   .setJestPackage(new NodePackage(dir.resolve("node_modules/jest").toString()))
                                   .setWorkingDir(dir.toString())
                                   .build());
    return configuration;
  }

  /**
   * Picks the first registered coverage engine that is a WipCoverageEngine, and fails with
   * NoSuchElementException when there is none.
   */
  private static CoverageEngine engine() {
    return ExtensionPointName.<CoverageEngine>create("com.intellij.coverageEngine").getExtensionList().stream()
      .filter(WipCoverageEngine.class::isInstance).findFirst().orElseThrow();
  }

  /** The runner that the host reads the engine's suites with. */
  private static CoverageRunner runner(CoverageEngine engine) {
    return ExtensionPointName.<CoverageRunner>create("com.intellij.coverageRunner").getExtensionList().stream()
      .filter(runner -> runner.acceptsCoverageEngine(engine)).findFirst().orElseThrow();
  }

  /** A launch of the configuration by the executor of the id: "Run", or "Coverage" that the host runs with coverage. */
  private static ExecutionEnvironment environment(Project project, RunConfiguration configuration, String executorId) {
    // A default run executor that reports the given id, so one executor class serves both the
    // plain and the coverage launch.
    Executor executor = new DefaultRunExecutor() {
      @NotNull
      @Override
      public String getId() {
        return executorId;
      }
    };
    return new ExecutionEnvironment(executor, null, null, project, configuration, null);
  }

  /**
   * Reads the hit count of one line from the entry keyed by the file's absolute path under the
   * temporary directory.
   */
  private int hits(ProjectData data, String path, int line) {
    return data.getClassData(dir.resolve(path).toString()).getLineData(line).getHits();
  }
}
