// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import com.intellij.util.containers.ContainerUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractQuery<Result> implements Query<Result> {
  protected abstract boolean processResults(@NotNull Processor<? super Result> consumer);

  @Override
  public boolean forEach(@NotNull Processor<? super Result> consumer) {
    return processResults(consumer);
  }

  @NotNull
  @Override
  public Collection<Result> findAll() {
    List<Result> result = new ArrayList<>();
    forEach(e -> {
      result.add(e);
      return true;
    });
    return result;
  }

  @Nullable
  @Override
  public Result findFirst() {
    List<Result> result = new ArrayList<>(1);
    forEach(e -> {
      result.add(e);
      return false;
    });
    return ContainerUtil.getFirstItem(result);
  }

  @NotNull
  @Override
  public Iterator<Result> iterator() {
    return findAll().iterator();
  }
}
