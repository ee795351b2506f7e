// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.util.PsiModificationTracker;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts PSI changes of a project; the counter goes up on {@link #incCounter()}.
 */
public class PsiModificationTrackerImpl implements PsiModificationTracker {
  private final Project myProject;
  private final AtomicLong myCounter = new AtomicLong();

  public PsiModificationTrackerImpl(@NotNull Project project) {
    myProject = project;
  }

  public void incCounter() {
    myCounter.incrementAndGet();
  }

  @Override
  public long getModificationCount() {
    return myCounter.get();
  }

  /** A tracker of the changes in files of the languages the condition accepts; here, of all changes. */
  @NotNull
  public ModificationTracker forLanguages(@NotNull Condition<? super Language> condition) {
    return this::getModificationCount;
  }
}
