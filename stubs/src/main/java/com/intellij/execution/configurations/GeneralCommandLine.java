// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.UserDataHolderBase;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An executable with its parameters, working directory, environment and charset; starts it as an OS process.
 */
public class GeneralCommandLine extends UserDataHolderBase {
  public enum ParentEnvironmentType {NONE, SYSTEM, CONSOLE}

  private String myExePath;
  private File myWorkDirectory;
  private final Map<String, String> myEnvParams = new LinkedHashMap<>();
  private ParentEnvironmentType myParentEnvironmentType = ParentEnvironmentType.CONSOLE;
  private final ParametersList myProgramParams = new ParametersList();
  private Charset myCharset = Charset.defaultCharset();
  private File myInputFile;

  public GeneralCommandLine() {
  }

  public GeneralCommandLine(@NotNull String... command) {
    this(List.of(command));
  }

  public GeneralCommandLine(@NotNull List<String> command) {
    if (!command.isEmpty()) {
      myExePath = command.get(0);
      myProgramParams.addAll(command.subList(1, command.size()));
    }
  }

  @NotNull
  public String getExePath() {
    return myExePath == null ? "" : myExePath;
  }

  public void setExePath(@NotNull String exePath) {
    myExePath = exePath.trim();
  }

  @Nullable
  public File getWorkDirectory() {
    return myWorkDirectory;
  }

  public void setWorkDirectory(@Nullable String path) {
    myWorkDirectory = path == null ? null : new File(path);
  }

  public void setWorkDirectory(@Nullable File workDirectory) {
    myWorkDirectory = workDirectory;
  }

  @NotNull
  public GeneralCommandLine withWorkDirectory(@Nullable String path) {
    setWorkDirectory(path);
    return this;
  }

  @NotNull
  public GeneralCommandLine withWorkDirectory(@Nullable File workDirectory) {
    setWorkDirectory(workDirectory);
    return this;
  }

  /**
   * The variables set on this command line (the parent environment is added when the process starts).
   */
  @NotNull
  public Map<String, String> getEnvironment() {
    return myEnvParams;
  }

  @NotNull
  public GeneralCommandLine withEnvironment(@Nullable Map<String, String> environment) {
    if (environment != null) {
      myEnvParams.putAll(environment);
    }
    return this;
  }

  @NotNull
  public GeneralCommandLine withEnvironment(@NotNull String key, @NotNull String value) {
    myEnvParams.put(key, value);
    return this;
  }

  @NotNull
  public GeneralCommandLine withParentEnvironmentType(@NotNull ParentEnvironmentType type) {
    myParentEnvironmentType = type;
    return this;
  }

  /**
   * The environment this process inherits: the system one, or nothing.
   */
  @NotNull
  public Map<String, String> getParentEnvironment() {
    // CONSOLE gives the same System.getenv() as SYSTEM in this stub; in the IDE CONSOLE can
    // instead take the environment loaded from the user's shell.
    return myParentEnvironmentType == ParentEnvironmentType.NONE ? Collections.emptyMap() : System.getenv();
  }

  public void addParameters(@NotNull String... parameters) {
    myProgramParams.addAll(parameters);
  }

  public void addParameters(@NotNull List<String> parameters) {
    myProgramParams.addAll(parameters);
  }

  public void addParameter(@NotNull String parameter) {
    myProgramParams.add(parameter);
  }

  @NotNull
  public GeneralCommandLine withParameters(@NotNull String... parameters) {
    addParameters(parameters);
    return this;
  }

  @NotNull
  public GeneralCommandLine withParameters(@NotNull List<String> parameters) {
    addParameters(parameters);
    return this;
  }

  @NotNull
  public ParametersList getParametersList() {
    return myProgramParams;
  }

  @NotNull
  public Charset getCharset() {
    return myCharset;
  }

  public void setCharset(@NotNull Charset charset) {
    myCharset = charset;
  }

  @NotNull
  public GeneralCommandLine withCharset(@NotNull Charset charset) {
    setCharset(charset);
    return this;
  }

  @NotNull
  public GeneralCommandLine withInput(@Nullable File file) {
    myInputFile = file;
    return this;
  }

  /**
   * The executable followed by the parameters, quoted where they hold spaces.
   */
  @NotNull
  public String getCommandLineString() {
    return ParametersList.join(getCommandLineList());
  }

  @NotNull
  private List<String> getCommandLineList() {
    List<String> commands = new ArrayList<>();
    commands.add(myExePath != null ? myExePath : "<null>");
    commands.addAll(myProgramParams.getList());
    return commands;
  }

  /**
   * Starts the process in the working directory, with the parent environment (unless none) plus this one's variables.
   */
  @NotNull
  public Process createProcess() throws ExecutionException {
    if (myExePath == null || myExePath.isEmpty()) {
      throw new ExecutionException("Executable is not specified");
    }
    if (myWorkDirectory != null && !myWorkDirectory.isDirectory()) {
      throw new ExecutionException("Cannot start process, the working directory '" + myWorkDirectory + "' does not exist");
    }
    List<String> command = new ArrayList<>();
    command.add(myExePath);
    command.addAll(myProgramParams.getList());
    ProcessBuilder builder = new ProcessBuilder(command);
    // The builder starts with this JVM's own environment for both SYSTEM and CONSOLE, and only
    // NONE clears it.
    Map<String, String> environment = builder.environment();
    if (myParentEnvironmentType == ParentEnvironmentType.NONE) {
      environment.clear();
    }
    environment.putAll(myEnvParams);
    if (myWorkDirectory != null) {
      builder.directory(myWorkDirectory);
    }
    if (myInputFile != null) {
      builder.redirectInput(ProcessBuilder.Redirect.from(myInputFile));
    }
    try {
      return builder.start();
    }
    catch (IOException e) {
      // A start failure becomes a plain ExecutionException here, while the IDE throws its
      // ProcessNotCreatedException subclass, which also carries the command line.
      throw new ExecutionException("Cannot run program \"" + myExePath + "\"" +
                                   (myWorkDirectory != null ? " (in directory \"" + myWorkDirectory + "\")" : "") +
                                   ": " + e.getMessage(), e);
    }
  }

  @Override
  public String toString() {
    return getCommandLineString();
  }
}
