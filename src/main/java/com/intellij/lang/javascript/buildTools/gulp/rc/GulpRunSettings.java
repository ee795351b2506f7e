/*
 * Holds an immutable set of options for running gulp tasks under Node.js: interpreter reference,
 * Node options, gulpfile path, task list, arguments, environment variables and an env-format flag.
 * Instances are made through the nested Builder, whose defaults are the project interpreter
 * reference, empty strings, no tasks and the default environment, and whose build passes the
 * builder itself to the constructor. builder(settings) seeds a new Builder from existing settings
 * so a changed copy can be made. The constructor stores the gulpfile path in both system-dependent
 * and system-independent forms, and getGulpfile resolves the latter to a local file.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import com.google.common.collect.ImmutableList;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpRunSettings {
  @NotNull private final NodeJsInterpreterRef myInterpreterRef;
  @NotNull private final String myNodeOptions;
  @NotNull private final String myGulpfilePath;
  @NotNull private final String myGulpfileSystemIndependentPath;
  @NotNull private final List<String> myTasks;
  @NotNull private final String myArguments;
  @NotNull private final EnvironmentVariablesData myEnvData;
  private final boolean myNewEnvFormat;

  public GulpRunSettings(@NotNull Builder builder) {
    myInterpreterRef = builder.myInterpreterRef;
    myNodeOptions = builder.myNodeOptions;
    // Both path fields come from the same builder string; the dependent form is what
    // getGulpfilePath returns and what equals and hashCode compare, while the independent form is
    // used for file lookup.
    myGulpfilePath = FileUtil.toSystemDependentName(builder.myGulpfilePath);
    myGulpfileSystemIndependentPath = FileUtil.toSystemIndependentName(builder.myGulpfilePath);
    // Copying the list means later changes to a list passed into the builder cannot alter these
    // settings.
    myTasks = ImmutableList.copyOf(builder.myTasks);
    myArguments = builder.myArguments;
    myEnvData = builder.myEnvData;
    myNewEnvFormat = builder.myNewEnvFormat;
  }

  @NotNull
  public NodeJsInterpreterRef getInterpreterRef() {
    return myInterpreterRef;
  }

  @NotNull
  public String getNodeOptions() {
    return myNodeOptions;
  }

  @NotNull
  public String getGulpfilePath() {
    return myGulpfilePath;
  }

  @Nullable
  public VirtualFile getGulpfile() {
    // The builder defaults the path to an empty string, so unset settings give null here instead
    // of attempting a lookup.
    if (myGulpfileSystemIndependentPath.isEmpty()) {
      return null;
    }
    VirtualFile gulpfile = LocalFileSystem.getInstance().findFileByPath(myGulpfileSystemIndependentPath);
    // A path that exists but names a directory is treated the same as a missing file, so callers
    // get either a regular file or null.
    return gulpfile != null && !gulpfile.isDirectory() ? gulpfile : null;
  }

  @NotNull
  public String getGulpfileSystemIndependentPath() {
    return myGulpfileSystemIndependentPath;
  }

  @NotNull
  public EnvironmentVariablesData getEnvData() {
    return myEnvData;
  }

  public boolean isNewEnvFormat() {
    return myNewEnvFormat;
  }

  @NotNull
  public List<String> getTasks() {
    return myTasks;
  }

  @NotNull
  public String getArguments() {
    return myArguments;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GulpRunSettings that = (GulpRunSettings)o;

    // Equality and hash leave out the env-format flag, so settings differing only in it compare
    // equal; equals and hashCode must keep covering the same fields.
    if (!myInterpreterRef.getReferenceName().equals(that.myInterpreterRef.getReferenceName())) return false;
    if (!myEnvData.equals(that.myEnvData)) return false;
    if (!myNodeOptions.equals(that.myNodeOptions)) return false;
    if (!myGulpfilePath.equals(that.myGulpfilePath)) return false;
    if (!myTasks.equals(that.myTasks)) return false;
    return myArguments.equals(that.myArguments);
  }

  @Override
  public int hashCode() {
    int result = myGulpfilePath.hashCode();
    // Uses the interpreter's reference name, matching equals, so equal settings keep equal hash
    // codes.
    result = 31 * result + myInterpreterRef.getReferenceName().hashCode();
    result = 31 * result + myNodeOptions.hashCode();
    result = 31 * result + myTasks.hashCode();
    result = 31 * result + myArguments.hashCode();
    result = 31 * result + myEnvData.hashCode();
    return result;
  }

  @NotNull
  public static Builder builder(@NotNull GulpRunSettings settings) {
    return new Builder(settings);
  }

  /**
   * Mutable and not synchronized; each setter except setNewEnvFormat returns the builder so calls
   * can be chained before build.
   */
  public static class Builder {
    @NotNull private NodeJsInterpreterRef myInterpreterRef;
    @NotNull private String myNodeOptions;
    @NotNull private String myGulpfilePath;
    @NotNull private List<String> myTasks;
    @NotNull private String myArguments;
    @NotNull private EnvironmentVariablesData myEnvData;
    private boolean myNewEnvFormat;

    public Builder() {
      myInterpreterRef = NodeJsInterpreterRef.createProjectRef();
      myNodeOptions = "";
      myGulpfilePath = "";
      myTasks = Collections.emptyList();
      myArguments = "";
      myEnvData = EnvironmentVariablesData.DEFAULT;
      myNewEnvFormat = true;
    }

    /**
     * Copying builder: starts from the defaults and then takes values from settings.
     */
    public Builder(@NotNull GulpRunSettings settings) {
      myInterpreterRef = NodeJsInterpreterRef.createProjectRef();
      myNodeOptions = "";
      myGulpfilePath = "";
      myTasks = Collections.emptyList();
      myArguments = "";
      myEnvData = EnvironmentVariablesData.DEFAULT;
      myNewEnvFormat = true;

      // Each field set above is overwritten here, so the copy depends only on the source settings;
      // the path taken is the system-dependent form, which the constructor normalizes again.
      myNodeOptions = settings.getNodeOptions();
      myGulpfilePath = settings.getGulpfilePath();
      myTasks = ImmutableList.copyOf(settings.getTasks());
      myEnvData = settings.getEnvData();
      myNewEnvFormat = settings.isNewEnvFormat();
      myInterpreterRef = settings.getInterpreterRef();
      myArguments = settings.getArguments();
    }

    @NotNull
    public Builder setInterpreterRef(@NotNull NodeJsInterpreterRef interpreterRef) {
      myInterpreterRef = interpreterRef;
      return this;
    }

    @NotNull
    public Builder setNodeOptions(@Nullable String nodeOptions) {
      // Null becomes an empty string, which keeps the fields non-null for equals and hashCode.
      myNodeOptions = StringUtil.notNullize(nodeOptions);
      return this;
    }

    @NotNull
    public Builder setGulpfilePath(@Nullable String gulpfilePath) {
      myGulpfilePath = StringUtil.notNullize(gulpfilePath);
      return this;
    }

    @NotNull
    public Builder setTasks(@NotNull List<String> tasks) {
      myTasks = ImmutableList.copyOf(tasks);
      return this;
    }

    @NotNull
    public Builder setArguments(@NotNull String arguments) {
      myArguments = arguments;
      return this;
    }

    @NotNull
    public Builder setEnvData(@NotNull EnvironmentVariablesData envData) {
      myEnvData = envData;
      return this;
    }

    /**
     * Returns void, so this call cannot sit in a chain of setter calls.
     */
    public void setNewEnvFormat(boolean newEnvFormat) {
      myNewEnvFormat = newEnvFormat;
    }

    @NotNull
    public GulpRunSettings build() {
      return new GulpRunSettings(this);
    }
  }
}
