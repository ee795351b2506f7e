package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every time a {@link ExtendedLinterState} instance is returned from
 * {@link #getExtendedState()} method, it's the same instance.
 * To change enabled status and/or state use {@link #setExtendedState(ExtendedLinterState)} or
 * {@link #setExtendedState(boolean, JSLinterState)}
 */
public abstract class JSLinterConfiguration<T extends JSLinterState> implements PersistentStateComponent<Element> {
  private final Project myProject;

  private volatile ExtendedLinterState<T> myExtendedState;
  private boolean myStateElementLoaded = false;

  public JSLinterConfiguration(@NotNull Project project) {
    myProject = project;
  }

  /**
   * Extending classes should provide synchronization if they want some private field to be
   * synchronized with underlying {@link T} instance that is returned from
   * {@link ExtendedLinterState#getState()}.
   *
   * @see #savePrivateSettings(JSLinterState) and
   * @see #loadPrivateSettings(JSLinterState)
   */
  public final void setExtendedState(@NotNull ExtendedLinterState<T> extendedState) {
    final ExtendedLinterState<T> oldExtendedState = getExtendedState();
    // Enabled status lives in the inspection profile, not in this object, so it is only touched
    // when it actually changes.
    if (extendedState.isEnabled() != oldExtendedState.isEnabled()) {
      setEnabled(extendedState.isEnabled());
    }
    // Private settings are saved before the new state becomes visible to readers of the volatile
    // field.
    savePrivateSettings(extendedState.getState());
    myExtendedState = extendedState;
    // Restarting the daemon re-runs highlighting; an equal state skips it to avoid needless
    // re-analysis.
    if (!extendedState.equals(oldExtendedState)) {
      DaemonCodeAnalyzer.getInstance(myProject).restart();
    }
  }

  public final void setExtendedState(final boolean isEnabled, @NotNull final T state) {
    setExtendedState(ExtendedLinterState.create(isEnabled, state));
  }

  protected abstract void savePrivateSettings(@NotNull T state);

  @NotNull
  public final ExtendedLinterState<T> getExtendedState() {
    return getExtendedState(false);
  }

  @SuppressWarnings("unchecked")
  @NotNull
  public final ExtendedLinterState<T> getExtendedState(boolean forceLoad) {
    ExtendedLinterState<T> configuration = myExtendedState;
    // On a forced load the current state is kept as the base, and the enabled flag and private
    // settings are read again from their stores.
    if (configuration == null || forceLoad) {
      final boolean isEnabled = isEnabled();
      T state;
      if (configuration != null) {
        state = configuration.getState();
      }
      else {
        state = getDefaultState();
      }
      state = loadPrivateSettings(state);
      // The field and the local are set together, so later calls return this same instance until a
      // set or load replaces it.
      myExtendedState = configuration = ExtendedLinterState.create(isEnabled, state);
    }
    return configuration;
  }

  @NotNull
  protected abstract T loadPrivateSettings(@NotNull T state);

  @Override
  public final Element getState() {
    final ExtendedLinterState<T> state = myExtendedState;
    if (state == null) {
      return null;
    }
    final T linterState = state.getState();
    // A state never loaded from storage that still equals the default returns null, so nothing is
    // written for it.
    if (!myStateElementLoaded && linterState.equals(getDefaultState())) {
      return null;
    }
    Element element = toXml(linterState);
    // When toXml gives nothing but stored state existed, an empty element is still returned so the
    // explicit setting stays saved.
    if (element == null && myStateElementLoaded) {
      // whether it was loaded state, or converted default project's state to XML, if we have explicit state, we have to save it
      element = new Element("any");
    }
    return element;
  }

  @Override
  public final void loadState(@NotNull Element configurationElement) {
    // This flag makes getState keep writing state, even a default one, once any was loaded.
    myStateElementLoaded = true;
    T storedState = fromXml(configurationElement);
    storedState = loadPrivateSettings(storedState);

    // The enabled flag is not part of the XML; it is always taken from the inspection profile.
    myExtendedState = ExtendedLinterState.create(isEnabled(), storedState);
  }

  public boolean isEnabled() {
    return JSLinterInspection.isToolEnabled(myProject, getInspectionClass(), null);
  }

  public void setEnabled(boolean enabled) {
    JSLinterInspection.setToolEnabled(myProject, getInspectionClass(), enabled);
  }

  @NotNull
  protected abstract Class<? extends JSLinterInspection> getInspectionClass();

  @Nullable
  protected abstract Element toXml(@NotNull T state);

  @NotNull
  protected abstract T fromXml(@NotNull Element element);

  @NotNull
  protected abstract T getDefaultState();

  @NotNull
  @SuppressWarnings("unchecked")
  public static <T extends JSLinterConfiguration> T getInstance(@NotNull Project project, @NotNull Class<T> clazz) {
    return ServiceManager.getService(project, clazz);
  }
}
