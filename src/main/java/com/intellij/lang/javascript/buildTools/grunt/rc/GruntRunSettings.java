/*
 * Holds an immutable set of Grunt run settings (Node interpreter reference, Node options,
 * Gruntfile path, task list, arguments and environment variables) and stores them to and loads
 * them from a JDOM element. Instances are created only through the nested Builder, which starts
 * either from defaults or from a copy of an existing instance. readFromXml fills a Builder from
 * stored fields, and writeToXml writes them back. The myNewEnvFormat flag is carried from reading
 * to writing and picks between two storage layouts for environment variables.
 */
package com.intellij.lang.javascript.buildTools.grunt.rc;

import com.google.common.collect.ImmutableList;
import com.intellij.execution.configuration.EnvironmentVariablesComponent;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.execution.ParametersListUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("deprecation")
public class GruntRunSettings {
  private static final String TAG_NODE_INTERPRETER = "node-interpreter";
  private static final String TAG_NODE_OPTIONS = "node-options";
  private static final String TAG_GRUNTFILE = "gruntfile";
  private static final String TAG_TASKS = "tasks";
  private static final String TAG_TASK = "task";
  private static final String TAG_ARGUMENTS = "arguments";
  private static final String TAG_FORCE_EXECUTION = "force";
  private static final String TAG_VERBOSE_MODE = "verbose";
  private static final String TAG_PASS_PARENT_ENV_VARS = "pass-parent-env-vars";
  private final NodeJsInterpreterRef myInterpreterRef;
  private final String myNodeOptions;
  private final String myGruntfilePath;
  /**
   * Forward-slash form of the Gruntfile path, computed once from the system-dependent form and
   * used for the file-system lookup.
   */
  private final String myGruntfileSystemIndependentPath;
  private final List<String> myTasks;
  private final String myArguments;
  private final EnvironmentVariablesData myEnvData;
  /**
   * True when environment data uses EnvironmentVariablesData's own layout. It is left out of
   * equals and hashCode, so two settings that differ only in storage layout compare equal.
   */
  private final boolean myNewEnvFormat;

