/*
 * Configures the imports section of the TypeScript code style page on top of the ES6 panel. It
 * points the base at TypeScriptCodeStyleSettings, supplies TypeScript-specific captions, and maps
 * the node-modules resolution checkbox to a three-state setting. Reading resolves GLOBAL through
 * the application-wide value in appSettings. Applying stores GLOBAL whenever the chosen value
 * equals that application value, so the project keeps an explicit value only when it differs.
 */
package com.intellij.lang.typescript.formatter;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.formatter.ES6CodeStyleImportsPanel;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.ui.OptionGroup;

import org.jetbrains.annotations.NotNull;

public class TypeScriptCodeStyleImportsPanel extends ES6CodeStyleImportsPanel {

  public TypeScriptCodeStyleImportsPanel() {
    // Tells the base which custom settings class to read and write.
    super(TypeScriptCodeStyleSettings.class);
  }

  @Override
  protected void fillGeneralPanel(@NotNull OptionGroup group) {
    // Adds nothing beyond the inherited general options.
    super.fillGeneralPanel(group);
  }

  @NotNull
  @Override
  protected String getExplicitExtensionOptionName() {
    return JSBundle.message("ts.import.options.use.explicit.js.extension");
  }

  @Override
  @NotNull
  protected String getAbsolutePathCheckboxTitle() {
    return JSBundle.message("typescript.import.options.use.config");
  }

  @Override
  @NotNull
  protected String getPathsComboBoxTitle() {
    return JSBundle.message("typescript.import.options.paths");
  }

  @Override
  @NotNull
  protected String getPathsHelpText() {
    return JSBundle.message("typescipt.import.options.paths.help");
  }

  @Override
  protected boolean getUseNodeModulesResolution(@NotNull JSCodeStyleSettings jsSettings) {
    final JSCodeStyleSettings.BooleanWithGlobalOption value = jsSettings.IMPORT_USE_NODE_RESOLUTION;
    // GLOBAL defers to the application setting; otherwise TRUE gives true and FALSE gives false.
    return value == JSCodeStyleSettings.BooleanWithGlobalOption.GLOBAL 
           ? appSettings.isUseNodeModulesResolutionImports()
           : value == JSCodeStyleSettings.BooleanWithGlobalOption.TRUE; 
  }

  @Override
  protected void applyUseNodeModulesResolution(@NotNull JSCodeStyleSettings jsSettings, boolean value) {
    // With the application setting true, choosing true stores GLOBAL and choosing false stores
    // FALSE, so a later change to the application setting affects only the GLOBAL case.
    if (appSettings.isUseNodeModulesResolutionImports() == value) {
      jsSettings.IMPORT_USE_NODE_RESOLUTION = JSCodeStyleSettings.BooleanWithGlobalOption.GLOBAL;
    }
    else {
      jsSettings.IMPORT_USE_NODE_RESOLUTION = value 
                                              ? JSCodeStyleSettings.BooleanWithGlobalOption.TRUE 
                                              : JSCodeStyleSettings.BooleanWithGlobalOption.FALSE;
    }
  }
}
