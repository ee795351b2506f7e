/*
 * Holds the settings for running an npm command against a package.json: the command, script names,
 * arguments, Node interpreter and options, package manager and environment. Instances are built
 * through the nested Builder, whose fields start at defaults; build() hands the builder to the
 * constructor, and toBuilder() copies every field back so an altered copy can be made.
 * writeExternal stores the values as custom fields of a JDOM element, and readExternal reads them
 * back into a fresh Builder. readExternal keeps the builder's default for any field that is absent
 * or unrecognised.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import com.google.common.collect.ImmutableList;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class NpmRunSettings {

  @NotNull
  private final NpmCommand myCommand;
  @NotNull
  private final String myPackageJsonSystemIndependentPath;
  @NotNull
  private final String myPackageJsonSystemDependentPath;
  @NotNull
  private final List<String> myScriptNames;
  @NotNull
  private final NodePackageRef myPackageManagerPackageRef;
  @NotNull private final String myArguments;
  @NotNull private final String myNodeOptions;
  @NotNull private final EnvironmentVariablesData myEnvData;
  @NotNull private final NodeJsInterpreterRef myInterpreterRef;

  public NpmRunSettings(@NotNull Builder builder) {
    // The path is normalised to forward slashes first, and the dependent form is derived from
    // that, so both getters describe the same file; "C:\p\package.json" is kept as
    // "C:/p/package.json" and shown back with backslashes on Windows.
    myPackageJsonSystemIndependentPath = FileUtil.toSystemIndependentName(builder.myPackageJsonPath);
    myPackageJsonSystemDependentPath = FileUtil.toSystemDependentName(myPackageJsonSystemIndependentPath);
    myCommand = builder.myCommand;
    // The builder only ever holds an ImmutableList, from its default or from setScriptNames, so
    // getScriptNames can return this list directly.
    myScriptNames = builder.myScriptNames;
    myArguments = builder.myArguments;
    myInterpreterRef = builder.myInterpreterRef;
    myNodeOptions = builder.myNodeOptions;
    myPackageManagerPackageRef = builder.myPackageManagerPackageRef;
    myEnvData = builder.myEnvData;
  }

  @NotNull
  public String getPackageJsonSystemIndependentPath() {
    return myPackageJsonSystemIndependentPath;
  }

  @NotNull
  public String getPackageJsonSystemDependentPath() {
    return myPackageJsonSystemDependentPath;
  }

  @NotNull
  public NpmCommand getCommand() {
    return myCommand;
  }

  @NotNull
  public List<String> getScriptNames() {
    return myScriptNames;
  }

  @NotNull
  public String getArguments() {
    return myArguments;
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
  public NodePackageRef getPackageManagerPackageRef() {
    return myPackageManagerPackageRef;
  }

  @NotNull
  public EnvironmentVariablesData getEnvData() {
    return myEnvData;
  }

  /**
   * The copy carries the independent path, which the constructor normalises again to the same
   * value.
   */
  @NotNull
  public Builder toBuilder() {
    return new Builder(this);
  }

  @NotNull
  public static Builder builder() {
    return new Builder();
  }

  /**
   * readExternal looks fields up by these names, so renaming one stops earlier saved settings from
   * being read.
   */
  private static final String TAG_PACKAGE_JSON_PATH = "package-json";
  private static final String TAG_COMMAND = "command";
  private static final String TAG_SCRIPTS = "scripts";
  private static final String TAG_SCRIPT = "script";
  private static final String TAG_ARGUMENTS = "arguments";
  private static final String TAG_NODE_INTERPRETER = "node-interpreter";
  private static final String TAG_NODE_OPTIONS = "node-options";
  private static final String TAG_PACKAGE_MANAGER = "package-manager";

  public void writeExternal(@NotNull Element parent) {

    // An empty path is left out; readExternal turns the missing field back into "" through
    // notNullize.
    if (!myPackageJsonSystemIndependentPath.isEmpty()) {
      JDOMExternalizerUtil.writeCustomField(parent, TAG_PACKAGE_JSON_PATH, myPackageJsonSystemIndependentPath);
    }

    // The command is always written as its CLI option. readExternal maps it back with
    // NpmCommand.find, and an unknown value leaves the RUN_SCRIPT default.
    JDOMExternalizerUtil.writeCustomField(parent, TAG_COMMAND, myCommand.getCliOption());

    writeScripts(parent);

    if (!myArguments.isEmpty()) {
      JDOMExternalizerUtil.writeCustomField(parent, TAG_ARGUMENTS, myArguments);
    }

    // The interpreter is always saved by reference name, so a project reference is stored too.
    JDOMExternalizerUtil.writeCustomField(parent, TAG_NODE_INTERPRETER, myInterpreterRef.getReferenceName());

    if (!myNodeOptions.isEmpty()) {
      JDOMExternalizerUtil.writeCustomField(parent, TAG_NODE_OPTIONS, myNodeOptions);
    }

    // The project package manager reference is not stored; readExternal creates that reference
    // when the field is absent.
    if (!NpmUtil.isProjectPackageManagerPackageRef(myPackageManagerPackageRef)) {
      JDOMExternalizerUtil.writeCustomField(parent, TAG_PACKAGE_MANAGER, myPackageManagerPackageRef.getIdentifier());
    }

    // The environment variables are written into the same parent element as the other fields.
    myEnvData.writeExternal(parent);
  }

  /**
   * Script names are stored only for RUN_SCRIPT. A different command with names ["build"] is
   * therefore read back with an empty list.
   */
  private void writeScripts(@NotNull Element parent) {
    if (NpmCommand.RUN_SCRIPT == myCommand) {
      Element tasksElement = new Element(TAG_SCRIPTS);
      JDOMExternalizerUtil.addChildrenWithValueAttribute(tasksElement, TAG_SCRIPT, myScriptNames);
      parent.addContent(tasksElement);
    }
  }

  @NotNull
  public static NpmRunSettings readExternal(@NotNull Element parent) {
    NpmRunSettings.Builder builder = new NpmRunSettings.Builder();
    // A missing path field becomes "", the same value the builder starts with.
    builder.setPackageJsonPath(StringUtil.notNullize(JDOMExternalizerUtil.readCustomField(parent, TAG_PACKAGE_JSON_PATH)));

    NpmCommand command = NpmCommand.find(JDOMExternalizerUtil.readCustomField(parent, TAG_COMMAND));
    if (command != null) {
      builder.setCommand(command);
    }

    builder.setScriptNames(readScripts(parent));
    builder.setArguments(StringUtil.notNullize(JDOMExternalizerUtil.readCustomField(parent, TAG_ARGUMENTS)));

    String interpreterRefName = JDOMExternalizerUtil.readCustomField(parent, TAG_NODE_INTERPRETER);
    // Without a stored name the builder keeps its project interpreter reference.
    if (interpreterRefName != null) {
      builder.setInterpreterRef(NodeJsInterpreterRef.create(interpreterRefName));
    }

    builder.setNodeOptions(StringUtil.notNullize(JDOMExternalizerUtil.readCustomField(parent, TAG_NODE_OPTIONS)));
    String packageManagerReferenceName = JDOMExternalizerUtil.readCustomField(parent, TAG_PACKAGE_MANAGER);
    // Mirrors writeExternal: a missing field means the project package manager, and anything else
    // is resolved as an npm package reference.
    builder.setPackageManagerPackageRef(
      packageManagerReferenceName == null
      ? NpmUtil.createProjectPackageManagerPackageRef()
      : NpmUtil.DESCRIPTOR.createPackageRef(packageManagerReferenceName)
    );

    builder.setEnvData(EnvironmentVariablesData.readExternal(parent));

    // Fields never read here, such as the command when find fails, keep the Builder defaults.
    return builder.build();
  }

  @NotNull
  private static List<String> readScripts(@NotNull Element parent) {
    Element tasksElement = parent.getChild(TAG_SCRIPTS);
    // A missing scripts element gives an empty list, which setScriptNames then copies.
    if (tasksElement == null) return Collections.emptyList();
    return JDOMExternalizerUtil.getChildrenValueAttributes(tasksElement, TAG_SCRIPT);
  }

  /**
   * Every field starts with a non-null default, so build() can be called after any subset of
   * setters.
   */
  public static class Builder {
    @NotNull private String myPackageJsonPath = "";
    @NotNull private NpmCommand myCommand = NpmCommand.RUN_SCRIPT;
    @NotNull private List<String> myScriptNames = ImmutableList.of();
    @NotNull private String myArguments = "";
    @NotNull private NodeJsInterpreterRef myInterpreterRef = NodeJsInterpreterRef.createProjectRef();
    @NotNull private String myNodeOptions = "";
    @NotNull private NodePackageRef myPackageManagerPackageRef = NpmUtil.createProjectPackageManagerPackageRef();
    @NotNull private EnvironmentVariablesData myEnvData = EnvironmentVariablesData.DEFAULT;

    /**
     * Builders are obtained only through builder(), toBuilder() or readExternal.
     */
    private Builder() {}

    private Builder(@NotNull NpmRunSettings copy) {
      myPackageJsonPath = copy.myPackageJsonSystemIndependentPath;
      myCommand = copy.myCommand;
      myScriptNames = copy.myScriptNames;
      myArguments = copy.myArguments;
      myInterpreterRef = copy.myInterpreterRef;
      myNodeOptions = copy.myNodeOptions;
      myPackageManagerPackageRef = copy.myPackageManagerPackageRef;
      myEnvData = copy.myEnvData;
    }

    @NotNull
    public Builder setPackageJsonPath(@NotNull String packageJsonPath) {
      myPackageJsonPath = packageJsonPath;
      return this;
    }

    @NotNull
    public Builder setCommand(@NotNull NpmCommand command) {
      myCommand = command;
      return this;
    }

    @NotNull
    public Builder setScriptNames(@NotNull List<String> scriptNames) {
      // The list is copied, so later changes to the caller's list do not reach the built settings.
      myScriptNames = ImmutableList.copyOf(scriptNames);
      return this;
    }

    @NotNull
    public Builder setArguments(@NotNull String arguments) {
      myArguments = arguments;
      return this;
    }

    @NotNull
    public Builder setInterpreterRef(@NotNull NodeJsInterpreterRef interpreterRef) {
      myInterpreterRef = interpreterRef;
      return this;
    }

    @NotNull
    public Builder setNodeOptions(@NotNull String nodeOptions) {
      myNodeOptions = nodeOptions;
      return this;
    }

    @NotNull
    public Builder setPackageManagerPackageRef(@NotNull NodePackageRef packageManagerPackageRef) {
      myPackageManagerPackageRef = packageManagerPackageRef;
      return this;
    }

    @NotNull
    public Builder setEnvData(@NotNull EnvironmentVariablesData envData) {
      myEnvData = envData;
      return this;
    }

    @NotNull
    public NpmRunSettings build() {
      // The constructor normalises the path, so the builder may hold it in either separator style.
      return new NpmRunSettings(this);
    }
  }
}
