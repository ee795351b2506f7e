/*
 * Project service that keeps per-file and per-directory JavaScript language levels and persists
 * them to jsDialects.xml. The base class holds the mapping itself. This subclass supplies how a
 * level is written out, which levels may be chosen, and the pusher that applies levels to files.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.LanguagePerFileMappings;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.impl.FilePropertyPusher;

import java.util.List;

@State(name = "JSDialectsMappings", storages = @Storage("jsDialects.xml"))
public class JSDialectsMappings extends LanguagePerFileMappings<JSLanguageLevel> {
  /**
   * One pusher per mappings object, returned on every getFilePropertyPusher call.
   */
  private final JSLanguageLevelPusher myPusherInstance = new JSLanguageLevelPusher();

  public static JSDialectsMappings getInstance(final Project project) {
    return ServiceManager.getService(project, JSDialectsMappings.class);
  }

  public JSDialectsMappings(final Project project) {
    super(project);
  }

  @Override
  protected FilePropertyPusher<JSLanguageLevel> getFilePropertyPusher() {
    return myPusherInstance;
  }

  @Override
  protected String serialize(JSLanguageLevel dialect) {
    // A level is stored as its id string.
    return dialect.getId();
  }

  @Override
  public List<JSLanguageLevel> getAvailableValues() {
    // Only visible levels are offered as choices.
    return JSLanguageLevel.getVisibleLevels();
  }
}
