/*
 * Creates and recognizes npm run configurations from a location inside an entry of the "scripts"
 * object in a package.json. Both setupConfigurationFromContext and isConfigurationFromContext go
 * through createRunSettingsFromContext. That method walks from the context element up to the
 * containing package.json and script property, and derives settings that run just that script,
 * starting from the configuration's existing settings. Setup stores those settings and regenerates
 * the name, while the match check hands them to NpmScriptsService to compare with the
 * configuration.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.execution.Location;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.LazyRunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsService;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NpmRunConfigurationProducer extends LazyRunConfigurationProducer<NpmRunConfiguration> {

  @NotNull
  @Override
  public ConfigurationFactory getConfigurationFactory() {
    return ConfigurationTypeUtil.findConfigurationType(NpmConfigurationType.class);
  }

  @Override
  protected boolean setupConfigurationFromContext(@NotNull NpmRunConfiguration configuration,
                                                  @NotNull ConfigurationContext context,
                                                  @NotNull Ref<PsiElement> sourceElement) {
    // When settings are produced, the source element ref is filled with the matched script
    // property.
    NpmRunSettings runSettings = createRunSettingsFromContext(configuration.getRunSettings(), context, sourceElement);
    // Returning false means the context is not inside a script entry, so no configuration is
    // offered.
    if (runSettings == null) return false;
    setupConfigurationFromSettings(configuration, runSettings);
    return true;
  }

  @Override
  public boolean isConfigurationFromContext(@NotNull NpmRunConfiguration configuration, @NotNull ConfigurationContext context) {
    // The configuration's own settings serve as the template, so only the path, command and script
    // name come from the context; no source element is needed for matching.
    NpmRunSettings thisRunSettings = createRunSettingsFromContext(configuration.getRunSettings(), context, null);
    if (thisRunSettings == null) return false;
    return NpmScriptsService.getInstance().isConfigurationMatched(configuration, thisRunSettings);
  }

  /**
   * Public so settings built elsewhere can be applied the same way: store them on the
   * configuration, then regenerate its name.
   */
  public static void setupConfigurationFromSettings(@NotNull NpmRunConfiguration configuration, @NotNull NpmRunSettings runSettings) {
    configuration.setRunSettings(runSettings);
    configuration.setGeneratedName();
  }

  @Nullable
  private static NpmRunSettings createRunSettingsFromContext(@NotNull NpmRunSettings templateRunSettings,
                                                             @NotNull ConfigurationContext context,
                                                             @Nullable Ref<PsiElement> sourceElement) {
    PsiElement element = getElement(context);
    // A missing or invalid PSI element ends the lookup with null.
    if (element == null || !element.isValid()) return null;

    JsonFile psiPackageJson = PackageJsonUtil.getContainingPackageJsonFile(element);
    if (psiPackageJson == null) return null;

    VirtualFile virtualPackageJson = psiPackageJson.getVirtualFile();
    if (virtualPackageJson == null) return null;

    JsonProperty scriptProperty = findContainingScriptProperty(element);
    if (scriptProperty == null) return null;

    // Copying the template keeps fields such as interpreter, arguments and environment. Only the
    // package.json path, the RUN_SCRIPT command and a single script name are overridden; for
    // example, a caret inside "build": "tsc" under scripts yields script names ["build"].
    NpmRunSettings.Builder builder = templateRunSettings.toBuilder();
    builder.setPackageJsonPath(virtualPackageJson.getPath());
    builder.setCommand(NpmCommand.RUN_SCRIPT);
    builder.setScriptNames(Collections.singletonList(scriptProperty.getName()));
    // Only setupConfigurationFromContext passes a ref; matching passes null.
    if (sourceElement != null) {
      sourceElement.set(scriptProperty);
    }
    return builder.build();
  }

  @Nullable
  private static PsiElement getElement(@NotNull ConfigurationContext context) {
    Location location = context.getLocation();
    return location != null ? location.getPsiElement() : null;
  }

  @Nullable
  private static JsonProperty findContainingScriptProperty(@NotNull PsiElement element) {
    // This accepts the innermost property around the element only when its top-level ancestor is
    // "scripts" and is a different property. A caret on the "scripts" key itself therefore yields
    // the same property for both and returns null.
    JsonProperty scriptProperty = PackageJsonUtil.findContainingProperty(element);
    JsonProperty scriptsProperty = PackageJsonUtil.findContainingTopLevelProperty(scriptProperty);
    if (scriptsProperty == null || !"scripts".equals(scriptsProperty.getName()) ||
        scriptProperty == scriptsProperty) {
      return null;
    }

    return scriptProperty;
  }
}
