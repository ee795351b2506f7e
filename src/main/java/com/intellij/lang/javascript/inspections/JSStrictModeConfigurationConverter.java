/*
 * Migrates an old per-project setting into the inspection profile when a project opens. If the
 * JavaScriptPreferStrict property holds a value reading as true, the non-strict-mode-used
 * inspection is enabled in the current profile. Any stored value is then deleted, so later
 * startups find nothing to convert.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.profile.codeInspection.InspectionProfileManager;

import org.jetbrains.annotations.NotNull;

public class JSStrictModeConfigurationConverter implements StartupActivity {
  public static final String JS_PREFER_STRICT_PROPERTY_NAME = "JavaScriptPreferStrict";

  public void runActivity(@NotNull Project project) {
    if (project == null) {
      reportNull(0);
    }

    PropertiesComponent properties = PropertiesComponent.getInstance(project);
    if (properties == null) return;

    String propertyValue = properties.getValue("JavaScriptPreferStrict");
    // Boolean.valueOf is true only for "true" in any letter case; other text gives false, which
    // removes the property without enabling anything.
    Boolean propertyEnabled = propertyValue == null ? null : Boolean.valueOf(propertyValue);
    if (propertyEnabled != null) {
      final InspectionProfileImpl profile = InspectionProfileManager.getInstance(project).getCurrentProfile();
      // The inspection's profile key is derived from the class's simple name.
      String inspection = InspectionProfileEntry.getShortName(JSNonStrictModeUsedInspection.class.getSimpleName());
      if (propertyEnabled) {
        profile.setToolEnabled(inspection, true);
      }
      // Clearing the property, whatever its value, makes the conversion run at most once per
      // project.
      properties.unsetValue("JavaScriptPreferStrict");
    }
  }

  private static void reportNull(int index) {
    String message = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project", "com/intellij/lang/javascript/inspections/JSStrictModeConfigurationConverter", "runActivity");
    IllegalArgumentException exception = new IllegalArgumentException(message);
    throw exception;
  }
}
