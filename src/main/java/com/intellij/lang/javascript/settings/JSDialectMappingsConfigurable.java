/*
 * Adds a settings table that maps directories to JavaScript language levels, backed by the
 * project's JSDialectsMappings. The base class drives the table and asks getParameter for
 * captions, prompts and behaviour flags. Each value is rendered as its level's text. After apply
 * stores the mappings, the owning panel refreshes its views that depend on the language level.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSDialectsMappings;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ui.tree.PerFileConfigurableBase;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JSDialectMappingsConfigurable extends PerFileConfigurableBase<JSLanguageLevel> {
  @NotNull
  private final JSRootConfigurationPanel myPanel;

  JSDialectMappingsConfigurable(@NotNull JSRootConfigurationPanel panel, @NotNull Project project) {
    super(project, JSDialectsMappings.getInstance(project));
    myPanel = panel;
  }

  /**
   * Supplies localized captions, the override prompt and the empty-table text, plus three flags:
   * only directories can be mapped, no project-wide row is added, and values stay unsorted. Any
   * other key gets null.
   */
  @Override
  protected @Nullable <S> Object getParameter(@NotNull Key<S> key) {
    if (key == DESCRIPTION) {
      return JSBundle.message("js.dialect.settings.caption");
    }
    else if (key == MAPPING_TITLE) {
      return JSBundle.message("js.dialect.settings.tableTitle");
    }
    else if (key == OVERRIDE_QUESTION) {
      return JSBundle.message("js.dialect.settings.override.question");
    }
    else if (key == OVERRIDE_TITLE) {
      return JSBundle.message("js.dialect.settings.override.title");
    }
    else if (key == EMPTY_TEXT) {
      return JSBundle.message("js.dialect.settings.empty.text");
    }
    else if (key == ONLY_DIRECTORIES) {
      return Boolean.TRUE;
    }
    else if (key == ADD_PROJECT_MAPPING) {
      return Boolean.FALSE;
    }
    else if (key == SORT_VALUES) {
      return Boolean.FALSE;
    }
    return null;
  }

  @Override
  protected void renderValue(@Nullable Object file, @NotNull JSLanguageLevel level, @NotNull ColoredTextContainer renderer) {
    renderer.append(level.toString(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }

  @Override
  public void apply() throws ConfigurationException {
    // The mappings must be stored first so the panel update below sees the new levels; if the base
    // apply throws, the panel is not refreshed.
    super.apply();
    myPanel.updateLanguageDependentViews(myProject);
  }

  @Override
  @Nls
  public String getDisplayName() {
    return JSBundle.message("js.dialect.settings.dialog.title");
  }
}
