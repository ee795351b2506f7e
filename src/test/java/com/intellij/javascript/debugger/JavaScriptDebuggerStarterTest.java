/*
 * Checks what the first registered JavaScriptDebuggerStarter does when a page served from
 * localhost is debugged for a run configuration. It starts the debugger twice for the same URL and
 * the same stub configuration, then reads the project's run configurations. Exactly one
 * JavaScriptDebugConfiguration must exist, named after the stub with " JavaScript" appended,
 * opening the page and mapping the project folder to the server root.
 */
package com.intellij.javascript.debugger;

import com.intellij.execution.Executor;
import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.ide.browsers.JavaScriptDebuggerStarter;
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration;
import com.intellij.javascript.debugger.execution.RemoteUrlMappingBean;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import example.FolderProject;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.Icon;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JavaScriptDebuggerStarterTest {
  @Test
  void debuggingAPageInTheBrowserCreatesOneConfigurationWithTheProjectMappedToTheServerRoot(@TempDir Path dir) throws Exception {
    HostExample.loaded();
    Project project = new FolderProject(dir);
    @SuppressWarnings("unchecked")
    JavaScriptDebuggerStarter<RunConfiguration, Object> starter =
      (JavaScriptDebuggerStarter<RunConfiguration, Object>)ExtensionPointName.create("com.intellij.javaScriptDebuggerStarter").getExtensionList().get(0);
    RunConfiguration app = runConfiguration("app", project);
    // Starting twice with the same configuration and URL must not add a second debug
    // configuration; the size check below fails if it does.
    starter.start("http://localhost:3000/index.html", app, new Object(), null);
    starter.start("http://localhost:3000/index.html", app, new Object(), null);

    List<RunConfiguration> configurations = RunManager.getInstance(project).getAllConfigurationsList();
    assertEquals(1, configurations.size());
    JavaScriptDebugConfiguration configuration = (JavaScriptDebugConfiguration)configurations.get(0);
    assertEquals("app JavaScript", configuration.getName());
    assertEquals("http://localhost:3000/index.html", configuration.getUri());
    RemoteUrlMappingBean mapping = configuration.getMappings().get(0);
    assertEquals(dir.toString() + " -> http://localhost:3000/", mapping.getLocalFilePath() + " -> " + mapping.getRemoteUrl());
  }

  /**
   * Builds a bare run configuration for the starter to read: only its name and project carry data,
   * every other getter returns null and renaming is ignored.
   */
  private static RunConfiguration runConfiguration(String name, Project project) {
    return new RunConfiguration() {
      @Override
      public ConfigurationFactory getFactory() {
        return null;
      }

      @Override
      public Project getProject() {
        return project;
      }

      @Override
      public void setName(String newName) {
      }

      @Override
      public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
        return null;
      }

      @Override
      public RunProfileState getState(Executor executor, ExecutionEnvironment environment) {
        return null;
      }

      @Override
      public String getName() {
        return name;
      }

      @Override
      public Icon getIcon() {
        return null;
      }
    };
  }
}
