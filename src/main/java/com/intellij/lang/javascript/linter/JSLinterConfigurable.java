/*
 * Connects a settings page to one linter configuration type, given as a class in the constructor.
 * The view holds the edited ExtendedLinterState. isModified, apply and reset compare it with the
 * stored state, store it, or load the stored state back into the view. When the view is also a
 * NewLinterView, it gets its own isModified, apply or reset call after the shared state is
 * handled.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSLinterConfigurable<T extends JSLinterState> extends UntypedJSLinterConfigurable {
  private final Class<? extends JSLinterConfiguration<T>> myConfigurationClass;

  public JSLinterConfigurable(@NotNull final Project project,
                              final Class<? extends JSLinterConfiguration<T>> configurationClass,
                              final boolean fullModeDialog) {
    super(project, fullModeDialog);
    myConfigurationClass = configurationClass;
  }


  @NotNull
  @Override
  protected abstract JSLinterView<T> createView();

  @Override
  public boolean isModified() {
    final JSLinterView<T> view = getView();
    // With no view, nothing has been edited, so the page reports itself as unmodified.
    if (view == null) {
      return false;
    }

    final ExtendedLinterState<T> oldState = getExtendedState(myConfigurationClass);
    final ExtendedLinterState<T> newState = view.getExtendedState();

    // Equality of the two states is checked first, so the NewLinterView's own change check only
    // decides the result when the shared states are equal.
    return !oldState.equals(newState) || (view instanceof NewLinterView && ((NewLinterView)view).isModified());
  }

  @Override
  public void apply() throws ConfigurationException {
    JSLinterView<T> view = getView();
    if (view != null) {
      // The shared state is stored before the NewLinterView applies its extra settings.
      setExtendedState(view.getExtendedState(), myConfigurationClass);
      if (view instanceof NewLinterView) {
        ((NewLinterView)view).apply();
      }
    }
  }

  @Override
  public void reset() {
    JSLinterView<T> view = getView();
    if (view != null) {
      view.setExtendedState(getExtendedState(myConfigurationClass));
      // Resizing comes after the stored state is loaded into the view, so the size is computed
      // from the loaded content.
      resizeDialogToFitPreferredSize(view);
      if (view instanceof NewLinterView) {
        ((NewLinterView)view).reset();
      }
    }
  }

  @Nullable
  @SuppressWarnings("unchecked")
  protected JSLinterView<T> getView() {
    // The cast is unchecked at runtime and relies on myView holding a view built for the same T.
    return (JSLinterView<T>)myView;
  }
}
