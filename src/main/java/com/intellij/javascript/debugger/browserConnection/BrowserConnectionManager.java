/*
 * Tracks browsers that connect to the IDE over a JSON-RPC WebSocket endpoint, and lets callers
 * wait for, find, launch and drive them. The nested handshake handler stores its ClientManager and
 * a JsonRpcServer in the shared service instance when its server is created. On each connection it
 * classifies the browser, tags the client with BROWSER_KEY, checks the version and resolves
 * promises that getConnectedBrowser left waiting for that qualifier. Lookups scan the server's
 * clients for a matching tag. Until serverCreated runs, server and rpcServer are null: lookups
 * return null, and attachInspector and openUrl fail their asserts.
 */
package com.intellij.javascript.debugger.browserConnection;

import com.intellij.ide.browsers.BrowserFamily;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.ide.browsers.WebBrowserManager;
import com.intellij.javascript.debugger.JsFileUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.EventDispatcher;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ConcurrentMultiMap;
import com.intellij.util.containers.ContainerUtil;

import io.netty.handler.codec.http.FullHttpRequest;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;
import org.jetbrains.io.jsonRpc.Client;
import org.jetbrains.io.jsonRpc.ClientListener;
import org.jetbrains.io.jsonRpc.ClientManager;
import org.jetbrains.io.jsonRpc.JsonRpcServer;
import org.jetbrains.io.jsonRpc.JsonRpcServerKt;
import org.jetbrains.io.jsonRpc.MessageServer;
import org.jetbrains.io.webSocket.WebSocketHandshakeHandler;

public class BrowserConnectionManager {
  private static final Logger LOG = Logger.getInstance(BrowserConnectionManager.class);

  /**
   * Per-client tag holding the qualifier detected at connection; findConnectedBrowser matches on
   * it and disconnected clears it.
   */
  private static final Key<BrowserQualifier> BROWSER_KEY = Key.create("browser");

  /**
   * Assigned only by serverCreated; while null, hasConnections is false and findClient returns
   * null.
   */
  @Nullable
  private ClientManager server;
  @Nullable
  private JsonRpcServer rpcServer;

  /**
   * Promises waiting for a browser of a given qualifier; connected removes and resolves all of a
   * qualifier's promises at once, while an error, including disposal of the caller's parent,
   * removes a single one.
   */
  private final ConcurrentMultiMap<BrowserQualifier, AsyncPromise<Client>> pendingActions = new ConcurrentMultiMap<>();

  /**
   * Forwards connect and disconnect events to listeners registered through
   * addWebSocketServerListener; they are told before the manager does its own handling.
   */
  private final EventDispatcher<ClientListener> webSocketServerListenerEventDispatcher = EventDispatcher.create(ClientListener.class);

  /**
   * Created by the web server, not by the manager; it reaches the manager only through the
   * getInstance service lookup.
   */
  static final class BrowserConnectionRequestHandler extends WebSocketHandshakeHandler {
    @Override
    protected void serverCreated(@NotNull ClientManager server) {
      BrowserConnectionManager browserConnectionManager = BrowserConnectionManager.getInstance();
      // Both fields are written onto the shared service, so the manager's methods and
      // getMessageServer see this server.
      browserConnectionManager.server = server;
      browserConnectionManager.rpcServer = new JsonRpcServer(server);
      JsonRpcServerKt.registerFromEp(browserConnectionManager.rpcServer);
    }

    @Override
    public boolean isSupported(@NotNull FullHttpRequest request) {
      // Accepts a request only if the base handshake check passes and the URI passes the "jsonRpc"
      // prefix check.
      return super.isSupported(request) && checkPrefix(request.uri(), "jsonRpc");
    }

    @Override
    @NotNull
    protected MessageServer getMessageServer() {
      // notNull fails if this is reached before serverCreated has set rpcServer.
      return ObjectUtils.notNull(BrowserConnectionManager.getInstance().rpcServer);
    }

