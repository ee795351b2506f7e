// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A cached value computed again once a dependency of the last result has changed: a modification tracker's count,
 * or a PSI element's file. A result without dependencies is computed each time.
 */
public class CachedValueImpl<T> implements CachedValue<T> {
  private final CachedValueProvider<T> myProvider;
  private volatile T myValue;
  private volatile Object[] myDependencies;
  private volatile long[] myStamps;

  public CachedValueImpl(@NotNull CachedValueProvider<T> provider) {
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
    myValue = result.getValue();
    myStamps = stamps(dependencies);
    myDependencies = dependencies;
    return myValue;
  }

  @Override
  public boolean hasUpToDateValue() {
    Object[] dependencies = myDependencies;
    long[] stamps = myStamps;
    if (dependencies == null || stamps == null || dependencies.length == 0) return false;
    long[] now = stamps(dependencies);
    for (int i = 0; i < now.length; i++) {
      if (now[i] < 0 || now[i] != stamps[i]) return false;
    }
    return true;
  }

  private static long @NotNull [] stamps(Object @NotNull [] dependencies) {
    long[] result = new long[dependencies.length];
    for (int i = 0; i < dependencies.length; i++) {
      result[i] = stamp(dependencies[i]);
    }
    return result;
  }

  private static long stamp(@Nullable Object dependency) {
    if (dependency instanceof ModificationTracker) {
      return ((ModificationTracker)dependency).getModificationCount();
    }
    if (dependency instanceof PsiElement) {
      PsiElement element = (PsiElement)dependency;
      if (!element.isValid()) return -1;
      PsiFile file = element.getContainingFile();
      return file == null ? 0 : file.getModificationStamp();
    }
    // Any other dependency, a Document or VirtualFile too, stays 0 here and never invalidates,
    // unlike the platform, which reads its modification stamp.
    return 0;
  }
}
