/*
 * Persists stylelint settings for a project. The interpreter and package reference go through a
 * JSLinterPackage named "stylelint", and only the allowJS flag is written to the project's XML
 * storage. On save, the chosen interpreter and package are forced into myPackage. On load,
 * myPackage is read or detected, then merged with the processJS flag from the given state. The XML
 * holds a stylelint element only when processJS is true, so a false flag writes nothing and
 * reading falls back to the shared default state.
 */
package com.intellij.lang.css.linter.stylelint;

import com.intellij.javascript.nodejs.util.JSLinterPackage;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.linter.JSLinterConfiguration;
import com.intellij.lang.javascript.linter.JSLinterInspection;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "StylelintConfiguration", storages = @Storage("stylesheetLinters/stylelint.xml"))
public class StylelintConfiguration extends JSLinterConfiguration<StylelintState> {
  /**
   * One shared instance is returned as the default and also supplies the interpreter and package
   * when fromXml rebuilds a state.
   */
  private static final StylelintState DEFAULT_STATE = new StylelintState();
  private static final String STYLELINT_ELEMENT_NAME = "stylelint";
  private static final String ALLOW_JS_ATTRIBUTE_NAME = "allowJS";
  private final JSLinterPackage myPackage;

  public StylelintConfiguration(@NotNull Project project) {
    super(project);
    myPackage = new JSLinterPackage(project, "stylelint");
  }

  @Override
  protected void savePrivateSettings(@NotNull StylelintState state) {
    myPackage.force(state.getInterpreterRef(), state.getStylelintPackage());
  }

  @NotNull
  @Override
  protected StylelintState loadPrivateSettings(@NotNull StylelintState state) {
    myPackage.readOrDetect();
    NodePackage constantPackage = myPackage.getPackage().getConstantPackage();
    // StylelintState stores a concrete NodePackage, so loading needs the package reference to
    // resolve to a constant package.
    assert constantPackage != null : "Stylelint does not support non-constant node package refs";
    return new StylelintState(myPackage.getInterpreter(), constantPackage, state.processJS());
  }

  @Nullable
  @Override
  protected Element toXml(@NotNull StylelintState state) {
    if (state.processJS()) {
      Element stylelintElement = new Element(STYLELINT_ELEMENT_NAME);
      stylelintElement.setAttribute(ALLOW_JS_ATTRIBUTE_NAME, String.valueOf(true));
      return stylelintElement;
    }
    return null;
  }

  @NotNull
  @Override
  protected StylelintState fromXml(@NotNull Element element) {
    // Boolean.parseBoolean accepts only "true", ignoring case. For example, allowJS="true" gives a
    // state with processJS set, while a missing attribute or allowJS="yes" gives the default
    // state.
    return Boolean.parseBoolean(element.getAttributeValue(ALLOW_JS_ATTRIBUTE_NAME)) ?
           new StylelintState(DEFAULT_STATE.getInterpreterRef(), DEFAULT_STATE.getStylelintPackage(), true) :
           getDefaultState();
  }

  @NotNull
  @Override
  protected Class<? extends JSLinterInspection> getInspectionClass() {
    return StylelintInspection.class;
  }

  @NotNull
  @Override
  protected StylelintState getDefaultState() {
    return DEFAULT_STATE;
  }
}