    @Override
    public void connected(@NotNull Client client, @Nullable Map<String, List<String>> parameters) {
      ClientListener multicaster = getInstance().webSocketServerListenerEventDispatcher.getMulticaster();
      multicaster.connected(client, parameters);

      // safeGet returns the first value of the "v" and "f" query parameters, or null when the map
      // or the value list is missing or empty.
      String version = safeGet("v", parameters);
      String userAgent = safeGet("f", parameters);
      LOG.info("Browser connected: version " + version + ", " + userAgent);

      BrowserQualifier browserQualifier;
      // A missing "f" means CHROME, and an exact enum constant name is used as is. Otherwise
      // substrings decide, in this order: "YaBrowser/" gives YANDEX, "(Dart)" gives DARTIUM, "
      // OPR/" gives OPERA and anything else CHROME.
      if (userAgent == null) {
        browserQualifier = BrowserQualifier.CHROME;
      }
      else {
        try {
          browserQualifier = BrowserQualifier.valueOf(userAgent);
        }
        catch (IllegalArgumentException ignored) {
          if (userAgent.contains("YaBrowser/")) {
            browserQualifier = BrowserQualifier.YANDEX;
          }
          else if (userAgent.contains("(Dart)")) {
            browserQualifier = BrowserQualifier.DARTIUM;
          }
          else if (userAgent.contains(" OPR/")) {
            browserQualifier = BrowserQualifier.OPERA;
          }
          else {
            browserQualifier = BrowserQualifier.CHROME;
          }
        }
      }

      // Tagged before the promises are resolved, so code run from a promise callback can already
      // find this client through findConnectedBrowser.
      BROWSER_KEY.set(client, browserQualifier);

      BrowserConnector connector = BrowserConnector.get(browserQualifier);
      // With no connector, the version is not checked and pending promises for this qualifier stay
      // unresolved.
      if (connector == null) {
        LOG.warn("No connector for " + userAgent);
      }
      else {
        WebBrowser browser = qualifierToBrowser(browserQualifier);
        Project project = null;
        connector.checkVersion(browser, version, project);

        // consume
        Collection<AsyncPromise<Client>> asyncResults = getInstance().pendingActions.remove(browserQualifier);
        if (asyncResults != null) {
          for (AsyncPromise<Client> asyncResult : asyncResults) {
            try {
              asyncResult.setResult(client);
            }
            catch (Throwable e) {
              LOG.error(e);
            }
          }
        }
      }
    }

    @Override
    public void disconnected(@NotNull Client client) {
      getInstance().webSocketServerListenerEventDispatcher.getMulticaster().disconnected(client);

      // Only clients tagged in connected are cleared and logged.
      BrowserQualifier browserQualifier = BrowserConnectionManager.BROWSER_KEY.get(client);
      if (browserQualifier != null) {
        BROWSER_KEY.set(client, null);
        LOG.info("Browser disconnected: " + browserQualifier);
      }
    }
  }

  @Nullable
  private static String safeGet(@NotNull String key, @Nullable Map<String, List<String>> m) {
    if (m == null) {
      return null;
    }
    List<String> list = m.get(key);
    return ContainerUtil.isEmpty(list) ? null : list.get(0);
  }

  public void addWebSocketServerListener(@NotNull ClientListener listener, @NotNull Disposable disposable) {
    webSocketServerListenerEventDispatcher.addListener(listener, disposable);
  }

  public static BrowserConnectionManager getInstance() {
    return ServiceManager.getService(BrowserConnectionManager.class);
  }

  public boolean hasConnections() {
    // True only after serverCreated, and only while at least one client is connected.
    return server != null && server.hasClients();
  }

  @Nullable
  public JsonRpcServer getRpcServer() {
    return rpcServer;
  }

  @NotNull
  public Promise<Client> getConnectedBrowser(@NotNull WebBrowser browser, @Nullable Disposable parentDisposable) {
    // An already connected browser gives a resolved promise. Otherwise the promise is queued under
    // the browser's qualifier until a matching browser connects.
    Client connectedBrowser = findConnectedBrowser(browser);
    if (connectedBrowser != null) {
      return Promises.resolvedPromise(connectedBrowser);
    }

    BrowserQualifier browserQualifier = browserToQualifier(browser);
    AsyncPromise<Client> result = new AsyncPromise<>();
    pendingActions.putValue(browserQualifier, result);
    // Removes just this promise on rejection, so a later connection does not try to resolve it.
    result.onError(throwable -> pendingActions.remove(browserQualifier, result));
    if (parentDisposable != null) {
      // Disposing the parent rejects the promise, which triggers the removal above.
      Disposer.register(parentDisposable, new Disposable() {
        @Override
        public void dispose() {
          result.setError("rejected");
        }
      });
    }
    return result;
  }

  @Nullable
  public Client findConnectedBrowser(@NotNull WebBrowser browser) {
    if (server == null) {
      return null;
    }

    BrowserQualifier browserQualifier = browserToQualifier(browser);
    // Matches by qualifier, not by WebBrowser instance, so two configured CHROME-family browsers
    // that are neither Yandex nor Dartium both resolve to the same connected client.
    return findClient(client -> browserQualifier.equals(BROWSER_KEY.get(client)));
  }

  @Deprecated
  @Nullable
  public WebBrowser getBrowser(@NotNull Client client) {
    BrowserQualifier browserQualifier = BROWSER_KEY.get(client);
    return browserQualifier == null ? null : qualifierToBrowser(browserQualifier);
  }

  @Nullable
  public Client findClient(@NotNull Condition<Client> condition) {
    if (server == null) {
      return null;
    }

    Ref<Client> result = Ref.create();
    // Returning result.isNull() keeps the iteration going until the first match, so the first
    // matching client wins.
    server.forEachClient(client -> {
      if (condition.value(client)) {
        result.set(client);
      }
      return result.isNull();
    });
    return result.get();
  }

