/*
 * Holds the two settings of the TypeScript before-run step and stores them as attributes on the
 * run configuration's XML element: whether errors stop the launch, and an optional config file
 * path. readExternal mirrors writeExternal, and the provider reads both values when it configures
 * and runs the task.
 */
package com.intellij.lang.typescript.compiler.action.before;

import com.intellij.execution.BeforeRunTask;
import com.intellij.openapi.util.text.StringUtil;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class TypeScriptCompileBeforeRunTask extends BeforeRunTask<TypeScriptCompileBeforeRunTask> {

  private static final String FAIL_ON_ERROR = "FAIL_ON_ERROR";
  private static final String CONFIG_PATH = "CONFIG_PATH";
  /**
   * New tasks default to true, but readExternal sets this to false when the attribute is missing,
   * because Boolean.valueOf(null) is false.
   */
  private boolean myFailOnError = true;
  private String myConfigPath;

  TypeScriptCompileBeforeRunTask() {
    super(TypeScriptCompileBeforeRunTaskProvider.ID);
  }

  public boolean isFailOnError() {
    return myFailOnError;
  }

  public void setFailOnError(boolean failOnError) {
    myFailOnError = failOnError;
  }

  public String getConfigPath() {
    return myConfigPath;
  }

  public void setConfigPath(String path) {
    myConfigPath = path;
  }

  @Override
  public void writeExternal(@NotNull Element element) {
    super.writeExternal(element);

    element.setAttribute(FAIL_ON_ERROR, String.valueOf(myFailOnError));

    // A null path writes no attribute, so reading it back gives null. On reading, nullize also
    // turns an empty stored string into null.
    if (myConfigPath != null) {
      element.setAttribute(CONFIG_PATH, myConfigPath);
    }
  }

  @Override
  public void readExternal(@NotNull Element element) {
    super.readExternal(element);

    myFailOnError = Boolean.valueOf(element.getAttributeValue(FAIL_ON_ERROR));

    myConfigPath = StringUtil.nullize(element.getAttributeValue(CONFIG_PATH));
  }
}
