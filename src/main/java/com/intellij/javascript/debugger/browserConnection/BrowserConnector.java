/*
 * Extension point through which browser-specific plugins support browser connections.
 * BrowserConnectionManager looks up a connector by qualifier or by WebBrowser and uses it to check
 * versions on connect, supply launch arguments and install the browser extension.
 */
package com.intellij.javascript.debugger.browserConnection;

import com.intellij.ide.browsers.WebBrowser;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.util.ArrayUtilRt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;

public abstract class BrowserConnector {
  static final ExtensionPointName<BrowserConnector> EP_NAME = ExtensionPointName.create("com.jetbrains.browserConnector");

  public abstract boolean canHandle(@NotNull BrowserQualifier browserQualifier);

  @NotNull
  public abstract Promise<?> ensureExtensionInstalled(@NotNull WebBrowser browser, @Nullable Project project);

  public String[] getLaunchParameters() {
    return ArrayUtilRt.EMPTY_STRING_ARRAY;
  }

  public abstract void checkVersion(@NotNull WebBrowser browser,
                                    @Nullable String version,
                                    @Nullable Project project);

  @Nullable
  static BrowserConnector get(@NotNull BrowserQualifier browserQualifier) {
    // Extensions are scanned in registration order, and the first that accepts the qualifier is
    // returned; null if none does.
    for (BrowserConnector connector : EP_NAME.getExtensions()) {
      if (connector.canHandle(browserQualifier)) {
        return connector;
      }
    }
    return null;
  }

  @Nullable
  static BrowserConnector get(@NotNull WebBrowser browser) {
    // Opera shares the CHROME connector here; families other than the three listed have no
    // connector.
    switch (browser.getFamily()) {
      case CHROME:
      case OPERA:
        return get(BrowserQualifier.CHROME);
      case FIREFOX:
        return get(BrowserQualifier.FIREFOX);
      default:
        return null;
    }
  }
}
