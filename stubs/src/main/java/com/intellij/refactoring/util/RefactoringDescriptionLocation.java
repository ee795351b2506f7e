// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.util;

import com.intellij.psi.ElementDescriptionLocation;
import com.intellij.psi.ElementDescriptionProvider;
import org.jetbrains.annotations.Nullable;

/**
 * An element described in refactoring messages, with or without its container.
 */
public final class RefactoringDescriptionLocation extends ElementDescriptionLocation {
  public static final RefactoringDescriptionLocation WITH_PARENT = new RefactoringDescriptionLocation();
  public static final RefactoringDescriptionLocation WITHOUT_PARENT = new RefactoringDescriptionLocation();

  private RefactoringDescriptionLocation() {
  }

  @Nullable
  @Override
  public ElementDescriptionProvider getDefaultProvider() {
    // Null here; IntelliJ supplies a default provider.
    return null;
  }
}
