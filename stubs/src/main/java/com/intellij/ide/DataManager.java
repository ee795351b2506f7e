// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.util.AsyncResult;

import java.awt.Component;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data contexts are built from the data providers registered on a component and its parents.
 */
public class DataManager {
  private static final String CLIENT_PROPERTY_DATA_PROVIDER = "DataProvider";
  private static final DataManager ourInstance = new DataManager();

  @NotNull
  public static DataManager getInstance() {
    return ourInstance;
  }

  public static void registerDataProvider(@NotNull JComponent component, @NotNull DataProvider provider) {
    component.putClientProperty(CLIENT_PROPERTY_DATA_PROVIDER, provider);
  }

  @Nullable
  public static DataProvider getDataProvider(@NotNull JComponent component) {
    Object provider = component.getClientProperty(CLIENT_PROPERTY_DATA_PROVIDER);
    return provider instanceof DataProvider ? (DataProvider)provider : null;
  }

  @NotNull
  public DataContext getDataContext(@Nullable Component component) {
    return dataId -> {
      for (Component c = component; c != null; c = c.getParent()) {
        DataProvider provider = c instanceof DataProvider ? (DataProvider)c
                                : c instanceof JComponent ? getDataProvider((JComponent)c) : null;
        Object data = provider != null ? provider.getData(dataId) : null;
        if (data != null) {
          return data;
        }
      }
      return null;
    };
  }

  /**
   * Here the result is always already done with the empty context, whatever has focus, unlike the
   * host, which gives the data context of the focused component.
   */
  @NotNull
  public AsyncResult<DataContext> getDataContextFromFocus() {
    return new AsyncResult<DataContext>().setDone(DataContext.EMPTY_CONTEXT);
  }
}
