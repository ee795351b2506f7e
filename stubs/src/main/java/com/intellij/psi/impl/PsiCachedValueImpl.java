// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl;

import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import org.jetbrains.annotations.NotNull;

/**
 * A value computed by its provider and kept until one of the trackers it depends on changes.
 */
public class PsiCachedValueImpl<T> implements CachedValue<T> {
  private final PsiManager myManager;
  private final CachedValueProvider<T> myProvider;
  private volatile T myValue;
  private volatile Object[] myDependencies;
  private volatile long[] myStamps;

  public PsiCachedValueImpl(@NotNull PsiManager manager, @NotNull CachedValueProvider<T> provider) {
    myManager = manager;
    myProvider = provider;
  }

  @Override
  public T getValue() {
    if (hasUpToDateValue()) return myValue;
    CachedValueProvider.Result<T> result = myProvider.compute();
    if (result == null) {
      myDependencies = null;
      return null;
    }
    Object[] dependencies = result.getDependencyItems();
    long[] stamps = new long[dependencies.length];
    for (int i = 0; i < dependencies.length; i++) {
      stamps[i] = stampOf(dependencies[i]);
    }
    myValue = result.getValue();
    myStamps = stamps;
    myDependencies = dependencies;
    return myValue;
  }

  @Override
  public boolean hasUpToDateValue() {
    Object[] dependencies = myDependencies;
    long[] stamps = myStamps;
    if (dependencies == null || stamps == null) return false;
    for (int i = 0; i < dependencies.length; i++) {
      if (stampOf(dependencies[i]) != stamps[i]) return false;
    }
    return true;
  }

  private long stampOf(Object dependency) {
    if (dependency instanceof ModificationTracker) return ((ModificationTracker)dependency).getModificationCount();
    // Any dependency that is not a tracker, such as a file, document or element, gets the whole
    // PSI change count; the IDE stamps each of these by its own.
    return myManager.getModificationTracker().getModificationCount();
  }
}
