/*
 * Records the stack traces of failed or ignored JavaScript tests, keyed by the location URL the
 * test runner reports, and maps each one back to the source element where the failure happened. A
 * listener installed by onTestConfigurationStarted fills or clears a concurrent map as test events
 * arrive. Each change asks the highlighting daemon to restart, and an alarm on the Swing thread
 * coalesces bursts of such requests. When an editor element is queried, findFailedLineForTest
 * locates its test path in a cached file structure and looks the map up under two URL forms. On
 * the first hit it runs the stored console filter over the stack trace and caches the outcome in
 * the entry.
 */
package com.intellij.javascript.testing;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.execution.filters.CompositeFilter;
import com.intellij.execution.filters.FileHyperlinkInfo;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.process.AnsiEscapeDecoder;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.testframework.sm.runner.GeneralTestEventsProcessor;
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsAdapter;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.javascript.testFramework.AbstractTestFileStructure;
import com.intellij.javascript.testFramework.AbstractTestFileStructureBuilder;
import com.intellij.javascript.testFramework.JsTestElementPath;
import com.intellij.javascript.testFramework.JsTestFileIndexingHandler;
import com.intellij.javascript.testFramework.util.EscapeUtils;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.ui.ColorUtil;
import com.intellij.util.Alarm;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTestFailedLineManager {
  /**
   * Each value holds the failure info, the console filter from its run, and a result that is
   * resolved lazily on the first lookup.
   */
  private final Map<String, FailedTestData> myMap = ContainerUtil.newConcurrentMap();
  private final Project myProject;

  /**
   * A pending request on this alarm means a restart was done less than 300 ms ago, so new requests
   * are only flagged.
   */
  private final Alarm myRestartDaemonAlarm;
  /**
   * Set when a restart is asked for while the alarm is pending, and read both by the alarm
   * callback and at the end of a test run.
   */
  private volatile boolean myDaemonRestartRequested = false;

  public JSTestFailedLineManager(@NotNull Project project) {
    myProject = project;
    // The alarm runs its requests on the Swing thread and is bound to the project's lifetime.
    myRestartDaemonAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD, myProject);
  }

  @NotNull
  public static JSTestFailedLineManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, JSTestFailedLineManager.class);
  }


  @Nullable
  public FailedTestInfo getFailedLineInfoForElement(@NotNull PsiElement methodExpr) {
    final ResolveResult result = findFailedLineForTest(methodExpr);
    final PsiElement psiElement = result != null && result.myPointer != null ? result.myPointer.getElement() : null;
    // The comparison is by identity, so only the exact element that the failure resolved to gets
    // the info. If the pointer is missing or stale, psiElement is null and can never equal the
    // non-null argument.
    if (psiElement == methodExpr) {
      return result.myTestInfo;
    }
    return null;
  }

  @Nullable
  public ResolveResult findFailedLineForTest(@NotNull PsiElement innerTestElement) {
    final JSFile containingFile = ObjectUtils.tryCast(innerTestElement.getContainingFile(), JSFile.class);
    if (containingFile == null) return null;

    // Returns early so no file structures are fetched when no failure is recorded.
    if (myMap.isEmpty()){
      return null;
    }

    final List<? extends AbstractTestFileStructureBuilder<? extends AbstractTestFileStructure>> builders =
      JsTestFileIndexingHandler.getFileStructureBuilders();

    // Each registered framework builder is tried in turn. A builder that finds a path without a
    // map entry does not stop the loop; the first path with an entry wins.
    for (AbstractTestFileStructureBuilder<? extends AbstractTestFileStructure> builder : builders) {
      final AbstractTestFileStructure fileStructure = builder.fetchCachedTestFileStructure(containingFile);

      final JsTestElementPath testPath = fileStructure.findTestElementPath(innerTestElement.getTextRange());
      if (testPath != null) {
        FailedTestData data = myMap.get(locationUrl(testPath, false));

        // Fall back to the location URL that includes the test file path
        if (data == null) {
          data = myMap.get(locationUrl(testPath, true));
        }

        if (data != null) {
          ResolveResult result = data.myResult;

          if (result == null) {
            // Resolution uses the test element from the path rather than the queried element. It
            // always assigns myResult, so the requireNonNull below holds, and later queries reuse
            // the cached result.
            resolveFailedLine(testPath.getTestElement(), data);
            result = Objects.requireNonNull(data.myResult);
          }

          return result;
        }
      }
    }

    return null;
  }

  @NotNull
  public static String locationUrl(@NotNull JsTestElementPath path, boolean withFileName) {
    final String prefix = path.getTestName() != null ? "test://" : "suite://";
    final List<String> names = path.getAllNames();
    if (withFileName) {
      VirtualFile file = PsiUtilCore.getVirtualFile(path.getTestElement());
      if (file != null) {
        // The file path becomes the first name, so it is joined in front of the suite and test
        // names.
        names.add(0, FileUtil.toSystemDependentName(file.getPath()));
      }
    }
    return prefix + EscapeUtils.join(names, '.');
  }

  private static void resolveFailedLine(@NotNull PsiElement innerTestElement, @NotNull FailedTestData data) {
    final String stacktrace = data.myTestInfo.myStacktrace;

    String clearStacktrace = clearAnsi(stacktrace);
    int endOffset = clearStacktrace.length();

    final String[] lines = StringUtil.splitByLines(clearStacktrace);

    PsiElement failedElement = null;
    OpenFileDescriptor foundDescriptor = null;

    for (String line : lines) {
      Filter.Result result = data.myFilter.applyFilter(line, endOffset);
      final HyperlinkInfo hyperlinkInfo = result != null ? result.getFirstHyperlinkInfo() : null;
      if (hyperlinkInfo instanceof FileHyperlinkInfo) {
        OpenFileDescriptor descriptor = ((FileHyperlinkInfo)hyperlinkInfo).getDescriptor();

        if (descriptor != null) {
          // Only accept locations that fall inside the test element
          final PsiElement element = findElementAtOffsetIfInside(innerTestElement, descriptor);
          if (element != null) {
            failedElement = element;
            foundDescriptor = descriptor;
          }
        }
      }
    }

    // A result is stored even when nothing matched, with a null pointer and descriptor, so the
    // stack trace is not scanned again.
    data.myResult = new ResolveResult(
      failedElement != null ? SmartPointerManager.createPointer(failedElement) : null,
      foundDescriptor, data.myTestInfo);
  }

  @NotNull
  private static String clearAnsi(@NotNull String str) {
    final StringBuilder sb = new StringBuilder();
    // The callback receives the text pieces with escape sequences already removed; their
    // attributes are ignored, leaving plain text.
    new AnsiEscapeDecoder().escapeText(str, ProcessOutputTypes.STDOUT, (s, type) -> sb.append(s));
    return sb.toString();
  }

  @Nullable
  private static PsiElement findElementAtOffsetIfInside(@NotNull PsiElement element, @NotNull OpenFileDescriptor descriptor) {
    PsiFile containingFile = element.getContainingFile();
    // A non-physical copy is mapped back to its original file before its virtual file is compared
    // with the descriptor's.
    containingFile = containingFile != null ? containingFile.getOriginalFile() : null;

    if (containingFile == null) return null;
    if (!descriptor.getFile().equals(containingFile.getVirtualFile())) return null;

    final int offset = descriptor.getOffset();
    // A negative offset gives no usable position, so it is rejected.
    if (offset < 0) return null;

    // TextRange.contains excludes the end, so for a range of 10 to 40 an offset of 40 is rejected.
    if (element.getTextRange().contains(offset)) {
      return containingFile.findElementAt(offset);
    }

    return null;
  }


  public void onTestConfigurationStarted(@NotNull GeneralTestEventsProcessor processor,
                                         @NotNull Filter filter) {
    processor.addEventsListener(new SMTRunnerEventsAdapter() {

      @Override
      public void onTestStarted(@NotNull final SMTestProxy test) {
        // A test that starts again drops any failure kept from an earlier run, because a null
        // stack trace takes the removal branch.
        addInfo(test.getLocationUrl(), null, null, filter);
      }

      @Override
      public void onTestFinished(@NotNull final SMTestProxy test) {
        if (test.isPassed()) {
          // Remove previously saved failed info
          addInfo(test.getLocationUrl(), null, null, filter);
        }
      }

      @Override
      public void onTestFailed(@NotNull final SMTestProxy test) {
        addInfo(test.getLocationUrl(), test.getErrorMessage(), test.getStacktrace(), filter);
      }

      @Override
      public void onTestIgnored(@NotNull final SMTestProxy test) {
        // Ignored tests are recorded like failures whenever they carry a stack trace.
        addInfo(test.getLocationUrl(), test.getErrorMessage(), test.getStacktrace(), filter);
      }

      @Override
      public void onTestingFinished(@NotNull SMTestProxy.SMRootTestProxy testsRoot) {
        // Make sure a still pending restart request is performed
        ApplicationManager.getApplication().invokeLater(() -> {
          // This flushes a restart that was coalesced but whose alarm has not fired yet, so the
          // final results get highlighted without waiting.
          if (myDaemonRestartRequested) {
            myRestartDaemonAlarm.cancelAllRequests();
            DaemonCodeAnalyzer.getInstance(myProject).restart();
          }
        });
      }
    });
  }

  private void addInfo(@Nullable String locationUrl, @Nullable final String errorMessage, @Nullable String stacktrace, @NotNull Filter filter) {
    if (locationUrl == null) return;

    boolean requestDaemonRestart = false;

    // An entry is stored only with a stack trace and a filter that is not an empty
    // CompositeFilter, since an empty filter yields no file links.
    if (stacktrace != null && (!(filter instanceof CompositeFilter) || !((CompositeFilter)filter).isEmpty())) {
      FailedTestData data = new FailedTestData(new FailedTestInfo(errorMessage, stacktrace), filter);

      myMap.put(locationUrl, data);
      requestDaemonRestart = true;
    }
    else {
      // A restart is requested only if an entry was actually removed, so passing tests with no
      // recorded failure cause no restart.
      requestDaemonRestart = myMap.remove(locationUrl) != null;
    }

    // Update the highlighting
    if (requestDaemonRestart) {
      requestDaemonRestart();
    }
  }

  private void requestDaemonRestart() {
    // Trace: the first call restarts at once and schedules a check 300 ms later. Calls within that
    // window only set the flag. When the check runs with the flag set, it clears the flag and
    // calls again, which restarts and opens a new window.
    if (myRestartDaemonAlarm.isEmpty()) {
      DaemonCodeAnalyzer.getInstance(myProject).restart();

      // Requests arriving while the alarm is pending are coalesced into one delayed restart.
      myRestartDaemonAlarm.addRequest(() -> {
        if (myDaemonRestartRequested) {
          myRestartDaemonAlarm.cancelAllRequests();
          myDaemonRestartRequested = false;
          requestDaemonRestart();
        }
      }, 300);
    }
    else {
      myDaemonRestartRequested = true;
    }
  }


  private static class FailedTestData {
    private final FailedTestInfo myTestInfo;
    private final Filter myFilter;
    /**
     * Null until the first lookup resolves the stack trace; written once and then reused.
     */
    private ResolveResult myResult;

    private FailedTestData(@NotNull FailedTestInfo testInfo, @NotNull Filter filter) {
      myFilter = filter;
      myTestInfo = testInfo;
    }
  }

  public static class ResolveResult {
    @Nullable
    private final SmartPsiElementPointer<PsiElement> myPointer;
    @Nullable
    private final OpenFileDescriptor myDescriptor;
    /**
     * Nullable in the constructor, though every call in this class passes the entry's non-null
     * info.
     */
    private final FailedTestInfo myTestInfo;

    private ResolveResult(@Nullable SmartPsiElementPointer<PsiElement> pointer,
                          @Nullable OpenFileDescriptor descriptor,
                          @Nullable FailedTestInfo testInfo) {
      myPointer = pointer;
      myDescriptor = descriptor;
      myTestInfo = testInfo;
    }

    @Nullable
    public OpenFileDescriptor getDescriptor() {
      return myDescriptor;
    }
  }

  public static class FailedTestInfo {
    @Nullable
    private final String myMessage;
    @NotNull
    private final String myStacktrace;

    public FailedTestInfo(@Nullable String message, @NotNull String stacktrace) {
      myMessage = message;
      myStacktrace = stacktrace;
    }

    @Nullable
    public String getMessage() {
      // Line feeds get leading spaces first, then ANSI colours are turned into HTML.
      return myMessage != null
             ? ansiToHtml(prependNewLineWithSpace(myMessage))
             : null;
    }
  }

  @NotNull
  public static String ansiToHtml(@NotNull String str) {
    final StringBuilder sb = new StringBuilder();
    final AtomicBoolean colored = new AtomicBoolean(false);
    new AnsiEscapeDecoder().escapeText(str, ProcessOutputTypes.STDOUT,
                                       (text, attributes) -> {
                                         final ConsoleViewContentType contentType =
                                           ConsoleViewContentType.getConsoleViewType(attributes);

                                         // Normal output is appended as is; any other content type
                                         // is wrapped in a span that carries its foreground colour
                                         // as hex.
                                         if (contentType == ConsoleViewContentType.NORMAL_OUTPUT) {
                                           sb.append(text);
                                         }
                                         else {
                                           colored.set(true);
                                           sb.append("<span style='color:#").append(ColorUtil.toHex(contentType.getAttributes().getForegroundColor())).append(";'>");
                                           sb.append(text);
                                           sb.append("</span>");
                                         }
                                       });
    // The html and body wrapper is added only when some colour appeared, so uncoloured text comes
    // back unchanged.
    if (colored.get()) {
      return "<html><body>" + sb.toString() + "</body></html>";
    }
    return sb.toString();
  }

  // Puts as many spaces as there are line feeds in front of each run of line feeds
  private static String prependNewLineWithSpace(@NotNull String str) {
    // Windows and old Mac separators become '\n' first, so only line feeds are counted.
    str = StringUtil.convertLineSeparators(str);
    final char ch = '\n';
    final int counter = StringUtil.countChars(str, ch);
    if (counter == 0) {
      // No line feeds, nothing to change
      return str;
    }

    // The capacity adds one space per line feed. For example, "a\n\nb" has a counter of 2 and
    // becomes "a  \n\nb": 'a', then the run of two line feeds turned into two spaces plus two line
    // feeds, then 'b'.
    final StringBuilder sb = new StringBuilder(str.length() + counter);
    int from = 0;

    while (from < str.length()) {
      final int count = countChars(str, from, ch);
      if (count > 0) {
        for (int i = 0; i < count; i++) {
          sb.append(' ');
        }
        for (int i = 0; i < count; i++) {
          sb.append(ch);
        }
        from += count;
        continue;
      }

      sb.append(str.charAt(from++));
    }

    return sb.toString();
  }

  /**
   * Counts how many ch characters follow one another from start and stops at the first other
   * character. It returns 0 when the character at start differs.
   */
  private static int countChars(@NotNull String str, int start, char ch) {
    int result = 0;
    for (int i = start; i < str.length(); i++) {
      if (str.charAt(i) == ch) {
        result++;
      }
      else {
        return result;
      }
    }
    return result;
  }
}