  public GruntRunSettings(@NotNull Builder builder) {
    myInterpreterRef = builder.myInterpreterRef;
    myNodeOptions = builder.myNodeOptions;
    // Normalizes separators, so on Windows "a/b" becomes "a\b" here and the next line turns it
    // back into "a/b".
    myGruntfilePath = FileUtil.toSystemDependentName(builder.myGruntfilePath);
    myGruntfileSystemIndependentPath = FileUtil.toSystemIndependentName(myGruntfilePath);
    // Copies into an immutable list so later changes to the builder's list cannot reach this
    // instance. Guava's copyOf rejects null elements.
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
  public String getGruntfilePath() {
    return myGruntfilePath;
  }

  @Nullable
  public VirtualFile getGruntfile() {
    // Returns null when no file is found at the stored path, for example when the path is empty or
    // the file was deleted.
    return LocalFileSystem.getInstance().findFileByPath(myGruntfileSystemIndependentPath);
  }

  @NotNull
  public String getGruntfileSystemIndependentPath() {
    return myGruntfileSystemIndependentPath;
  }

  @NotNull
  public List<String> getTasks() {
    return myTasks;
  }

  @NotNull
  public String getArguments() {
    return myArguments;
  }

  @NotNull
  public EnvironmentVariablesData getEnvData() {
    return myEnvData;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GruntRunSettings that = (GruntRunSettings)o;

    // The interpreter is compared by reference name rather than object identity. The Gruntfile
    // path is compared in its system-dependent form.
    return myInterpreterRef.getReferenceName().equals(that.myInterpreterRef.getReferenceName()) &&
           myNodeOptions.equals(that.myNodeOptions) &&
           myGruntfilePath.equals(that.myGruntfilePath) &&
           myTasks.equals(that.myTasks) &&
           myArguments.equals(that.myArguments) &&
           myEnvData.equals(that.myEnvData);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, including the interpreter's reference name, so equal
    // settings hash alike.
    int result = myGruntfilePath.hashCode();
    result = 31 * result + myInterpreterRef.getReferenceName().hashCode();
    result = 31 * result + myNodeOptions.hashCode();
    result = 31 * result + myTasks.hashCode();
    result = 31 * result + myArguments.hashCode();
    result = 31 * result + myEnvData.hashCode();
    return result;
  }

  /**
   * Empty Node options, Gruntfile path and arguments are omitted entirely. readFromXml turns an
   * absent field back into "", so a round trip preserves them.
   */
  public void writeToXml(@NotNull Element parent) {
    JDOMExternalizerUtil.writeCustomField(parent, TAG_NODE_INTERPRETER, myInterpreterRef.getReferenceName());
    if (!myNodeOptions.isEmpty()) {
      JDOMExternalizerUtil.writeCustomField(parent, TAG_NODE_OPTIONS, myNodeOptions);
    }
    if (!myGruntfilePath.isEmpty()) {
      // Stored with forward slashes so the saved path reads the same on any operating system.
      JDOMExternalizerUtil.writeCustomField(parent, TAG_GRUNTFILE, FileUtil.toSystemIndependentName(myGruntfilePath));
    }
    writeTasks(parent);
    if (!myArguments.isEmpty()) {
      JDOMExternalizerUtil.writeCustomField(parent, TAG_ARGUMENTS, myArguments);
    }
    // Writes in whichever layout the settings were read from, so data loaded in the older layout
    // is saved back in that layout.
    if (myNewEnvFormat) {
      myEnvData.writeExternal(parent);
    }
    else {
      JDOMExternalizerUtil.writeCustomField(parent, TAG_PASS_PARENT_ENV_VARS, Boolean.toString(myEnvData.isPassParentEnvs()));
      EnvironmentVariablesComponent.writeExternal(parent, myEnvData.getEnvs());
    }
    // Also store the --force/--verbose flags as separate fields for the older format
    List<String> args = ParametersListUtil.parse(myArguments);
    // Matches whole parsed tokens only: "--force --stack" contains "--force", but "--forced" does
    // not.
    if (args.contains("--force")) {
      JDOMExternalizerUtil.writeCustomField(parent, TAG_FORCE_EXECUTION, Boolean.TRUE.toString());
    }
    if (args.contains("--verbose")) {
      JDOMExternalizerUtil.writeCustomField(parent, TAG_VERBOSE_MODE, Boolean.TRUE.toString());
    }
  }

  private void writeTasks(@NotNull Element parent) {
    // With no tasks, no tasks element is written; readTasks returns an empty list when that
    // element is missing.
    if (myTasks.isEmpty()) return;

    Element tasksElement = new Element(TAG_TASKS);
    JDOMExternalizerUtil.addChildrenWithValueAttribute(tasksElement, TAG_TASK, myTasks);
    parent.addContent(tasksElement);
  }

  @NotNull
  public static GruntRunSettings readFromXml(@Nullable Element parent) {
    Builder builder = new Builder();
    // A null element yields pure defaults: project interpreter ref, empty strings, no tasks,
    // DEFAULT env data and the new format.
    if (parent == null) return builder.build();

    String interpreterRefName = JDOMExternalizerUtil.readCustomField(parent, TAG_NODE_INTERPRETER);
    // A missing interpreter field falls back to the project-level interpreter reference.
    NodeJsInterpreterRef interpreterRef = createInterpreterRef(interpreterRefName);
    builder.setInterpreterRef(interpreterRef);

    builder.setNodeOptions(StringUtil.notNullize(JDOMExternalizerUtil.readCustomField(parent, TAG_NODE_OPTIONS)));
    builder.setGruntfilePath(StringUtil.notNullize(JDOMExternalizerUtil.readCustomField(parent, TAG_GRUNTFILE)));
    builder.setTasks(readTasks(parent));
    boolean forceExecution = readBoolean(parent, TAG_FORCE_EXECUTION, false);
    boolean verboseMode = readBoolean(parent, TAG_VERBOSE_MODE, false);
    String readArgs = JDOMExternalizerUtil.readCustomField(parent, TAG_ARGUMENTS);
    // Without stored arguments, rebuild them from the separate force/verbose flags
    if (readArgs == null && (forceExecution || verboseMode)) {
      // When an arguments field exists, the flags are ignored. Otherwise, for example, force=true
      // and verbose=true produce "--force --verbose", while verbose alone produces "--verbose".
      if (forceExecution) {
        readArgs = "--force";
      }
      if (verboseMode) {
        if (readArgs == null) {
          readArgs = "--verbose";
        }
        else {
          readArgs = readArgs + " --verbose";
        }
      }
    }
    builder.setArguments(StringUtil.notNullize(readArgs));
    String oldPassParentEnvsStr = JDOMExternalizerUtil.readCustomField(parent, TAG_PASS_PARENT_ENV_VARS);
    EnvironmentVariablesData envData;
    // The presence of the pass-parent field is what marks the older environment layout.
    if (oldPassParentEnvsStr == null) {
      envData = EnvironmentVariablesData.readExternal(parent);
    }
    else {
      Map<String, String> envVars = new LinkedHashMap<>();
      EnvironmentVariablesComponent.readExternal(parent, envVars);
      // If the stored pass-parent value is neither "true" nor "false", it defaults to passing
      // parent variables.
      envData = EnvironmentVariablesData.create(envVars, readBoolean(parent, TAG_PASS_PARENT_ENV_VARS, true));
    }
    // Recorded so that writeToXml later chooses the matching layout.
    builder.myNewEnvFormat = oldPassParentEnvsStr == null;
    builder.setEnvData(envData);
    return builder.build();
  }

  private static NodeJsInterpreterRef createInterpreterRef(@Nullable String interpreterRefName) {
    if (interpreterRefName != null) {
      return NodeJsInterpreterRef.create(interpreterRefName);
    }
    return NodeJsInterpreterRef.createProjectRef();
  }

  /**
   * Recognizes only the exact lowercase strings "true" and "false". Anything else, including
   * "TRUE" or a missing field, gives defaultValue.
   */
  private static boolean readBoolean(@NotNull Element parent, @NotNull String childTag, boolean defaultValue) {
    String value = JDOMExternalizerUtil.readCustomField(parent, childTag);
    if (Boolean.toString(true).equals(value)) return true;
    if (Boolean.toString(false).equals(value)) return false;

    return defaultValue;
  }

  @NotNull
  private static List<String> readTasks(@NotNull Element parent) {
    // Only the first tasks child is read; task values come from the value attributes of its task
    // children.
    Element tasksElement = parent.getChild(TAG_TASKS);
    if (tasksElement != null) {
      return JDOMExternalizerUtil.getChildrenValueAttributes(tasksElement, TAG_TASK);
    }
    return Collections.emptyList();
  }

  @NotNull
  public static Builder builder(@NotNull GruntRunSettings settings) {
    return new Builder(settings);
  }

  /**
   * Mutable accumulator for settings. Each setter returns this so calls can be chained before
   * build().
   */
  public static class Builder {
    private NodeJsInterpreterRef myInterpreterRef;
    private String myNodeOptions;
    private String myGruntfilePath;
    private List<String> myTasks;
    private String myArguments;
    private EnvironmentVariablesData myEnvData;
    /**
     * Has no setter. Only readFromXml assigns it directly, and the copy constructor copies it from
     * existing settings.
     */
    private boolean myNewEnvFormat;

    {
      // This initializer runs before either constructor body, so the copy constructor overwrites
      // these defaults.
      myInterpreterRef = NodeJsInterpreterRef.createProjectRef();
      myNodeOptions = "";
      myGruntfilePath = "";
      myTasks = Collections.emptyList();
      myArguments = "";
      myEnvData = EnvironmentVariablesData.DEFAULT;
      myNewEnvFormat = true;
    }

    public Builder() {
    }

    public Builder(@NotNull GruntRunSettings settings) {
      myInterpreterRef = settings.getInterpreterRef();
      myNodeOptions = settings.getNodeOptions();
      myGruntfilePath = settings.getGruntfilePath();
      // Copies the task list so the builder never shares a list with the source settings.
      myTasks = ImmutableList.copyOf(settings.getTasks());
      myArguments = settings.getArguments();
      myEnvData = settings.getEnvData();
      myNewEnvFormat = settings.myNewEnvFormat;
    }

    @NotNull
    public Builder setInterpreterRef(@NotNull NodeJsInterpreterRef interpreterRef) {
      myInterpreterRef = interpreterRef;
      return this;
    }

    @NotNull
    public Builder setNodeOptions(@Nullable String nodeOptions) {
      // Converts null to "" because the built settings return these strings as non-null.
      myNodeOptions = StringUtil.notNullize(nodeOptions);
      return this;
    }

    @NotNull
    public Builder setGruntfilePath(@Nullable String gruntfilePath) {
      myGruntfilePath = StringUtil.notNullize(gruntfilePath);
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

    @NotNull
    public GruntRunSettings build() {
      // Each call creates a new instance, so one builder can produce several independent settings
      // objects.
      return new GruntRunSettings(this);
    }
  }
}
