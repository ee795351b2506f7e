// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.plugins.intelliLang.inject.config.ui;

import com.intellij.openapi.project.Project;
import javax.swing.JComponent;
import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.jetbrains.annotations.NotNull;

/**
 * An editor for an injection: works on a copy and writes it back on apply.
 */
public abstract class AbstractInjectionPanel<T extends BaseInjection> {
  protected final Project myProject;
  protected final T myOrigInjection;
  private T myEditedInjection;

  protected AbstractInjectionPanel(@NotNull T injection, @NotNull Project project) {
    myOrigInjection = injection;
    myProject = project;
  }

  protected void init(@NotNull T copy) {
    myEditedInjection = copy;
  }

  public final void apply() {
    apply(myOrigInjection);
  }

  protected abstract void apply(T other);

  public final void reset() {
    resetImpl();
  }

  protected abstract void resetImpl();

  public abstract JComponent getComponent();
}
