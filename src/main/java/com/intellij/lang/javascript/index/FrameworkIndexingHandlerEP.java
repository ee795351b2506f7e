/*
 * Holds one registration of a framework indexing handler, read from the XML attributes
 * "implementation" and optional "version". It builds the handler object once, on first request,
 * and reports a version string used to decide whether indexes must be rebuilt.
 */
package com.intellij.lang.javascript.index;

import com.intellij.diagnostic.PluginException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.AbstractExtensionPointBean;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.util.xmlb.annotations.Attribute;

import org.jetbrains.annotations.Nullable;

public class FrameworkIndexingHandlerEP extends AbstractExtensionPointBean {
  @Attribute(value = "implementation")
  public String implementationClass;

  /**
   * To trigger reindexation of project after FrameworkIndexingHandler is updated.
   * See usage of {@link #getVersionString()}
   */
  @Attribute(value = "version")
  @Nullable
  public String version;

  /**
   * The handler is created on first getValue through the application's pico container. A missing
   * class is rethrown as a PluginException tied to this bean's plugin.
   */
  private final NotNullLazyValue<FrameworkIndexingHandler> myHandler = NotNullLazyValue.createValue(() -> {
    try {
      return instantiate(implementationClass, ApplicationManager.getApplication().getPicoContainer());
    }
    catch (ClassNotFoundException e) {
      throw new PluginException(e, getPluginId());
    }
  });

  FrameworkIndexingHandler getHandler() {
    return myHandler.getValue();
  }

  String getVersionString() {
    // An explicit version attribute wins. Otherwise this instantiates the handler and asks its
    // getVersion, which by default gives 1 when no version is declared.
    if (version != null) return version;
    return String.valueOf(getHandler().getVersion());
  }
}
