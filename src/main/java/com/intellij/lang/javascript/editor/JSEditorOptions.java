/*
 * Holds the JavaScript editor toggles as a service saved under the "JSEditorOptions" state name in
 * editor.xml. Its public fields are the saved state; getState returns this same object.
 */
package com.intellij.lang.javascript.editor;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name="JSEditorOptions", storages = @Storage("editor.xml"))
public class JSEditorOptions implements PersistentStateComponent<JSEditorOptions> {
  @Override
  public @Nullable JSEditorOptions getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull JSEditorOptions state) {
    // Copies the loaded values into this instance, so callers that already hold the service see
    // them.
    XmlSerializerUtil.copyBean(state, this);
  }

  public boolean START_STRING_INTERPOLATION_ON_TYPING = false;
  public boolean ESCAPE_PASTED_TEXT = true;
  public boolean CONVERT_HTML_TO_JSX = true;

  public static JSEditorOptions getInstance() {
    return ServiceManager.getService(JSEditorOptions.class);
  }
}
