// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.browsers;

import com.intellij.openapi.util.Condition;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The browsers the user has set up; none are known here.
 */
public class WebBrowserManager {
  private static final WebBrowserManager ourInstance = new WebBrowserManager();
  private final List<WebBrowser> myBrowsers = new ArrayList<>();

  @NotNull
  public static WebBrowserManager getInstance() {
    return ourInstance;
  }

  public static boolean isYandexBrowser(@NotNull WebBrowser browser) {
    return browser.getFamily() == BrowserFamily.CHROME && (browser.getName().contains("Yandex") || checkPath(browser, "yandex"));
  }

  public static boolean isDartium(@NotNull WebBrowser browser) {
    return browser.getFamily() == BrowserFamily.CHROME && (browser.getName().contains("Dartium") || checkPath(browser, "dartium"));
  }

  private static boolean checkPath(@NotNull WebBrowser browser, @NotNull String name) {
    String path = browser.getPath();
    return path != null && path.toLowerCase().contains(name);
  }

  @NotNull
  public List<WebBrowser> getBrowsers() {
    return new ArrayList<>(myBrowsers);
  }

  @NotNull
  public List<WebBrowser> getBrowsers(@NotNull Condition<? super WebBrowser> condition) {
    return getBrowsers(condition, true);
  }

  /**
   * Here onlyActive is ignored and every held browser the condition accepts is returned, unlike
   * the host, which leaves out inactive browsers when it is true.
   */
  @NotNull
  public List<WebBrowser> getBrowsers(@NotNull Condition<? super WebBrowser> condition, boolean onlyActive) {
    List<WebBrowser> result = new ArrayList<>();
    for (WebBrowser browser : myBrowsers) {
      if (condition.value(browser)) {
        result.add(browser);
      }
    }
    return result;
  }

  @Nullable
  public WebBrowser getFirstBrowser(@NotNull BrowserFamily family) {
    for (WebBrowser browser : myBrowsers) {
      if (browser.getFamily() == family) {
        return browser;
      }
    }
    return null;
  }
}
