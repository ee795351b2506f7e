/*
 * A before-launch step that carries one GulpRunSettings value. It persists that value into the run
 * configuration's XML through GulpUtil, alongside the base task's own state. The provider's key
 * passed to the superclass ties each instance to GulpBeforeRunTaskProvider.
 */
package com.intellij.lang.javascript.buildTools.gulp.beforeRun;

import com.intellij.execution.BeforeRunTask;
import com.intellij.lang.javascript.buildTools.gulp.GulpUtil;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunSettings;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class GulpBeforeRunTask extends BeforeRunTask<GulpBeforeRunTask> {

  @NotNull
  private GulpRunSettings mySettings = new GulpRunSettings.Builder().build();

  protected GulpBeforeRunTask() {
    super(GulpBeforeRunTaskProvider.PROVIDER_ID);
  }

  @NotNull
  public GulpRunSettings getSettings() {
    return mySettings;
  }

  public void setSettings(@NotNull GulpRunSettings settings) {
    mySettings = settings;
  }

  @Override
  public void writeExternal(@NotNull Element element) {
    // The base state is written first, then the gulp settings go into the same element.
    super.writeExternal(element);
    GulpUtil.writeToXml(element, mySettings);
  }

  @Override
  public void readExternal(@NotNull Element element) {
    super.readExternal(element);
    // The settings are replaced wholesale by whatever the builder read from the element.
    final GulpRunSettings.Builder builder = GulpUtil.readFromXml(element);
    mySettings = builder.build();
  }
}
