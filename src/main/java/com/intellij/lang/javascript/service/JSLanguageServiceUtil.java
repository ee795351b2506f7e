/*
 * Static helpers for JavaScript language-service clients: bounded, cancellable waits on futures;
 * turning service-reported line/column errors into PSI elements and ranges; interpreter and path
 * normalization; finding plugin resource directories; and building Gson instances that convert
 * LocalFilePath values between local and interpreter paths. The wait timeout is shared mutable
 * static state: setTimeout overrides it until a Disposable is disposed, and every awaitFuture
 * overload without an explicit timeout reads it through getTimeout. awaitLanguageService adds
 * error reporting on top of awaitFuture and throws ExecutionException when the service failed to
 * start or the wait ran out.
 */
package com.intellij.lang.javascript.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.integration.JSAnnotationRangeError;
import com.intellij.lang.javascript.linter.LinterLanguageServiceClient;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceNodeStdProtocolBase;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.io.URLUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLanguageServiceUtil {
  /**
   * Used when no explicit override is active: 20 seconds, i.e. 20000 ms.
   */
  private static final long DEFAULT_TIMEOUT = TimeUnit.SECONDS.toMillis(20);
  /**
   * Length of each polling slice in awaitFuture, and also the largest timeout allowed when waiting
   * on the EDT with allowEDT set.
   */
  public static final long QUOTA_MILLS = 5L;
  /**
   * Any non-empty value of this system property makes getTimeout return -1, which awaitFuture
   * treats as waiting with no time budget.
   */
  public static final boolean TIMEOUT_DISABLED = StringUtil.isNotEmpty(System.getProperty("idea.javascript.language.service.disable.timeout"));

  /**
   * -1 means no override; any non-negative value replaces the default in getTimeout, including 0.
   */
  private static long EXPLICIT_TIMEOUT = -1;

  private JSLanguageServiceUtil() {
  }

  /**
   * Captures the value current at call time and restores it on disposal, so stacked overrides
   * unwind correctly only when their disposables are disposed in reverse order.
   */
  public static void setTimeout(long timeout, @NotNull Disposable disposable) {
    long saved = EXPLICIT_TIMEOUT;
    EXPLICIT_TIMEOUT = timeout;
    Disposer.register(disposable, () -> EXPLICIT_TIMEOUT = saved);
  }

  public static long getTimeout() {
    return getTimeout(DEFAULT_TIMEOUT);
  }

  public static long getTimeout(long defaultTimeout) {
    // Precedence is disabled flag first, then explicit override, then the caller's default; for
    // example an override of 0 returns 0 even when the default is 20000.
    return TIMEOUT_DISABLED ? -1 : EXPLICIT_TIMEOUT >= 0 ? EXPLICIT_TIMEOUT : defaultTimeout;
  }

  public static String getTimeoutMessage(@NotNull String fileName) {
    long timeout = getTimeout();
    // Reports the currently effective timeout, so the message follows any active setTimeout
    // override.
    return String.format("No results for %s after %s", fileName, StringUtil.formatDuration(timeout, ""));
  }

  @Nullable
  public static <T> T awaitFuture(@Nullable Future<T> future) {
    return awaitFuture(future, getTimeout());
  }

  @Nullable
  public static <T> T awaitFuture(@Nullable Future<T> future, long timeoutMillis) {
    return awaitFuture(future, timeoutMillis, QUOTA_MILLS, null);
  }

  @Nullable
  public static <T> T awaitFuture(@Nullable Future<T> future, long timeoutMills, long quotaMills, @Nullable ProgressIndicator indicator) {
    return awaitFuture(future, timeoutMills, quotaMills, indicator, true, null);
  }

  @Nullable
  public static <T> T awaitFuture(@Nullable Future<T> future,
                                  long timeoutMills,
                                  long quotaMills,
                                  @Nullable ProgressIndicator indicator,
                                  boolean cancelFutureIfTimeout,
                                  @Nullable Computable<Boolean> cancelCheck) {
    return awaitFuture(future, timeoutMills, quotaMills, indicator, cancelFutureIfTimeout, cancelCheck, false);
  }

  /**
   * Polls the future in quotaMills slices rather than one blocking get, so cancellation can be
   * checked between slices. Null is returned for a null future, a refused EDT wait, cancellation,
   * interruption, an exception from the future, or an exhausted budget; only
   * ProcessCanceledException escapes. A negative timeoutMills means no budget: the loop runs until
   * the future finishes, is cancelled, or cancelCheck returns true.
   */
  @Nullable
  public static <T> T awaitFuture(@Nullable Future<T> future,
                                  long timeoutMills,
                                  long quotaMills,
                                  @Nullable ProgressIndicator indicator,
                                  boolean cancelFutureIfTimeout,
                                  @Nullable Computable<Boolean> cancelCheck,
                                  boolean allowEDT) {
    if (future == null) {
      return null;
    }
    else if (ApplicationManager.getApplication().isDispatchThread() && !ApplicationManager.getApplication().isUnitTestMode()) {
      if (!allowEDT) {
        // blocking the EDT on a future may cause a deadlock
        JSLanguageServiceQueue.LOGGER.error("Await future on EDT may cause a deadlock");
        return null;
      }
      else if (timeoutMills > QUOTA_MILLS) {
        JSLanguageServiceQueue.LOGGER.error("Timeout is too long for EDT");
        return null;
      }
    }

    try {
      // A finished future is read at once, without entering the polling loop.
      if (future.isDone()) {
        return future.get();
      }
      else {
        long leftMills = timeoutMills;
        // The loop stops when the budget is spent or cancelCheck reports true; cancelCheck is
        // evaluated before every slice, including the first.
        while ((timeoutMills < 0 || leftMills > 0) && (cancelCheck == null || !Boolean.TRUE.equals(cancelCheck.compute()))) {
          try {
            return future.get(quotaMills, TimeUnit.MILLISECONDS);
          }
          catch (TimeoutException e) {
            // The budget is counted in slices, not measured time: with 20000 ms and a 5 ms quota
            // the loop allows 4000 timed-out gets, whatever wall time they actually take.
            leftMills -= quotaMills;
            if (indicator == null) {
              // Without an explicit indicator the thread's current progress context is checked;
              // either call throws ProcessCanceledException, which is rethrown below.
              ProgressManager.checkCanceled();
            }
            else {
              indicator.checkCanceled();
            }
          }
          catch (CancellationException | InterruptedException e) {
            return null;
          }
        }
        // The future may have finished between the last slice and the loop exit, so it is checked
        // once more before giving up.
        if (future.isDone()) {
          return future.get();
        }
        else {
          // The future is cancelled only when the wait had a budget; this also happens when
          // cancelCheck ended the loop early. cancel(false) does not interrupt a running task.
          if (cancelFutureIfTimeout && timeoutMills >= 0) {
            future.cancel(false);
          }
          return null;
        }
      }
    }
    catch (ProcessCanceledException e) {
      throw e;
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Maps wait outcomes to results: a cancelled future or a null result becomes an
   * ExecutionException when the service reports a creation problem, a cancelled future without
   * such a problem becomes a timeout error, and a null result without one is returned as null.
   */
  @Nullable
  public static <Result> Result awaitLanguageService(@Nullable Future<? extends Result> future,
                                                     @NotNull LinterLanguageServiceClient languageService,
                                                     @NotNull VirtualFile file) throws ExecutionException {
    if (future == null) {
      if (languageServiceHasError(languageService)) {
        throw new ExecutionException(getLanguageServiceCreationError(languageService));
      }
      else {
        return null;
      }
    }
    else {
      // The cancel check ends the wait as soon as the service reports a creation error; with a
      // non-negative timeout the future is then cancelled, which routes into the isCancelled
      // branch. With timeouts disabled, getTimeout is -1, the future is not cancelled, and the
      // null-result branch reports the error instead.
      Result result = JSLanguageServiceUtil.awaitFuture(future, getTimeout(), QUOTA_MILLS, null, true,
                                                        () -> languageService.getServiceCreationError() != null);
      // isCancelled is also true if the future was cancelled elsewhere, which is then reported the
      // same way as a timeout.
      if (future.isCancelled()) {
        if (languageServiceHasError(languageService)) {
          throw new ExecutionException(getLanguageServiceCreationError(languageService));
        }
        else {
          throw new ExecutionException(getTimeoutMessage(StringUtil.notNullize(file.getName())));
        }
      }
      else if (result == null) {
        if (languageServiceHasError(languageService)) {
          throw new ExecutionException(getLanguageServiceCreationError(languageService));
        }
        else {
          return null;
        }
      }
      else {
        return result;
      }
    }
  }

  private static boolean languageServiceHasError(@NotNull LinterLanguageServiceClient languageService) {
    // A service that has not been created yet counts as failed, even without error text.
    return !languageService.isServiceCreated() || languageService.getServiceCreationError() != null;
  }

  @NotNull
  public static String getLanguageServiceCreationError(@NotNull LinterLanguageServiceClient languageService) {
    // Fallback text for services that failed without giving a specific error.
    return ObjectUtils.coalesce(languageService.getServiceCreationError(),
                                "Cannot start language service process");
  }

  @Nullable
  public static PsiElementInfo getElementInfo(@Nullable PsiFile file,
                                              @NotNull Document document,
                                              @NotNull JSAnnotationError result) {
    int line = result.getLine();
    int column = result.getColumn();
    // -1 marks a point error with no end position; getElementInfo relies on a negative endLine to
    // pick point lookup.
    int endLine = result instanceof JSAnnotationRangeError ? ((JSAnnotationRangeError)result).getEndLine() : -1;
    int endColumn = result instanceof JSAnnotationRangeError ? ((JSAnnotationRangeError)result).getEndColumn() : -1;

    return getElementInfo(file, document, line, column, endLine, endColumn);
  }

  @Nullable
  public static PsiElementInfo getElementInfo(@Nullable PsiFile file, @NotNull Document document, int line, int column, int endLine, int endColumn) {
    try {
      if (line < 0 || line >= document.getLineCount()) {
        return null;
      }
      int lineStartOffset = document.getLineStartOffset(line);
      int elementOffset = Math.min(lineStartOffset + column, document.getLineEndOffset(line));

      PsiElement element;
      TextRange range = null;

      // Point error: take the leaf at the offset; if there is none, as at the end of the file,
      // retry one character back, but only when that stays on the same line.
      if (endLine < 0 && file != null) {
        element = file.findElementAt(elementOffset);
        if (element == null) {
          if (lineStartOffset < elementOffset) {
            element = file.findElementAt(elementOffset - 1);
          }
        }
      }
      else if (endLine >= 0 && endLine < document.getLineCount()) {
        // The end position is clamped to its line end the same way as the start.
        int endOffset = Math.min(document.getLineStartOffset(endLine) + endColumn, document.getLineEndOffset(endLine));

        range = TextRange.create(elementOffset, endOffset);
        // The range is kept even when no file is given, so callers can still highlight text
        // without a PSI element.
        element = file != null ? TypeScriptPsiUtil.getPsiElementByRange(file, range) : null;
      }
      else {
        return null;
      }
      return new PsiElementInfo(element, range);
    }
    catch (ProcessCanceledException e) {
      throw e;
    }
    catch (Exception e) {
      // Unexpected failures, such as offset lookups that throw, are logged as errors and give null
      // instead of propagating.
      JSLanguageServiceQueue.LOGGER.error(e.getMessage(), e);
      return null;
    }
  }

  @Deprecated
  @Nullable
  public static String getInterpreterPathIfValid(@Nullable NodeJsInterpreter interpreter) {
    // Only local interpreters yield a path; any other interpreter, or an invalid one, gives null.
    NodeJsLocalInterpreter local = NodeJsLocalInterpreter.tryCast(interpreter);
    return local != null && local.isValid() ? local.getInterpreterSystemDependentPath() : null;
  }

  @Nullable
  public static NodeJsInterpreter getInterpreterIfValid(@Nullable NodeJsInterpreter interpreter) {
    // validate returns null when the interpreter passes its checks, so the interpreter is returned
    // only in that case.
    return interpreter != null && interpreter.validate(null) == null ? interpreter : null;
  }

  @Nullable
  public static String normalizePathDoNotFollowSymlinks(@Nullable VirtualFile virtualFile) {
    // Only files on the local file system have a path here; the path is used as stored, with no
    // symlink resolution, and only its separators are converted to the platform form.
    return virtualFile != null && virtualFile.isInLocalFileSystem() ? FileUtil.toSystemDependentName(virtualFile.getPath()) : null;
  }

  @Nullable
  public static String normalizeNameAndPath(@NotNull VirtualFile file) {
    return normalizePathDoNotFollowSymlinks(file);
  }

  @Contract("!null -> !null")
  public static String normalizeNameAndPath(@Nullable String path) {
    return null == path ? null : FileUtil.toSystemDependentName(path);
  }

  @NotNull
  public static CharSequence convertLineSeparatorsToFileOriginal(@NotNull Project project, @NotNull CharSequence fileContent, @NotNull VirtualFile file) {
    String fileLineSeparator = FileDocumentManager.getInstance().getLineSeparator(file, project);
    // The content is expected to use \n; for a file stored with another separator, such as \r\n,
    // every \n is converted back, and for \n files the same sequence is returned.
    return fileLineSeparator.equals("\n") ? fileContent : StringUtilRt.convertLineSeparators(fileContent, fileLineSeparator);
  }

  /**
   * Result of getElementInfo: the range is null for point errors, and the element may be null even
   * when a range exists.
   */
  public static class PsiElementInfo {
    @Nullable
    private final PsiElement myElement;
    @Nullable
    private final TextRange myRange;

    public PsiElementInfo(@Nullable PsiElement element, @Nullable TextRange range) {
      myElement = element;
      myRange = range;
    }

    @Nullable
    public PsiElement getElement() {
      return myElement;
    }

    @Nullable
    public TextRange getRange() {
      return myRange;
    }
  }

  @NotNull
  public static File getPluginStarterDirectory() {
    // Resolves the service-starter resources relative to where TypeScriptUtil was loaded from.
    return getPluginDirectory(TypeScriptUtil.class, "jsLanguageServicesImpl");
  }

  /**
   * When the class is not loaded from a .jar, the resource is found on the class loader and its
   * URL path is decoded. From a jar at base/lib/x.jar, the result is base/resourceName, two levels
   * above the jar file. Every failure is rethrown as a RuntimeException.
   */
  public static File getPluginDirectory(@NotNull Class<?> pluginClass, @NotNull String resourceName) {
    try {
      String jarPath = PathUtil.getJarPathForClass(pluginClass);

      if (!jarPath.endsWith(".jar")) {
        final URL resource = pluginClass.getClassLoader().getResource(resourceName);
        if (resource == null) {
          throw new RuntimeException("Cannot find resource by name " + resourceName);
        }
        return new File(URLUtil.decode(resource.getPath()));
      }
      File file = new File(jarPath);

      if (file.isFile()) {
        File pluginBaseDir = file.getParentFile().getParentFile();
        return new File(pluginBaseDir, resourceName);
      }

      throw new RuntimeException("jar file cannot be null");
    }
    catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  @NotNull
  public static Gson createGson(@Nullable NodeJsInterpreter interpreter) {
    // LocalFilePath values are written as plain strings converted to the interpreter's view of the
    // path and read back by the reverse conversion, so paths survive the round trip through the
    // service process.
    return new GsonBuilder()
      .registerTypeAdapter(LocalFilePath.class, new JsonSerializer<LocalFilePath>() {
        @Override
        public JsonElement serialize(LocalFilePath src, Type typeOfSrc, JsonSerializationContext context) {
          if (src == null) {
            // A null path is serialized as JSON null, and a JSON null deserializes back to a null
            // LocalFilePath.
            return context.serialize(null);
          }
          String path = NodeInterpreterUtil.convertLocalPathToRemote(src.getPath(), interpreter);
          return context.serialize(path);
        }
      })
      .registerTypeAdapter(LocalFilePath.class, new JsonDeserializer<LocalFilePath>() {
        @Override
        public LocalFilePath deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
          String remotePath = context.deserialize(json, String.class);
          if (remotePath == null) {
            return null;
          }
          return LocalFilePath.create(NodeInterpreterUtil.convertRemotePathToLocal(remotePath, interpreter));
        }
      })
      .create();
  }

  @NotNull
  public static Gson getGson(@NotNull JSLanguageServiceBase serviceBase) {
    // Prefers the Gson of the running process's protocol so its path adapters match that process's
    // interpreter; otherwise the shared default is used.
    JSLanguageServiceQueue service = serviceBase.getProcess();
    if (service != null && service instanceof JSLanguageServiceQueueImpl) {
      JSLanguageServiceNodeStdProtocolBase protocol = ObjectUtils.tryCast(
        ((JSLanguageServiceQueueImpl)service).getProtocol(), JSLanguageServiceNodeStdProtocolBase.class);
      if (protocol != null) {
        return protocol.getGson();
      }
    }
    return JSLanguageServiceQueue.GSON;
  }

  /**
   * NODE_PATH is set only for a non-blank value; a missing registry key is logged at debug level
   * and leaves the environment unchanged.
   */
  public static void addNodePathFromRegistry(@NotNull GeneralCommandLine command, @NotNull Supplier<String> getRegistryValue) {
    String env;
    try {
      env = getRegistryValue.get();
    }
    catch (MissingResourceException e) {
      JSLanguageServiceQueue.LOGGER.debug(e.getMessage(), e);
      env = null;
    }
    if (!StringUtil.isEmptyOrSpaces(env)) {
      command.withEnvironment("NODE_PATH", env);
    }
  }

  /**
   * A missing registry key is logged at info level and treated as having no arguments.
   */
  public static void addNodeProcessArgumentsFromRegistry(@NotNull GeneralCommandLine command,
                                                         @NotNull String serviceName,
                                                         @NotNull Supplier<String> getRegistryValue) {
    String args;
    try {
      args = getRegistryValue.get();
    }
    catch (MissingResourceException e) {
      JSLanguageServiceQueue.LOGGER.info(e.getMessage(), e);
      args = null;
    }
    addNodeProcessArguments(command, serviceName, args);
  }

  public static void addNodeProcessArguments(@NotNull GeneralCommandLine command, @NotNull String serviceName, @Nullable String args) {
    if (!StringUtil.isEmptyOrSpaces(args)) {
      // Each line becomes one parameter, so "--inspect\n--max-old-space-size=4096" adds two
      // parameters, while spaces inside a line are not split.
      command.addParameters(args.split("\n"));
      JSLanguageServiceQueue.LOGGER.warn(String.format("Language service %s started with arguments '%s'", serviceName, StringUtil.join(args, " ")));
    }
  }
}
