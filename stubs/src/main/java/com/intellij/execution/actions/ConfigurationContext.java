// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.actions;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a run configuration is being made from: the element under the caret.
 */
public class ConfigurationContext {
  private final Location<PsiElement> myLocation;
  private final Module myModule;

  public ConfigurationContext(@NotNull PsiElement element) {
    myLocation = new PsiLocation<>(element);
    // Always null here; the IDE finds the element's module.
    myModule = null;
  }

  @Nullable
  public Location getLocation() {
    return myLocation;
  }

  @Nullable
  public PsiElement getPsiLocation() {
    return myLocation != null ? myLocation.getPsiElement() : null;
  }

  @NotNull
  public Project getProject() {
    return myLocation.getProject();
  }

  @Nullable
  public Module getModule() {
    return myModule;
  }
}
