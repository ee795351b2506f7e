// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.options;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public abstract class SettingsEditor<Settings> implements Disposable {
  private JComponent myEditorComponent;

  protected abstract void resetEditorFrom(@NotNull Settings s);

  protected abstract void applyEditorTo(@NotNull Settings s) throws ConfigurationException;

  @NotNull
  protected abstract JComponent createEditor();

  @NotNull
  public final JComponent getComponent() {
    if (myEditorComponent == null) {
      myEditorComponent = createEditor();
    }
    return myEditorComponent;
  }

  public final void applyTo(@NotNull Settings s) throws ConfigurationException {
    applyEditorTo(s);
  }

  @Override
  public void dispose() {
  }
}
