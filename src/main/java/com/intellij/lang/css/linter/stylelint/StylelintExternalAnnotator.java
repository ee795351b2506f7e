/*
 * Runs stylelint as an external annotator and turns its results into editor highlights.
 * acceptPsiFile lets every non-JS file through, and lets JS files through only when the project's
 * stylelint configuration has processJS set. annotate hands the run to a StylelintExternalRunner
 * built with this annotator's on-the-fly flag. apply then builds annotations with a message
 * prefix, element-level highlighting and an edit-settings fix that opens a full-mode
 * StylelintConfigurable.
 */
package com.intellij.lang.css.linter.stylelint;

import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.linter.JSLinterAnnotationResult;
import com.intellij.lang.javascript.linter.JSLinterAnnotationsBuilder;
import com.intellij.lang.javascript.linter.JSLinterConfigurable;
import com.intellij.lang.javascript.linter.JSLinterConfiguration;
import com.intellij.lang.javascript.linter.JSLinterEditSettingsAction;
import com.intellij.lang.javascript.linter.JSLinterExternalAnnotator;
import com.intellij.lang.javascript.linter.JSLinterInput;
import com.intellij.lang.javascript.linter.JSLinterInspection;
import com.intellij.lang.javascript.linter.JSLinterStandardFixes;
import com.intellij.lang.javascript.linter.JSLinterWithInspectionExternalAnnotator;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssBundle;

import icons.JavaScriptLanguageIcons;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StylelintExternalAnnotator extends JSLinterExternalAnnotator<StylelintState> {
  /**
   * Shared instance for batch inspection runs; runners it creates see isOnTheFly() as false, while
   * the no-argument constructor sets it to true.
   */
  public static final StylelintExternalAnnotator INSTANCE_FOR_BATCH_INSPECTION = new StylelintExternalAnnotator(false);

  public StylelintExternalAnnotator() {
    super(true);
  }

  public StylelintExternalAnnotator(boolean onTheFly) {
    super(onTheFly);
  }

  @NotNull
  @Override
  protected JSLinterConfigurable<StylelintState> createSettingsConfigurable(@NotNull Project project) {
    return new StylelintConfigurable(project, true);
  }

  @Override
  protected Class<? extends JSLinterConfiguration<StylelintState>> getConfigurationClass() {
    return StylelintConfiguration.class;
  }

  @Override
  protected Class<? extends JSLinterInspection> getInspectionClass() {
    return StylelintInspection.class;
  }

  @Override
  protected boolean acceptPsiFile(@NotNull PsiFile file) {
    // For example, a stylesheet file passes at once, while a JSFile passes only if the stored
    // state has processJS, such as after allowJS="true" was loaded.
    return !(file instanceof JSFile) ||
           JSLinterConfiguration.getInstance(file.getProject(), StylelintConfiguration.class)
             .getExtendedState().getState().processJS();
  }

  @Nullable
  @Override
  public JSLinterAnnotationResult annotate(@NotNull JSLinterInput<StylelintState> input) {
    return new StylelintExternalRunner(isOnTheFly()).execute(input);
  }

  @Override
  public void apply(@NotNull PsiFile file,
                    @Nullable JSLinterAnnotationResult annotationResult,
                    @NotNull AnnotationHolder holder) {
    // With no result there is nothing to annotate, so the holder is left untouched.
    if (annotationResult == null) {
      return;
    }
    // The trailing space separates the prefix from each linter message.
    String prefix = CssBundle.message("css.stylelint.message.prefix") + " ";

    // The same full-mode configurable backs both the edit-settings fix and the annotations
    // builder.
    StylelintConfigurable configurable = new StylelintConfigurable(file.getProject(), true);
    JSLinterStandardFixes fixes = new JSLinterStandardFixes()
      .setEditSettingsAction(new JSLinterEditSettingsAction(configurable, JavaScriptLanguageIcons.FileTypes.Stylelint));
    // Granularity and the stylelint icon for file-level errors must be set before apply(), which
    // adds the annotations to holder.
    new JSLinterAnnotationsBuilder(file, annotationResult, holder, configurable, prefix, getInspectionClass(), fixes)
      .setHighlightingGranularity(JSLinterWithInspectionExternalAnnotator.HighlightingGranularity.element)
      .setDefaultFileLevelErrorIcon(JavaScriptLanguageIcons.FileTypes.Stylelint)
      .apply();
  }
}
