// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps a computed value with the stamps of its dependencies at computing time, and computes it
 * again once any of them has changed.
 */
class CachedValueImpl<T, P> implements CachedValue<T>, ParameterizedCachedValue<T, P> {
  private final Project myProject;
  private final ParameterizedCachedValueProvider<T, P> myParameterizedProvider;
  private volatile Data<T> myData;

  CachedValueImpl(@Nullable Project project, @NotNull CachedValueProvider<T> provider) {
    myProject = project;
    myParameterizedProvider = param -> provider.compute();
  }

  CachedValueImpl(@Nullable Project project, @NotNull ParameterizedCachedValueProvider<T, P> provider) {
    myProject = project;
    myParameterizedProvider = provider;
  }

  @Override
  public T getValue() {
    return getValue(null);
  }

  @Override
  public T getValue(P param) {
    Data<T> data = myData;
    if (data != null && isUpToDate(data)) return data.value;
    CachedValueProvider.Result<T> result = myParameterizedProvider.compute(param);
    if (result == null) {
      myData = null;
      return null;
    }
    Object[] dependencies = result.getDependencyItems();
    myData = new Data<>(result.getValue(), dependencies, stamps(dependencies));
    return result.getValue();
  }

  @Override
  public boolean hasUpToDateValue() {
    Data<T> data = myData;
    return data != null && isUpToDate(data);
  }

  private boolean isUpToDate(@NotNull Data<T> data) {
    // A result with no dependencies is computed again on every call here; the IDE instead logs an
    // error and keeps that value without recomputing it.
    if (data.dependencies.length == 0) return false;
    long[] now = stamps(data.dependencies);
    for (int i = 0; i < now.length; i++) {
      if (now[i] != data.stamps[i] || now[i] < 0) return false;
    }
    return true;
  }

  @NotNull
  private long[] stamps(@NotNull Object[] dependencies) {
    long[] stamps = new long[dependencies.length];
    for (int i = 0; i < dependencies.length; i++) {
      stamps[i] = stamp(dependencies[i]);
    }
    return stamps;
  }

  private long stamp(@Nullable Object dependency) {
    if (dependency == PsiModificationTracker.MODIFICATION_COUNT) {
      return myProject != null ? PsiModificationTracker.SERVICE.getInstance(myProject).getModificationCount() : 0;
    }
    if (dependency instanceof ModificationTracker) {
      return ((ModificationTracker)dependency).getModificationCount();
    }
    if (dependency instanceof PsiElement) {
      PsiElement element = (PsiElement)dependency;
      if (!element.isValid()) return -1;
      PsiFile file = element.getContainingFile();
      return file != null ? file.getModificationStamp() : 0;
    }
    return 0;
  }

  private static final class Data<T> {
    final T value;
    final Object[] dependencies;
    final long[] stamps;

    Data(T value, Object[] dependencies, long[] stamps) {
      this.value = value;
      this.dependencies = dependencies;
      this.stamps = stamps;
    }
  }
}
