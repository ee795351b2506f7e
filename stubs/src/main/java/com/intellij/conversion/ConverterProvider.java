// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.conversion;

import org.jetbrains.annotations.NotNull;

public abstract class ConverterProvider {
  private final String myId;

  protected ConverterProvider(@NotNull String id) {
    myId = id;
  }

  public final String getId() {
    return myId;
  }

  @NotNull
  public abstract String getConversionDescription();

  @NotNull
  public abstract ProjectConverter createConverter(@NotNull ConversionContext context);
}
