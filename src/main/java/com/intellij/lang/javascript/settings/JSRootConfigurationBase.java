/*
 * Persistent language-level setting kept in a State object saved under "JavaScriptSettings". When
 * the state holds no level, it falls back to a project property. storeLanguageLevel updates the
 * state, adjusts the HTML and Nashorn library mappings, and then commits the library changes in a
 * write action on the event thread. getState and loadState exchange the State object with the
 * platform's persistence.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.project.Project;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name="JavaScriptSettings")
public class JSRootConfigurationBase extends JSRootConfiguration implements PersistentStateComponent<JSRootConfigurationBase.State> {

  public static final String JS_LANGUAGE_LEVEL_PROPERTY_NAME = "JavaScriptLanguageLevel";

  protected final Project myProject;
  protected final PropertiesComponent myPropertiesComponent;
  protected State myState;

  public JSRootConfigurationBase(Project project) {
    myProject = project;
    myPropertiesComponent = PropertiesComponent.getInstance(project);
  }

  public void storeLanguageLevel(@Nullable final JSLanguageLevel languageLevel) {
    // myState stays null until loadState runs or a level is stored.
    if (myState == null) myState = new State();
    myState.myLanguageLevel = languageLevel;

    // For library decisions null means DEFAULT, but the state keeps the null, so
    // getStoredLanguageLevel then falls back to the property.
    JSLanguageLevel _languageLevel = languageLevel == null ? JSLanguageLevel.DEFAULT : languageLevel;

    final JSLibraryMappings libraryMappings = JSLibraryMappings.getInstance(myProject);
    // HTML is only ever associated here, never disassociated.
    if (_languageLevel.isXmlEnabled() && _languageLevel != JSLanguageLevel.FLOW) {
      libraryMappings.associate(null, "HTML", true);
    }

    // Nashorn is mapped exactly when the level is NASHORN and removed otherwise.
    if (_languageLevel == JSLanguageLevel.NASHORN) {
      libraryMappings.associate(null, "Nashorn", true);
    } else {
      libraryMappings.disassociate(null, "Nashorn");
    }

    // The commit runs directly on the dispatch thread. In unit-test mode it waits so callers see
    // the result at once. Otherwise it is queued.
    if (ApplicationManager.getApplication().isDispatchThread()) {
      updateLibraries();
    } else if (ApplicationManager.getApplication().isUnitTestMode()) {
      ApplicationManager.getApplication().invokeAndWait(() -> updateLibraries());
    } else {
      ApplicationManager.getApplication().invokeLater(() -> updateLibraries());
    }
  }

  private void updateLibraries() {
    WriteAction.run(() -> JSLibraryManager.getInstance(myProject).commitChanges());
  }

  @Override
  public void storeLanguageLevelAndUpdateCaches(@Nullable final JSLanguageLevel languageLevel) {
    storeLanguageLevel(languageLevel);
  }

  /**
   * Returns true when the levels differ and do not both fall in the same group. For example,
   * JS_1_5 to ES5 gives false, JS_1_6 to JS_1_8 gives false, and ES5 to JS_1_6 gives true.
   */
  public static boolean requiresReparse(JSLanguageLevel oldLanguageLevel, JSLanguageLevel languageLevel) {
    EnumSet<JSLanguageLevel> JS15Set = EnumSet.of(JSLanguageLevel.JS_1_5, JSLanguageLevel.ES5);
    EnumSet<JSLanguageLevel> JS16Set = EnumSet.of(JSLanguageLevel.JS_1_6, JSLanguageLevel.JS_1_7, JSLanguageLevel.JS_1_8, JSLanguageLevel.JS_1_8_5);
    return oldLanguageLevel != languageLevel &&
           ( !( JS15Set.contains(oldLanguageLevel) && JS15Set.contains(languageLevel) ) ) &&
           ( !( JS16Set.contains(oldLanguageLevel) && JS16Set.contains(languageLevel) ) );
  }

  @NotNull
  public JSLanguageLevel getLanguageLevel() {
    JSLanguageLevel result = getStoredLanguageLevel();
    return result != null ? result : JSLanguageLevel.DEFAULT;
  }

  @Override
  @Nullable
  public JSLanguageLevel getStoredLanguageLevel() {
    // A level in the state wins. Otherwise the property value is mapped through ofId, and the
    // result is null when there is no properties component.
    return myState != null && myState.myLanguageLevel != null ?
           myState.myLanguageLevel :
           myPropertiesComponent != null ? JSLanguageLevel.ofId(myPropertiesComponent.getValue(JS_LANGUAGE_LEVEL_PROPERTY_NAME)):null;
  }

  @Nullable
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    myState = state;
  }

  public static class State {
    private JSLanguageLevel myLanguageLevel;

    public String getLanguageLevel() {
      return myLanguageLevel != null ? myLanguageLevel.getId() : null;
    }

    public void setLanguageLevel(String lang) {
      // A null string is ignored, so the previous level is kept.
      if (lang != null) myLanguageLevel = JSLanguageLevel.ofId(lang);
    }
  }
}
