package com.intellij.javascript.debugger;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.javascript.debugger.execution.RemoteUrlMappingBean;
import com.intellij.javascript.debugger.sourcemap.PreloadedSourceMapList;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Url;
import com.intellij.util.Urls;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.SourceInfo;
import org.jetbrains.debugger.Vm;
import org.jetbrains.debugger.connection.VmConnection;
import org.jetbrains.debugger.sourcemap.MappingEntry;
import org.jetbrains.debugger.sourcemap.SourceMap;

/**
 * A debug session of JavaScript run by a VM (a browser page, a Node.js process...) the connection talks to: it finds
 * the local files of the scripts of the VM (through the finder, and through the source maps found for them) and
 * prints the console messages of the VM. The debug engines of the VM kinds implement how the scripts, their source
 * maps and the console come from the VM.
 *
 * @param <C> the connection to the VM
 */
public abstract class JavaScriptDebugProcess<C extends VmConnection<?>> extends XDebugProcess {
  @NotNull private final C myConnection;
  /**
   * Volatile, since a subclass may replace the finder while other threads look up files with it.
   */
  @NotNull private volatile DebuggableFileFinder myFinder;
  @NotNull private final PreloadedSourceMapList myPreloadedSourceMaps = new PreloadedSourceMapList();
  private final boolean myFilesOnlyInLocalFileSystem;
  /**
   * Set when the session suspends or resumes, and read from other threads.
   */
  @Nullable private volatile Vm myActiveVm;

  /**
   * @param filesOnlyInLocalFileSystem whether the scripts are local files only (a local page, a local Node.js
   *                                   process), so the source maps the built-in server finds are not for this session
   */
  protected JavaScriptDebugProcess(@NotNull XDebugSession session,
                                   @NotNull C connection,
                                   @NotNull DebuggableFileFinder finder,
                                   boolean filesOnlyInLocalFileSystem) {
    super(session);
    myConnection = connection;
    myFinder = finder;
    myFilesOnlyInLocalFileSystem = filesOnlyInLocalFileSystem;
  }

  @NotNull
  public final C getConnection() {
    return myConnection;
  }

  @NotNull
  public final DebuggableFileFinder getFinder() {
    return myFinder;
  }

  protected final void setFinder(@NotNull DebuggableFileFinder finder) {
    myFinder = finder;
  }

  /**
   * The VM the connection is open to; null before it is open.
   */
  @Nullable
  public final Vm getVm() {
    return myConnection.getVm();
  }

  /**
   * The VM of the session itself (not of its workers or child processes).
   */
  @Nullable
  public final Vm getMainVm() {
    // The connection's VM is the session's own, so this is the same as getVm().
    return getVm();
  }

  /**
   * The VM the session is suspended in (e.g. a worker), else the main one.
   */
  @Nullable
  public final Vm getActiveOrMainVm() {
    Vm active = myActiveVm;
    // Read once into a local variable, so a reset to null between the check and the return can't
    // give null while a main VM exists.
    return active != null ? active : getMainVm();
  }

  /**
   * Records the VM the session is suspended in; null when it resumes.
   */
  protected final void setActiveVm(@Nullable Vm vm) {
    myActiveVm = vm;
  }

  /**
   * The source maps found for the scripts of the session before the VM loaded them.
   */
  @NotNull
  public final PreloadedSourceMapList getPreloadedSourceMaps() {
    return myPreloadedSourceMaps;
  }

  public final boolean isFilesOnlyInLocalFileSystem() {
    return myFilesOnlyInLocalFileSystem;
  }

  /**
   * The local file of the URL, by the finder of the session.
   */
  @Nullable
  public VirtualFile findFile(@NotNull Url url) {
    // Also searches by name, with no source text or script to check the file against.
    return myFinder.findFile(url, getSession().getProject(), true, null, null);
  }

  /**
   * The local file of the script, by its URL, its source map and its text.
   */
  @Nullable
  public VirtualFile findFile(@NotNull Script script) {
    return myFinder.findFile(script.getUrl(), getSession().getProject(), true, null, script);
  }

  /**
   * Whether the script runs the code of the line of the file: the script is that file and spans the line, or the source
   * map of the script maps code of the script to the line.
   *
   * @param scriptFile the local file of the script
   */
  public boolean isScriptFileEquals(@NotNull Script script, @NotNull VirtualFile scriptFile, @NotNull VirtualFile file, int line) {
    if (scriptFile.equals(file)) {
      return script.getLine() <= line && line <= script.getEndLine();
    }

    SourceMap sourceMap = script.getSourceMap();
    if (sourceMap == null) {
      return false;
    }
    // A new list, so that adding the local URL leaves the finder's list alone.
    List<Url> urls = new ArrayList<>(myFinder.getRemoteUrls(file));
    // The map may name the source by a server URL or by its local path, so both are tried.
    urls.add(Urls.newLocalFileUrl(file.getPath()));
    for (Url url : urls) {
      int sourceIndex = sourceMap.getSourceResolver().getSourceIndex(url);
      // -1 means the map has no source at this URL.
      if (sourceIndex == -1) {
        continue;
      }
      for (MappingEntry entry : sourceMap.findSourceMappings(sourceIndex)) {
        // One mapping to the line is enough.
        if (entry.getSourceLine() == line) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The text of the script as the VM has it.
   */
  @NotNull
  public abstract Promise<String> getScriptSource(@NotNull Script script);

  /**
   * Reads a source map of a script.
   *
   * @param preloaded whether the map is read before the VM loads the script
   * @return null when the data is no source map
   */
  @Nullable
  public abstract SourceMap decodeSourceMap(@NotNull CharSequence data, @NotNull Url scriptUrl, boolean preloaded);

  /**
   * Makes the VM use the source map found for the script (its breakpoints are set in the sources it maps).
   *
   * @param sourceMapUrl the URL the map was read from, if it is no inline one
   * @param promises     gets what is to be waited for before the map is in use
   */
  public abstract void sourceMapFound(@NotNull Vm vm,
                                      @NotNull SourceMap sourceMap,
                                      @Nullable Url sourceMapUrl,
                                      @NotNull Url scriptUrl,
                                      @NotNull List<Promise<Object>> promises);

  /**
   * The place in a local file of a place of the console messages of the VM (a script by its id or URL, a function,
   * a line and a column); null when the VM knows no such script.
   */
  @Nullable
  public abstract SourceInfo getSourceInfo(@NotNull Vm vm,
                                           @Nullable String scriptId,
                                           @NotNull String url,
                                           @Nullable String functionName,
                                           int line,
                                           int column);

  /**
   * The console the VM prints into.
   *
   * @param notifyEdited whether the console is about to be printed into, so that it is shown
   */
  @Nullable
  public abstract ConsoleView getJSConsoleView(boolean notifyEdited);

  /**
   * Forgets what was printed: the console was cleared.
   */
  public abstract void consoleCleared();

  /**
   * Evaluates the expressions typed into the console, in the global scope of the VM.
   */
  @NotNull
  public abstract GlobalEvaluator getGlobalEvaluator();

  /**
   * Applies the mappings of the local files to URLs changed in the configuration of the running session.
   */
  public abstract void updateRemoteUrlMappings(@NotNull List<RemoteUrlMappingBean> mappings);
}
