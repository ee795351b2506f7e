// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.plugins.watcher.model;

import com.intellij.tools.FilterInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings of one file watcher task: what program runs on which files, and where its output goes.
 */
public class TaskOptions implements Cloneable {
  private String myName = "";
  private String myDescription;
  private String myFileExtension;
  private String myScopeName;
  private String myProgram = "";
  private String myArguments = "";
  private String myWorkingDir = "";
  private String myOutput = "";
  private boolean myOutputFromStdout;
  private boolean myTrackOnlyRoot;
  private FilterInfo[] myOutputFilters = new FilterInfo[0];

  public TaskOptions() {
  }

  @NotNull
  public String getName() {
    return myName;
  }

  public void setName(@NotNull String name) {
    myName = name;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  public void setDescription(@Nullable String description) {
    myDescription = description;
  }

  public String getFileExtension() {
    return myFileExtension;
  }

  public void setFileExtension(String fileExtension) {
    myFileExtension = fileExtension;
  }

  public String getScopeName() {
    return myScopeName;
  }

  public void setScopeName(String scopeName) {
    myScopeName = scopeName;
  }

  @NotNull
  public String getProgram() {
    return myProgram;
  }

  public void setProgram(@NotNull String program) {
    myProgram = program;
  }

  @NotNull
  public String getArguments() {
    return myArguments;
  }

  public void setArguments(@NotNull String arguments) {
    myArguments = arguments;
  }

  @NotNull
  public String getWorkingDir() {
    return myWorkingDir;
  }

  public void setWorkingDir(@NotNull String workingDir) {
    myWorkingDir = workingDir;
  }

  @NotNull
  public String getOutput() {
    return myOutput;
  }

  public void setOutput(@NotNull String output) {
    myOutput = output;
  }

  public boolean isOutputFromStdout() {
    return myOutputFromStdout;
  }

  public void setOutputFromStdout(boolean outputFromStdout) {
    myOutputFromStdout = outputFromStdout;
  }

  public boolean isTrackOnlyRoot() {
    return myTrackOnlyRoot;
  }

  public void setTrackOnlyRoot(boolean trackOnlyRoot) {
    myTrackOnlyRoot = trackOnlyRoot;
  }

  @NotNull
  public FilterInfo[] getOutputFilters() {
    return myOutputFilters;
  }

  public void setOutputFilters(@NotNull FilterInfo[] outputFilters) {
    myOutputFilters = outputFilters;
  }
}
