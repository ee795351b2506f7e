/*
 * Stores the project's Flow settings in the workspace file as an XML element, and answers, per
 * file or per project, whether Flow type checking and related services should run. The current
 * FlowJSSettings lives in one volatile field that getState reads and that loadState and
 * setRawSettings replace; since the settings object is immutable, swapping the reference is the
 * only way settings change. The static queries reach the instance through getInstance. Most of
 * them first require the file to be Flow JavaScript or, with no file, the project to use Flow as
 * its language level or in a dialect mapping.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSDialectsMappings;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jdom.Element;
import org.jdom.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "JsFlowSettings", storages = @Storage("$WORKSPACE_FILE$"))
public class FlowJSSettingsManager implements PersistentStateComponent<Element> {
  private final static String ENABLED = "service-enabled";
  private final static String EXE_PATH = "exe-path";
  private final static String OTHER_SERVICES_ENABLED = "other-services-enabled";
  private final static String AUTO_SAVE = "auto-save";

  /**
   * Volatile, so a reference swapped in by loadState or setRawSettings is seen by readers on other
   * threads without locking.
   */
  private volatile FlowJSSettings myFlowSettings = FlowJSSettings.DEFAULT;


  @Nullable
  @Override
  public Element getState() {
    // Read once, so all four children come from the same settings object even if the field is
    // replaced meanwhile.
    FlowJSSettings settings = myFlowSettings;
    final Element result = new Element("js-flow-settings");
    Element state = new Element(ENABLED);
    state.addContent(new Text(Boolean.toString(settings.isTypeCheckingEnabled())));
    result.addContent(state);

    state = new Element(EXE_PATH);
    state.addContent(new Text(settings.getFlowExecutablePath()));
    result.addContent(state);

    Element otherServices = new Element(OTHER_SERVICES_ENABLED);
    otherServices.addContent(new Text(Boolean.toString(settings.isOtherServicesEnabled())));
    result.addContent(otherServices);

    Element autoSave = new Element(AUTO_SAVE);
    autoSave.addContent(new Text(Boolean.toString(settings.isAutoSaveEnabled())));
    result.addContent(autoSave);

    return result;
  }

  @Override
  public void loadState(@NotNull Element state) {
    if (state == null) return;
    // Starts from the current settings, so a child missing from the stored XML keeps its present
    // value instead of resetting to the Builder default.
    FlowJSSettings.Builder builder = myFlowSettings.toBuilder();
    Element exePath = state.getChild(EXE_PATH);
    final String executablePath = exePath != null ? exePath.getText() : null;
    if (executablePath != null) {
      builder.setFlowExecutablePath(executablePath);
    }

    Element enabled = state.getChild(ENABLED);
    if (enabled != null) {
      // Boolean.valueOf gives true only for "true" in any letter case, so any other text,
      // including an empty element, turns the option off.
      builder.setTypeCheckingEnabled(Boolean.valueOf(enabled.getText()));
    }

    Element child = state.getChild(OTHER_SERVICES_ENABLED);
    if (child != null) {
      builder.setOtherServicesEnabled(Boolean.valueOf(child.getText()));
    }

    child = state.getChild(AUTO_SAVE);
    if (child != null) {
      builder.setAutoSaveEnabled(Boolean.valueOf(child.getText()));
    }

    myFlowSettings = builder.build();
  }

  @NotNull
  public FlowJSSettings getRawSettings() {
    return myFlowSettings;
  }

  public void setRawSettings(@NotNull FlowJSSettings flowSettings) {
    myFlowSettings = flowSettings;
  }

  private static boolean hasFlowVersionConfigured(@NotNull Project project) {
    return JSRootConfiguration.getInstance(project).getLanguageLevel() == JSLanguageLevel.FLOW
           || JSDialectsMappings.getInstance(project).getMappings().values().contains(JSLanguageLevel.FLOW);
  }

  public static boolean isTypeCheckingEnabled(@Nullable PsiFile file, @NotNull Project project) {
    // With no file and no Flow language level or mapping in the project, the answer is false
    // whatever the stored settings say.
    if (file == null && !hasFlowVersionConfigured(project)) {
      return false;
    }

    if (file != null && file.getLanguage() != JavaScriptSupportLoader.FLOW_JS) {
      return false;
    }

    FlowJSSettings settings = getInstance(project).getRawSettings();
    // An empty executable path disables type checking even when its flag is on.
    return settings.getFlowExecutable() != null && settings.isTypeCheckingEnabled();
  }

  @Nullable
  public static FlowJSSettings.FlowJSExecutable getFlowExecutable(@Nullable PsiFile file, @NotNull Project project) {
    // Same gate as type checking, so a non-null result means the language check, the path and the
    // flag all passed.
    if (!isTypeCheckingEnabled(file, project)) {
      return null;
    }

    return getInstance(project).getRawSettings().getFlowExecutable();
  }

  public static boolean areOtherServicesEnabled(@NotNull PsiFile file) {
    Project project = file.getProject();
    // Other services also require type checking, so turning type checking off disables them too.
    return isTypeCheckingEnabled(file, project) && getInstance(project).getRawSettings().isOtherServicesEnabled();
  }

  public static boolean isAutoSaveEnabled(@NotNull Project project) {
    // Unlike the other queries, this ignores the file language and the executable path.
    return getInstance(project).getRawSettings().isAutoSaveEnabled();
  }

  public static FlowJSSettingsManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, FlowJSSettingsManager.class);
  }
}
