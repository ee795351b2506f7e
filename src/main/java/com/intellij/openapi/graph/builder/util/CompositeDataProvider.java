package com.intellij.openapi.graph.builder.util;

import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A data provider made of several: the data asked for comes from the first of them (in the order they were added)
 * that has it.
 */
public class CompositeDataProvider implements DataProvider {
  /**
   * A copy-on-write list lets getData iterate while providers are being added, without locking.
   */
  private final List<DataProvider> myProviders = ContainerUtil.createLockFreeCopyOnWriteList();

  public void add(@NotNull DataProvider provider) {
    // Adding the composite to itself would make getData call itself forever. A provider already
    // present is not added twice, so it keeps its first position.
    if (provider != this && !myProviders.contains(provider)) {
      myProviders.add(provider);
    }
  }

  @Nullable
  @Override
  public Object getData(@NotNull @NonNls String dataId) {
    for (DataProvider provider : myProviders) {
      Object data = provider.getData(dataId);
      if (data != null) {
        return data;
      }
    }
    return null;
  }
}
