/*
 * Declares the "JavaScript Debug" run configuration type, with a lazily loaded JavaScript icon,
 * and creates its template JavaScriptDebugConfiguration. DumbAware lets the type be used while
 * indexes are being built.
 */
package com.intellij.javascript.debugger.execution;

import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.SimpleConfigurationType;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;

import org.jetbrains.annotations.NotNull;

/**
 * The type of the run configurations that open a page in a browser and debug its JavaScript.
 */
public final class JavascriptDebugConfigurationType extends SimpleConfigurationType implements DumbAware {
  private static final String NAME = "JavaScript Debug";

  public JavascriptDebugConfigurationType() {
    // The first argument is the type id that stored run configurations of this type are matched
    // by.
    super("JavascriptDebugType", NAME, "Debug JavaScript of a page opened in a browser",
          NotNullLazyValue.createValue(() -> AllIcons.FileTypes.JavaScript));
  }

  @NotNull
  @Override
  public RunConfiguration createTemplateConfiguration(@NotNull Project project) {
    // The template carries the type name; new configurations of this type start as copies of it.
    return new JavaScriptDebugConfiguration(project, this, NAME);
  }

  @Override
  public String getHelpTopic() {
    return "reference.dialogs.rundebug.JavascriptDebugType";
  }

  /**
   * The instance registered with the platform.
   */
  @NotNull
  public static JavascriptDebugConfigurationType getTypeInstance() {
    // Looks up the instance the platform registered instead of creating one, so the type handed to
    // RunManager is the registered one.
    return ConfigurationTypeUtil.findConfigurationType(JavascriptDebugConfigurationType.class);
  }
}
