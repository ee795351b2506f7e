/*
 * Stores the Grunt settings of one before-launch step and saves them with the owning run
 * configuration. writeExternal writes the base class attributes first and then the settings, and
 * readExternal reads them back in the same order.
 */
package com.intellij.lang.javascript.buildTools.grunt.beforeRun;

import com.intellij.execution.BeforeRunTask;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunSettings;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class GruntBeforeRunTask extends BeforeRunTask<GruntBeforeRunTask> {

  /**
   * Starts as the settings of an empty builder, so getSettings has a value even before
   * readExternal or setSettings runs.
   */
  @NotNull private GruntRunSettings mySettings = new GruntRunSettings.Builder().build();

  protected GruntBeforeRunTask() {
    super(GruntBeforeRunTaskProvider.PROVIDER_ID);
  }

  @NotNull
  public GruntRunSettings getSettings() {
    return mySettings;
  }

  public void setSettings(@NotNull GruntRunSettings settings) {
    mySettings = settings;
  }

  @Override
  public void writeExternal(@NotNull Element element) {
    super.writeExternal(element);
    mySettings.writeToXml(element);
  }

  @Override
  public void readExternal(@NotNull Element element) {
    super.readExternal(element);
    mySettings = GruntRunSettings.readFromXml(element);
  }
}
