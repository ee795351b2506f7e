/*
 * Creates gulp run configurations from the code location the user invokes run on, and recognises
 * existing ones for that location. Setup and matching both derive settings with
 * createRunSettingsFromContext. It finds the PSI element at the context location and requires its
 * file to be a JavaScript file that GulpService treats as a build file. It then picks the name of
 * the enclosing gulp task, or "default" outside any task. Setup stores those settings and names
 * the configuration after its tasks. Matching asks GulpService whether an existing configuration
 * fits the derived settings.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import com.intellij.execution.Location;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.LazyRunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.lang.javascript.buildTools.gulp.GulpService;
import com.intellij.lang.javascript.buildTools.gulp.codeInsight.GulpfilePsiStructure;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GulpRunConfigurationProducer extends LazyRunConfigurationProducer<GulpRunConfiguration> {
  @NotNull
  @Override
  public ConfigurationFactory getConfigurationFactory() {
    // The gulp configuration type is itself cast to ConfigurationFactory, so that type must
    // implement it.
    ConfigurationFactory configurationFactory =
      (ConfigurationFactory)ConfigurationTypeUtil.findConfigurationType(GulpConfigurationType.class);
    return configurationFactory;
  }

  @Override
  protected boolean setupConfigurationFromContext(@NotNull GulpRunConfiguration configuration,
                                                  @NotNull ConfigurationContext context,
                                                  @NotNull Ref<PsiElement> sourceElement) {
    // The configuration's current settings act as a template, so fields the context does not set,
    // such as the interpreter, carry over.
    GulpRunSettings runSettings = createRunSettingsFromContext(configuration.getRunSettings(), context, sourceElement);
    if (runSettings == null) {
      // Returning false tells the platform this context cannot produce a gulp configuration.
      return false;
    }

    setupConfigurationFromSettings(configuration, runSettings);
    return true;
  }

  public static void setupConfigurationFromSettings(@NotNull GulpRunConfiguration configuration, @NotNull GulpRunSettings runSettings) {
    configuration.setRunSettings(runSettings);
    // The name follows the tasks; for example, ["build"] gives the name "build".
    configuration.setName(buildName(runSettings.getTasks()));
  }

  @Override
  public boolean isConfigurationFromContext(@NotNull GulpRunConfiguration configuration, @NotNull ConfigurationContext context) {
    // No source element is needed for matching, so null is passed and no Ref is filled.
    GulpRunSettings thisRunSettings = createRunSettingsFromContext(configuration.getRunSettings(), context, null);
    if (thisRunSettings == null) {
      return false;
    }

    return GulpService.getInstance().isConfigurationMatched(configuration, thisRunSettings);
  }

  @Nullable
  private static GulpRunSettings createRunSettingsFromContext(@NotNull GulpRunSettings templateRunSettings,
                                                              @NotNull ConfigurationContext context,
                                                              @Nullable Ref<PsiElement> sourceElement) {
    // Each missing piece below (element, gulpfile PSI, virtual file) ends the derivation with
    // null.
    PsiElement element = getElement(context);
    if (element == null || !element.isValid()) {
      return null;
    }

    JSFile psiGulpfile = getGulpfile(element);
    if (psiGulpfile == null) {
      return null;
    }

    VirtualFile virtualGulpfile = psiGulpfile.getVirtualFile();
    if (virtualGulpfile == null) {
      return null;
    }

    // Returns the enclosing task's name and its call expression, or null when the element is
    // outside every task.
    Pair<String, JSCallExpression> taskPair = GulpfilePsiStructure.findEnclosingTask(element, psiGulpfile);

    GulpRunSettings.Builder builder = new GulpRunSettings.Builder(templateRunSettings);
    // The path is stored in system-dependent form, the same form the editor's gulpfile dropdown
    // uses.
    builder.setGulpfilePath(FileUtil.toSystemDependentName(virtualGulpfile.getPath()));

    PsiElement leastEnclosingElement;
    if (taskPair != null) {
      builder.setTasks(Collections.singletonList(taskPair.getFirst()));
      leastEnclosingElement = taskPair.getSecond();
    }
    else {
      builder.setTasks(Collections.singletonList("default"));
      leastEnclosingElement = psiGulpfile;
    }

    if (sourceElement != null) {
      // Points the platform at the narrowest element the configuration came from: the task's call
      // expression, or the whole file.
      sourceElement.set(leastEnclosingElement);
    }

    return builder.build();
  }

  @Nullable
  private static PsiElement getElement(@NotNull ConfigurationContext context) {
    Location location = context.getLocation();
    return location != null ? location.getPsiElement() : null;
  }

  @Nullable
  private static JSFile getGulpfile(@NotNull PsiElement element) {
    // A file element is checked directly; any other element is checked through its containing
    // file. Non-JavaScript files become null.
    JSFile jsFile = element instanceof PsiFile
                    ? ObjectUtils.tryCast(element, JSFile.class)
                    : ObjectUtils.tryCast(element.getContainingFile(), JSFile.class);
    VirtualFile file = jsFile != null ? jsFile.getVirtualFile() : null;
    return file != null && GulpService.getInstance().isBuildfile(file) ? jsFile : null;
  }

  private static String buildName(@NotNull List<String> tasks) {
    // An empty list is named "default", matching the task used outside any task. Several tasks are
    // joined with a comma, so ["a", "b"] gives "a, b".
    if (tasks.isEmpty()) {
      return "default";
    }
    return StringUtil.join(tasks, ", ");
  }
}
