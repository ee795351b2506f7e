/*
 * Stores the gjslint state, the executable path and the config file path, as attributes of one XML
 * element in the jsLinters/gjslint.xml storage. toXml and fromXml mirror each other: an empty path
 * is left out when writing and read back as an empty string, so every state survives the round
 * trip.
 */
package com.intellij.lang.javascript.linter.gjslint;

import com.intellij.lang.javascript.linter.JSLinterConfiguration;
import com.intellij.lang.javascript.linter.JSLinterInspection;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "GjsLintConfiguration", storages = @Storage("jsLinters/gjslint.xml"))
public class GjsLintConfiguration extends JSLinterConfiguration<GjsLintState> {
  private static final GjsLintState DEFAULT_STATE = new GjsLintState("", "");
  private static final String ELEMENT_NAME = "gjslint";
  private static final String LINTER_EXE_PATH = "linterExePath";
  private static final String CONFIG_FILE_PATH = "configFilePath";

  public GjsLintConfiguration(@NotNull Project project) {
    super(project);
  }

  /**
   * This linter has no private settings: saving does nothing and loading returns the state
   * unchanged.
   */
  @Override
  protected void savePrivateSettings(@NotNull GjsLintState state) {
  }

  @NotNull
  @Override
  protected GjsLintState loadPrivateSettings(@NotNull GjsLintState state) {
    return state;
  }

  @Nullable
  @Override
  protected Element toXml(@NotNull GjsLintState state) {
    // States compare by value, so the default of two empty paths yields null and no element at
    // all.
    if (state.equals(DEFAULT_STATE)) {
      return null;
    }
    Element element = new Element(ELEMENT_NAME);
    if (!state.getLinterExePath().isEmpty()) {
      element.setAttribute(LINTER_EXE_PATH, state.getLinterExePath());
    }
    if (!state.getConfigFilePath().isEmpty()) {
      element.setAttribute(CONFIG_FILE_PATH, state.getConfigFilePath());
    }
    return element;
  }

  @NotNull
  @Override
  protected GjsLintState fromXml(@NotNull Element element) {
    // A missing attribute becomes an empty string; for example an element with only linterExePath
    // set reads back with an empty config path.
    return new GjsLintState(StringUtil.notNullize(element.getAttributeValue(LINTER_EXE_PATH)),
                            StringUtil.notNullize(element.getAttributeValue(CONFIG_FILE_PATH)));
  }

  @NotNull
  @Override
  protected Class<? extends JSLinterInspection> getInspectionClass() {
    return GjsLintInspection.class;
  }

  @NotNull
  @Override
  protected GjsLintState getDefaultState() {
    return DEFAULT_STATE;
  }
}
