package com.intellij.javascript.debugger.settings;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.XCollection;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The settings of the JavaScript debugger, kept for the application.
 */
@State(name = "JavaScriptDebuggerSettings", storages = @Storage("javascript.debugger.xml"))
public class JavaScriptDebuggerSettings implements PersistentStateComponent<JavaScriptDebuggerSettings> {
  /**
   * Defaults when nothing is stored: disabled, no properties.
   */
  @NotNull private ObjectPresentationState myObjectPresentation = new ObjectPresentationState();

  @NotNull
  public static JavaScriptDebuggerSettings getInstance() {
    return ServiceManager.getService(JavaScriptDebuggerSettings.class);
  }

  /**
   * How objects are shown in the variables view.
   */
  @Tag("object-presentation")
  @NotNull
  public ObjectPresentationState getObjectPresentation() {
    return myObjectPresentation;
  }

  public void setObjectPresentation(@NotNull ObjectPresentationState objectPresentation) {
    myObjectPresentation = objectPresentation;
  }

  @NotNull
  @Override
  public JavaScriptDebuggerSettings getState() {
    // The component is its own state, so the serializer reads the getters of this object.
    return this;
  }

  @Override
  public void loadState(@NotNull JavaScriptDebuggerSettings state) {
    // Only the object presentation is taken from the loaded state.
    myObjectPresentation = state.myObjectPresentation;
  }

  /**
   * Whether an object is shown by some of its properties ("{x: 1, y: 2}"), and which properties those are (in the
   * order they are shown) when the object has them.
   */
  public static class ObjectPresentationState {
    private boolean myEnabled;
    @NotNull private List<String> myPropertiesToShow = new ArrayList<>();

    @Attribute("enabled")
    public boolean isEnabled() {
      return myEnabled;
    }

    public void setEnabled(boolean enabled) {
      myEnabled = enabled;
    }

    @XCollection(elementName = "property")
    @NotNull
    public List<String> getPropertiesToShow() {
      return myPropertiesToShow;
    }

    public void setPropertiesToShow(@NotNull List<String> propertiesToShow) {
      // A copy, so the caller's list isn't kept.
      myPropertiesToShow = new ArrayList<>(propertiesToShow);
    }
  }
}
