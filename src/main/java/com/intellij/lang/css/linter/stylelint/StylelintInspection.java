/*
 * Exposes stylelint as an inspection. Batch inspection runs use the shared batch annotator
 * instance. The settings path puts it under language settings, then the stylesheets page, then its
 * own display name.
 */
package com.intellij.lang.css.linter.stylelint;

import com.intellij.lang.javascript.linter.JSLinterExternalAnnotator;
import com.intellij.lang.javascript.linter.JSLinterInspection;
import com.intellij.openapi.options.OptionsBundle;
import com.intellij.psi.css.CssBundle;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class StylelintInspection extends JSLinterInspection {
  @Override
  protected @NotNull JSLinterExternalAnnotator<StylelintState> getExternalAnnotatorForBatchInspection() {
    // Batch inspection reuses this single shared annotator instance rather than creating one per
    // run.
    return StylelintExternalAnnotator.INSTANCE_FOR_BATCH_INSPECTION;
  }

  @Override
  protected @NotNull List<String> getSettingsPath() {
    return ContainerUtil.newArrayList(
      OptionsBundle.message("configurable.group.language.settings.display.name"),
      CssBundle.message("css.stylesheets.configurable.title"),
      getDisplayName()
    );
  }
}
