/*
 * Stores the JavaScript and TypeScript completion and auto-import options as key/value pairs in
 * the IDE's PropertiesComponent. Most options live at application level, but the TypeScript import
 * flags are kept per project and read through the project's own store. The "Effective" methods
 * combine the application-level TypeScript auto-import switch with a per-project flag. The
 * only-type-based completion option is special: it also reads an older per-project key from every
 * open project, and its setter clears that key.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSApplicationSettings {

  @Deprecated
  private static final String TS_NODE_MODULES_RESOLUTION_PROPERTY = "typescript.use.directory.import.node";
  @Deprecated
  private static final String MERGE_IMPORTS = "typescript.merge.auto.import";
  @Deprecated
  private static final String USE_CONFIG = "typescript.use.config.auto.import";
  private static final String USE_TYPESCRIPT_AUTO_IMPORT_PROPERTY = "typescript.show.auto.import";
  private static final String USE_JAVASCRIPT_AUTO_IMPORT_PROPERTY = "es6.show.auto.import";
  private static final String JS_ONLY_TYPE_BASED_COMPLETION = "js.only.type.based.completion";
  /**
   * This older per-project key is read and cleared only by the only-type-based completion methods;
   * a stored false means the option is on.
   */
  @ApiStatus.ScheduledForRemoval(inVersion = "2020.1")
  private static final String JS_WEAKER_COMPLETION_TYPE_GUESS_PROPERTY_NAME = "JavaScriptWeakerCompletionTypeGuess";

  private static final boolean JS_ONLY_TYPE_BASED_COMPLETION_DEFAULT = false;

  private static final String USE_JAVASCRIPT_VAR_NAMES_COMPLETION = "js.var.names.completion";
  private static final String USE_JAVASCRIPT_VAR_NAMES_COMPLETION_KIND = "js.var.names.completion.kind";
  private static final String USE_JAVASCRIPT_OVERRIDES_COMPLETION = "js.overrides.completion";

  /**
   * These three keys are stored per project, not application-wide, and each has a default constant
   * below that its getter and setter share.
   */
  private static final String TS_ADD_IMPORTS_ON_THE_FLY_PROPERTY = "typescript.add.unambiguous.imports.on.the.fly";
  private static final String TS_ADD_IMPORTS_ON_COMPLETION_PROPERTY = "typescript.add.imports.on.the.completion";
  private static final String TS_SHOW_IMPORT_POPUP_PROPERTY = "typescript.show.imports.popup";

  private static final boolean TS_ADD_IMPORTS_ON_THE_FLY_DEFAULT_VALUE = false;
  private static final boolean TS_ADD_IMPORTS_ON_COMPLETION_DEFAULT_VALUE = true;
  private static final boolean TS_SHOW_IMPORT_POPUP_DEFAULT_VALUE = true;

  /**
   * Returns the single application service instance, so every caller reads and writes the same
   * stores.
   */
  public static JSApplicationSettings getInstance() {
    return ServiceManager.getService(JSApplicationSettings.class);
  }

  /**
   * The application key wins when true; otherwise the option is still on if any open project holds
   * false under the older key. For example, application false and one project storing false
   * returns true.
   */
  public boolean isOnlyTypeBasedCompletion() {
    if (PropertiesComponent.getInstance().getBoolean(JS_ONLY_TYPE_BASED_COMPLETION, JS_ONLY_TYPE_BASED_COMPLETION_DEFAULT)) {
      return true;
    }

    // The old project-level setting with a non-default value in any open project also enables type-based completion
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      // The default true means an absent key counts as off, so only an explicit false turns the
      // option on.
      if (!PropertiesComponent.getInstance(project).getBoolean(JS_WEAKER_COMPLETION_TYPE_GUESS_PROPERTY_NAME, true)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Clearing the older key in open projects first stops the fallback in the getter from keeping
   * the option on after it is set to false; projects not open at the time keep their value.
   */
  public void setOnlyTypeBasedCompletion(boolean onlyTypeBasedCompletion) {
    // Drop the old project-level setting in favour of the application-level one
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      PropertiesComponent.getInstance(project).unsetValue(JS_WEAKER_COMPLETION_TYPE_GUESS_PROPERTY_NAME);
    }
    // The setter passes the same default the getter uses, so both sides treat an absent key alike.
    PropertiesComponent.getInstance().setValue(JS_ONLY_TYPE_BASED_COMPLETION, onlyTypeBasedCompletion, JS_ONLY_TYPE_BASED_COMPLETION_DEFAULT);
  }

  public boolean isUseVarNamesCompletion() {
    return PropertiesComponent.getInstance().getBoolean(USE_JAVASCRIPT_VAR_NAMES_COMPLETION, false);
  }

  public void setUseVarNamesCompletion(boolean use) {
    // The value is written as "true" or "false" text, which getBoolean reads back; an absent key
    // reads as false.
    PropertiesComponent.getInstance().setValue(USE_JAVASCRIPT_VAR_NAMES_COMPLETION, Boolean.toString(use));
  }

  /**
   * The stored text must be the name of a constant, because Enum.valueOf throws
   * IllegalArgumentException for any other string; an absent key gives NAMES_ONLY.
   */
  public VariableCompletionKind getVariableCompletionKind() {
    return VariableCompletionKind.valueOf(
      PropertiesComponent.getInstance().getValue(USE_JAVASCRIPT_VAR_NAMES_COMPLETION_KIND, VariableCompletionKind.NAMES_ONLY.name())
    );
  }

  public void setVariableCompletionKind(VariableCompletionKind kind) {
    PropertiesComponent.getInstance().setValue(USE_JAVASCRIPT_VAR_NAMES_COMPLETION_KIND, kind.name());
  }

  public boolean isUseOverridesCompletion() {
    // Unlike the variable-name option, this defaults to true when nothing is stored.
    return PropertiesComponent.getInstance().getBoolean(USE_JAVASCRIPT_OVERRIDES_COMPLETION, true);
  }

  public void setUseOverridesCompletion(boolean use) {
    PropertiesComponent.getInstance().setValue(USE_JAVASCRIPT_OVERRIDES_COMPLETION, Boolean.toString(use));
  }

  public boolean isUseTypeScriptAutoImport() {
    return PropertiesComponent.getInstance().getBoolean(USE_TYPESCRIPT_AUTO_IMPORT_PROPERTY, true);
  }

  public boolean isUseJavaScriptAutoImport() {
    return PropertiesComponent.getInstance().getBoolean(USE_JAVASCRIPT_AUTO_IMPORT_PROPERTY, true);
  }

  public void setUseTypeScriptAutoImport(boolean show) {
    PropertiesComponent.getInstance().setValue(USE_TYPESCRIPT_AUTO_IMPORT_PROPERTY, Boolean.toString(show));
  }

  public void setUseJavaScriptAutoImport(boolean show) {
    PropertiesComponent.getInstance().setValue(USE_JAVASCRIPT_AUTO_IMPORT_PROPERTY, Boolean.toString(show));
  }

  public boolean hasTSUnambiguousImportsOnTheFly(@NotNull Project project) {
    return PropertiesComponent.getInstance(project).getBoolean(TS_ADD_IMPORTS_ON_THE_FLY_PROPERTY, TS_ADD_IMPORTS_ON_THE_FLY_DEFAULT_VALUE);
  }

  public boolean hasTSImportCompletion(@NotNull Project project) {
    return PropertiesComponent.getInstance(project).getBoolean(TS_ADD_IMPORTS_ON_COMPLETION_PROPERTY, TS_ADD_IMPORTS_ON_COMPLETION_DEFAULT_VALUE);
  }

  public void setTSImportCompletion(@NotNull Project project, boolean value) {
    PropertiesComponent.getInstance(project).setValue(TS_ADD_IMPORTS_ON_COMPLETION_PROPERTY, value, TS_ADD_IMPORTS_ON_COMPLETION_DEFAULT_VALUE);
  }

  public boolean showTSImportPopup(@NotNull Project project) {
    return PropertiesComponent.getInstance(project).getBoolean(TS_SHOW_IMPORT_POPUP_PROPERTY, TS_SHOW_IMPORT_POPUP_DEFAULT_VALUE);
  }

  public void setShowTSImportPopup(@NotNull Project project, boolean value) {
    PropertiesComponent.getInstance(project).setValue(TS_SHOW_IMPORT_POPUP_PROPERTY, value, TS_SHOW_IMPORT_POPUP_DEFAULT_VALUE);
  }

  public void setTSAddUnambiguousImportsOnTheFly(@NotNull Project project, boolean value) {
    PropertiesComponent.getInstance(project).setValue(TS_ADD_IMPORTS_ON_THE_FLY_PROPERTY, value, TS_ADD_IMPORTS_ON_THE_FLY_DEFAULT_VALUE);
  }

  /**
   * Needs both the application-wide TypeScript auto-import switch and the project flag; a null
   * project always gives false, and with the switch off the project flag is ignored.
   */
  public boolean hasTSImportCompletionEffective(@Nullable Project project) {
    if (project == null) return false;
    return isUseTypeScriptAutoImport() &&
           hasTSImportCompletion(project);
  }

  /**
   * Same combination for on-the-fly imports, whose project default is false, so it stays off until
   * a project sets it.
   */
  public boolean haTSUnambiguousImportsOnTheFlyEffective(@Nullable Project project) {
    if (project == null) return false;
    return isUseTypeScriptAutoImport() &&
           hasTSUnambiguousImportsOnTheFly(project);
  }

  /**
   * Same combination for the import popup, which is on by default in both stores.
   */
  public boolean showTSImportPopupEffective(@Nullable Project project) {
    if (project == null) return false;
    return isUseTypeScriptAutoImport() &&
           showTSImportPopup(project);
  }

  @Deprecated
  public boolean isMergeImports() {
    return PropertiesComponent.getInstance().getBoolean(MERGE_IMPORTS, true);
  }

  @Deprecated
  public boolean isUseAbsoluteConfigPath() {
    return PropertiesComponent.getInstance().getBoolean(USE_CONFIG, false);
  }

  @Deprecated
  public boolean isUseNodeModulesResolutionImports() {
    return PropertiesComponent.getInstance().getBoolean(TS_NODE_MODULES_RESOLUTION_PROPERTY, false);
  }

  /**
   * The constants' names are what get persisted, so renaming one makes a stored value unreadable
   * by getVariableCompletionKind.
   */
  public enum VariableCompletionKind {
    NAMES_ONLY,
    TYPES_FOR_PARAMS,
    TYPES_FOR_PARAMS_FIELDS,
    TYPES_EVERYWHERE_EXCEPT_FIELDS,
    TYPES_EVERYWHERE;

    @Override
    public String toString() {
      // Each constant maps to a localized label from JSBundle; "UNKNOWN" is returned only when no
      // case matches.
      switch (this) {
        case NAMES_ONLY:
          return JSBundle.message("settings.javascript.var.names.completion.names.only");
        case TYPES_FOR_PARAMS:
          return JSBundle.message("settings.javascript.var.names.completion.types.for.params");
        case TYPES_FOR_PARAMS_FIELDS:
          return JSBundle.message("settings.javascript.var.names.completion.types.for.params.fields");
        case TYPES_EVERYWHERE_EXCEPT_FIELDS:
          return JSBundle.message("settings.javascript.var.names.completion.types.except.fields");
        case TYPES_EVERYWHERE:
          return JSBundle.message("settings.javascript.var.names.completion.types.everywhere");
      }
      return "UNKNOWN";
    }

    /**
     * Returns false only for TYPES_EVERYWHERE_EXCEPT_FIELDS; the other four kinds, NAMES_ONLY
     * included, return true.
     */
    public boolean allowsFields() {
      return this == TYPES_FOR_PARAMS_FIELDS || this == TYPES_EVERYWHERE || this == NAMES_ONLY || this == TYPES_FOR_PARAMS;
    }
  }
}
