package com.intellij.javascript.debugger;

import com.intellij.execution.ExecutionResult;
import com.intellij.ide.browsers.BrowserFamily;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.ide.browsers.WebBrowserManager;
import com.intellij.javascript.debugger.browserConnection.BrowserConnectionManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.Url;
import com.intellij.xdebugger.XDebugSession;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

/**
 * Debugs the JavaScript of pages in the browsers of a family (registered as "JavaScriptDebugger.engine"): it
 * prepares the browser and starts the debug process that connects to it. An engine either talks to the browser's
 * own debugging protocol or needs the IDE's extension installed in the browser.
 */
public abstract class JavaScriptDebugEngine {
  private final BrowserFamily myBrowserFamily;
  private final WebBrowser myBrowser;
  private final boolean myRequiresExtension;

  /**
   * @param browser the one browser the engine debugs, null when it debugs any browser of the family
   */
  protected JavaScriptDebugEngine(@NotNull BrowserFamily browserFamily, @Nullable WebBrowser browser, boolean requiresExtension) {
    myBrowserFamily = browserFamily;
    myBrowser = browser;
    myRequiresExtension = requiresExtension;
  }

  @NotNull
  public final BrowserFamily getBrowserFamily() {
    return myBrowserFamily;
  }

  @Nullable
  public final WebBrowser getBrowser() {
    return myBrowser;
  }

  /**
   * Whether the engine connects through the IDE's extension installed in the browser.
   */
  public final boolean getRequiresExtension() {
    return myRequiresExtension;
  }

  /**
   * Whether the engine can debug pages in the browser.
   */
  public boolean isBrowserSupported(@NotNull WebBrowser browser) {
    // An engine of one browser matches that browser by id only, so another browser of the same
    // family is not taken.
    return myBrowser == null ? browser.getFamily() == myBrowserFamily : myBrowser.getId().equals(browser.getId());
  }

  /**
   * Makes the browser ready to be debugged; the session starts when the promise is done. An engine that needs the
   * extension has it installed first.
   */
  @NotNull
  public Promise<?> prepareDebugger(@NotNull Project project, @NotNull WebBrowser browser) {
    // An engine that talks the browser's own protocol needs no preparation, so its promise is
    // already done.
    return myRequiresExtension ? BrowserConnectionManager.getInstance().ensureExtensionInstalled(browser, project) : Promises.resolvedPromise();
  }

  /**
   * The debug process of the session: it opens the URL in the browser and connects to the page.
   *
   * @param executionResult    the process that was started for the session, if any
   * @param usePreliminaryPage whether the browser first shows a page of the IDE until the debugger is attached
   */
  @NotNull
  public abstract JavaScriptDebugProcess<?> createDebugProcess(@NotNull XDebugSession session,
                                                               @NotNull WebBrowser browser,
                                                               @NotNull DebuggableFileFinder finder,
                                                               @NotNull Url url,
                                                               @Nullable ExecutionResult executionResult,
                                                               boolean usePreliminaryPage);

  /**
   * The engine that debugs pages in the browser, null when none does.
   *
   * @param useExtension whether to find an engine that connects through the IDE's extension
   */
  @Nullable
  public static JavaScriptDebugEngine findByBrowser(@NotNull WebBrowser browser, boolean useExtension) {
    JavaScriptDebugEngine result = null;
    for (JavaScriptDebugEngine engine : JavaScriptDebugEngineKt.getEngines()) {
      // An engine of the other connection kind is never taken, even when no engine of the asked
      // kind exists.
      if (engine.getRequiresExtension() != useExtension || !engine.isBrowserSupported(browser)) {
        continue;
      }
      // an engine of this very browser wins over one of its family
      if (engine.getBrowser() != null) {
        return engine;
      }
      // Of several engines of the family, the first in the list is kept; later ones don't replace
      // it.
      if (result == null) {
        result = engine;
      }
    }
    return result;
  }

  /**
   * The browser of the id or name (ignoring case) and the engine that debugs pages in it; null when there is no such
   * browser or no engine for it.
   */
  @Nullable
  public static Pair<JavaScriptDebugEngine, WebBrowser> findByBrowserIdOrName(@NotNull String browserIdOrName, boolean useExtension) {
    for (WebBrowser browser : WebBrowserManager.getInstance().getBrowsers()) {
      // The first browser that matches decides. When it has no engine, null is returned, even if a
      // later browser of the same name has one.
      if (browser.getId().toString().equalsIgnoreCase(browserIdOrName) || browserIdOrName.equalsIgnoreCase(browser.getName())) {
        JavaScriptDebugEngine engine = findByBrowser(browser, useExtension);
        return engine == null ? null : Pair.create(engine, browser);
      }
    }
    return null;
  }

  /**
   * The browser to debug the page of the file in: the first active browser an engine debugs; null when the file is
   * no page or script, or no such browser is set up.
   */
  @Nullable
  public static WebBrowser getPreferredBrowser(@NotNull PsiFile file) {
    VirtualFile virtualFile = file.getVirtualFile();
    // A file without a virtual file has no page to open.
    if (virtualFile == null || !JsFileUtil.isHtmlOrJavaScript(virtualFile)) {
      return null;
    }
    // Only active browsers that have an engine needing no extension are listed; the first one in
    // the manager's order is taken.
    List<WebBrowser> browsers = WebBrowserManager.getInstance().getBrowsers(browser -> findByBrowser(browser, false) != null, true);
    return browsers.isEmpty() ? null : browsers.get(0);
  }
}
