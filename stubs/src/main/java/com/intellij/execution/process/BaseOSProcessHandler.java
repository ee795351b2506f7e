// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import com.intellij.util.io.BaseOutputReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles a started OS process: once notified of the start, reads its stdout and stderr on
 * background threads, passes the text on to the listeners and reports the exit code.
 */
public class BaseOSProcessHandler extends ProcessHandler {
  protected final Process myProcess;
  protected final String myCommandLine;
  protected final Charset myCharset;
  private boolean myDestroyRecursively = true;

  public BaseOSProcessHandler(@NotNull Process process, @Nullable String commandLine, @Nullable Charset charset) {
    myProcess = process;
    myCommandLine = commandLine;
    myCharset = charset;
  }

  @NotNull
  public Process getProcess() {
    return myProcess;
  }

  @Nullable
  public String getCommandLine() {
    return myCommandLine;
  }

  @Nullable
  public Charset getCharset() {
    return myCharset;
  }

  @NotNull
  protected BaseOutputReader.Options readerOptions() {
    return BaseOutputReader.Options.BLOCKING;
  }

  public boolean shouldDestroyProcessRecursively() {
    return myDestroyRecursively;
  }

  public void setShouldDestroyProcessRecursively(boolean destroyRecursively) {
    myDestroyRecursively = destroyRecursively;
  }

  @Override
  public void startNotify() {
    if (isStartNotified()) {
      return;
    }
    super.startNotify();
    BaseOutputReader.Options options = readerOptions();
    Thread stdout = startReader(myProcess.getInputStream(), ProcessOutputTypes.STDOUT, options, "stdout");
    Thread stderr = startReader(myProcess.getErrorStream(), ProcessOutputTypes.STDERR, options, "stderr");
    Thread waiter = new Thread(() -> {
      int exitCode;
      try {
        exitCode = myProcess.waitFor();
        stdout.join();
        stderr.join();
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        exitCode = -1;
      }
      onOSProcessTerminated(exitCode);
    }, "process waiter: " + myCommandLine);
    waiter.setDaemon(true);
    waiter.start();
  }

  protected void onOSProcessTerminated(int exitCode) {
    notifyProcessTerminated(exitCode);
  }

  @NotNull
  private Thread startReader(@NotNull InputStream stream, @NotNull Key<Object> outputType, @NotNull BaseOutputReader.Options options,
                             @NotNull String name) {
    Thread thread = new Thread(() -> readStream(stream, outputType, options), name + " reader: " + myCommandLine);
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  private void readStream(@NotNull InputStream stream, @NotNull Key<Object> outputType, @NotNull BaseOutputReader.Options options) {
    Charset charset = myCharset != null ? myCharset : Charset.defaultCharset();
    boolean splitToLines = options.splitToLines();
    boolean withSeparators = options.withSeparators();
    boolean sendIncompleteLines = options.sendIncompleteLines();
    StringBuilder line = new StringBuilder();
    char[] buffer = new char[8192];
    try (Reader reader = new InputStreamReader(stream, charset)) {
      int read;
      while ((read = reader.read(buffer)) >= 0) {
        if (!splitToLines) {
          if (read > 0) {
            notifyTextAvailable(new String(buffer, 0, read), outputType);
          }
          continue;
        }
        for (int i = 0; i < read; i++) {
          char c = buffer[i];
          if (c == '\n' || c == '\r') {
            if (c == '\r' && i + 1 < read && buffer[i + 1] == '\n') {
              i++;
            }
            if (withSeparators) {
              line.append('\n');
            }
            notifyTextAvailable(line.toString(), outputType);
            line.setLength(0);
          }
          else {
            line.append(c);
          }
        }
        if (sendIncompleteLines && line.length() > 0 && !reader.ready()) {
          notifyTextAvailable(line.toString(), outputType);
          line.setLength(0);
        }
      }
    }
    catch (IOException ignored) {
      // the stream is closed when the process goes away
    }
    if (line.length() > 0) {
      notifyTextAvailable(line.toString(), outputType);
    }
  }

  @Override
  protected void destroyProcessImpl() {
    if (myDestroyRecursively) {
      myProcess.descendants().forEach(ProcessHandle::destroy);
    }
    myProcess.destroy();
  }

  @Override
  protected void detachProcessImpl() {
    // Detaching here only reports the end at once, while the reader threads and the process keep
    // running; the IDE's handler closes the process streams before it reports the detach.
    notifyProcessDetached();
  }

  @Override
  public boolean detachIsDefault() {
    return false;
  }

  @Override
  public OutputStream getProcessInput() {
    return myProcess.getOutputStream();
  }

  @Override
  public String toString() {
    return myCommandLine;
  }
}