  @NotNull
  public static BrowserQualifier browserToQualifier(@NotNull WebBrowser browser) {
    // Yandex and Dartium are tested before the family switch; families other than the four listed
    // map to CHROME.
    if (WebBrowserManager.isYandexBrowser(browser)) {
      return BrowserQualifier.YANDEX;
    }
    else if (WebBrowserManager.isDartium(browser)) {
      return BrowserQualifier.DARTIUM;
    }
    else {
      switch (browser.getFamily()) {
        case FIREFOX:
          return BrowserQualifier.FIREFOX;
        case EXPLORER:
          return BrowserQualifier.EXPLORER;
        case SAFARI:
          return BrowserQualifier.SAFARI;
        case OPERA:
          return BrowserQualifier.OPERA;
        default:
          return BrowserQualifier.CHROME;
      }
    }
  }

  @NotNull
  private static WebBrowser qualifierToBrowser(@NotNull BrowserQualifier browserQualifier) {
    WebBrowserManager browserManager = WebBrowserManager.getInstance();
    switch (browserQualifier) {
      case CHROME:
        return browserManager.getFirstBrowser(BrowserFamily.CHROME);
      case DARTIUM: {
        // Keeps CHROME-family browsers that are Dartium, or Yandex in the YANDEX case, selected by
        // the captured browserQualifier.
        return qualifierToBrowser(browser -> {
          if (browser.getFamily().equals(BrowserFamily.CHROME)) {
            if (browserQualifier == BrowserQualifier.DARTIUM) {
              return WebBrowserManager.isDartium(browser);
            }
            else if (browserQualifier == BrowserQualifier.YANDEX) {
              return WebBrowserManager.isYandexBrowser(browser);
            }
          }
          return false;
        }, browserManager);
      }
      case YANDEX: {
        return qualifierToBrowser(browser -> {
          if (browser.getFamily().equals(BrowserFamily.CHROME)) {
            if (browserQualifier == BrowserQualifier.DARTIUM) {
              return WebBrowserManager.isDartium(browser);
            }
            else if (browserQualifier == BrowserQualifier.YANDEX) {
              return WebBrowserManager.isYandexBrowser(browser);
            }
          }
          return false;
        }, browserManager);
      }
      case FIREFOX:
        return browserManager.getFirstBrowser(BrowserFamily.FIREFOX);
      case OPERA:
        return browserManager.getFirstBrowser(BrowserFamily.OPERA);
      default:
        throw new IllegalStateException();
    }
  }

  @NotNull
  private static WebBrowser qualifierToBrowser(@NotNull Condition<WebBrowser> condition, @NotNull WebBrowserManager browserManager) {
    // The call with true is tried first and the call with false only if it finds nothing; with no
    // match at all, the first CHROME-family browser is returned.
    List<WebBrowser> browsers = browserManager.getBrowsers(condition, true);
    if (browsers.isEmpty()) {
      browsers = browserManager.getBrowsers(condition, false);
    }
    return browsers.isEmpty() ? browserManager.getFirstBrowser(BrowserFamily.CHROME) : browsers.get(0);
  }

  @NotNull
  public Promise<?> ensureExtensionInstalled(@NotNull WebBrowser browser, @Nullable Project project) {
    // Nothing to install when the browser is already connected or is a WebKit runtime; otherwise a
    // browser without a connector yields a rejected promise.
    if (findConnectedBrowser(browser) == null && !JsFileUtil.isWebKitRuntime(browser)) {
      BrowserConnector connector = BrowserConnector.get(browser);
      return connector == null ? Promises.rejectedPromise() : connector.ensureExtensionInstalled(browser, project);
    }
    return Promises.resolvedPromise();
  }

  public void launchBrowser(@NotNull WebBrowser browser, @Nullable Project project) {
    // Does nothing if a matching browser is already connected; otherwise launches it with the
    // connector's parameters, or none when there is no connector.
    if (findConnectedBrowser(browser) != null) {
      return;
    }

    BrowserConnector connector = BrowserConnector.get(browser);
    BrowserLauncher.getInstance()
      .browseUsingPath(null, null, browser, project, false, connector == null ? ArrayUtilRt.EMPTY_STRING_ARRAY : connector.getLaunchParameters());
  }

  @NotNull
  public Promise<Double> attachInspector(@NotNull Client client, @NotNull CharSequence url, boolean usePreliminaryPage) {
    // Needs serverCreated to have run; calls Debugger.attach on the client and returns the promise
    // of its numeric reply.
    assert rpcServer != null;
    //noinspection ConstantConditions
    return rpcServer.call(client, "Debugger", "attach", url, usePreliminaryPage);
  }

  public void openUrl(Client client, CharSequence url) {
    assert rpcServer != null;
    // Unlike attachInspector, this sends Dom.openUrl without waiting for a reply.
    rpcServer.send(client, "Dom", "openUrl", url);
  }
}
