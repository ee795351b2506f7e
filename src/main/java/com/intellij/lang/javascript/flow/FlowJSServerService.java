/*
 * Abstract base for a Flow language service built on the async JS language service base.
 * Subclasses supply the definition, module, type, completion, error and coverage queries, and this
 * class provides the shared pieces. It maps a position reported back by the process into PSI and
 * finds candidate Flow executables: local flow-bin packages first, then PATH. It checks an
 * executable by asking for its version within five seconds and decides whether LSP mode is usable,
 * which needs version 0.83.0 or newer. It also filters the files the service accepts, collects
 * unsaved JavaScript documents and saves given documents.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.codeInsight.completion.CompletionInitializationContext;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.service.JSAsyncLanguageServiceBase;
import com.intellij.lang.javascript.service.JSLanguageService;
import com.intellij.lang.javascript.service.JSLanguageServiceExecutor;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.text.SemVer;
import com.intellij.xml.util.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FlowJSServerService extends JSAsyncLanguageServiceBase implements JSLanguageService {
  /**
   * A file is accepted only if it has a JavaScript dialect file type, lives in the local file
   * system and is not marked as generated by the service queue; a null file is rejected.
   */
  public static final Condition<VirtualFile> FILES_TO_PROCESS =
    file -> file != null &&
            DialectDetector.JAVASCRIPT_FILE_TYPES.contains(file.getFileType())
            && file.isInLocalFileSystem()
            && file.getUserData(JSLanguageServiceQueue.GENERATED_FILE_MARKER) == null;
  /**
   * Request timeouts in milliseconds for subclasses: 1000 for completion, 2000 for type queries
   * and 3000 for definition lookups.
   */
  protected static final long COMPLETION_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(1);
  protected static final long TYPEOF_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(2);
  protected static final long DEFINITION_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(3);
  @NotNull protected final FlowJSConfig myConfig;

  public FlowJSServerService(@NotNull FlowJSConfig config, @NotNull Project project, @NotNull String consoleId) {
    super(project, consoleId);
    myConfig = config;
  }

  @NotNull
  @Override
  protected String getProcessName() {
    return "Flow";
  }

  @Nullable
  @Override
  protected JSLanguageServiceToolWindowManager createToolWindow(Project project) {
    // In unit-test mode no tool window is created, so tests run without that UI.
    return ApplicationManager.getApplication().isUnitTestMode() ? null : FlowJSToolWindowProvider.getToolWindow(project);
  }

  @Nullable
  public abstract PsiElement getDefinitionOfElement(@NotNull Document document, @NotNull PsiElement requestAnchor);

  @Nullable
  public abstract PsiElement findModuleOfElement(@NotNull Document document, @NotNull PsiElement place);

  /*
  A line of -1 refers to the whole file.
   */
  @Nullable
  protected PsiElement getElementByPosition(@NotNull VirtualFile file, int line, int column) {
    // The PSI file is resolved first so the whole-file case can return it without needing a
    // document.
    final PsiFile psiFile = PsiManager.getInstance(myProject).findFile(file);
    if (psiFile == null) {
      return null;
    }
    if (line == -1) {
      return psiFile;
    }
    FileViewProvider viewProvider = PsiManager.getInstance(myProject).findViewProvider(file);
    if (viewProvider == null) return null;
    Document document = viewProvider.getDocument();
    if (document == null) {
      return null;
    }

    int intelliJLineStart = document.getLineStartOffset(line);
    int offset = intelliJLineStart + column;
    PsiElement result = psiFile.findElementAt(offset);
    if (result == null) {
      return null;
    }

    // Walks up from the leaf, including the leaf itself, to the nearest var statement or named
    // element. A position inside `var x = 1` therefore yields a declaration rather than a bare
    // identifier token.
    PsiElement parent =
      PsiTreeUtil.findFirstParent(result, false, element -> (element instanceof JSVarStatement || element instanceof PsiNamedElement));
    if (parent instanceof JSVarStatement) {
      // When a statement declares several variables, only the first declaration is returned. An
      // empty declaration list falls back to the statement itself.
      JSInitializerOwner jsVariable = ArrayUtil.getFirstElement(((JSVarStatement)parent).getDeclarations());
      return jsVariable != null ? jsVariable : parent;
    }

    // When no such ancestor exists, the leaf element at the offset is returned.
    return parent != null ? parent : result;
  }

  @Nullable
  public String getTypeOfElementUnderProgress(@NotNull final JSElement element) {
    // Runs the subclass type query under a cancellable modal progress dialog, inside a read action
    // because it reads PSI. Cancellation is rethrown unchanged so the progress machinery handles
    // it, and any other failure is wrapped in a RuntimeException.
    return ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
      try {
        return ReadAction.compute(() -> getTypeOfElement(element));
      } catch (ProcessCanceledException pce) {
        throw pce;
      } catch (Throwable e) {
        throw new RuntimeException(e);
      }
    }, "Flow JS:Get Type", true, element.getProject());
  }

  @Nullable
  protected abstract String getTypeOfElement(@NotNull JSElement element);

  public abstract void beforeCompletion(@NotNull CompletionInitializationContext context);

  @NotNull
  public static List<FlowJSSettings.FlowJSExecutable> calcPossibleFlowExecutableFiles(Project project) {
    // Looks for flow-bin packages starting from the project base directory, using the project's
    // Node interpreter. Entries without a virtual file are skipped.
    List<FlowJSSettings.FlowJSExecutable> result = new ArrayList<>();

    List<CompletionModuleInfo> moduleInfos = new ArrayList<>();
    NodeJsInterpreter nodeInterpreter = NodeJsInterpreterManager.getInstance(project).getInterpreter();
    NodeModuleSearchUtil.findModulesWithName(moduleInfos, "flow-bin", project.getBaseDir(), nodeInterpreter);
    for (CompletionModuleInfo moduleInfo : moduleInfos) {
      final VirtualFile virtualFile = moduleInfo.getVirtualFile();
      if (virtualFile != null) {
        final File moduleFile = VfsUtilCore.virtualToIoFile(virtualFile);
        result.add(new FlowJSSettings.FlowJSExecutable(moduleFile));
      }
    }
    // PATH is searched only when no flow-bin package was found. Every executable named flow, or
    // flow.exe on Windows, is added.
    if (result.isEmpty()) {
      String flowExecutableFileName = getFlowExecutableFilename();
      List<File> flowExecutables = PathEnvironmentVariableUtil.findAllExeFilesInPath(flowExecutableFileName);
      for (File flowExecutable : flowExecutables) {
        result.add(new FlowJSSettings.FlowJSExecutable(flowExecutable));
      }
    }
    return result;
  }

  @NotNull
  @Contract(pure = true)
  static String getFlowExecutableFilename() {
    return SystemInfo.isWindows ? "flow.exe" : "flow";
  }

  @Nullable
  public static String isFlowServerAvailable(@Nullable FlowJSSettings.FlowJSExecutable flowJSExecutable, @NotNull Project project) {
    // Returns null when the executable answers its version request within five seconds; otherwise
    // it returns a user-facing message. A null executable gives the "empty" message without
    // starting anything.
    if (flowJSExecutable == null) {
      return JSBundle.message("js.flow.enable.flow.service.error.empty");
    }
    CompletableFuture<String> future = flowJSExecutable.evaluateVersion(project);
    try {
      future.get(5, TimeUnit.SECONDS);
      return null;
    }
    catch (TimeoutException e) {
      return JSBundle.message("js.flow.enable.flow.service.error.on.checking", "Process doesn't respond");
    }
    catch (ExecutionException e) {
      // A failed version request is reported with the message of its underlying cause.
      return e.getCause().getMessage();
    }
    catch (InterruptedException e) {
      return JSBundle.message("js.flow.enable.flow.service.error.on.checking", "Checking interrupted");
    }
  }

  /**
   * Unlike isFlowServerAvailable, failures propagate to the caller. A missing executable throws
   * IllegalStateException, a timeout or failed request throws from get, and an unparseable version
   * throws Exception. For example, 0.82.0 yields false and 0.83.0 yields true.
   */
  public static boolean isLspAvailable(@NotNull Project project) throws Exception {
    final FlowJSSettings.FlowJSExecutable flowExecutable = FlowJSSettingsManager.getInstance(project).getRawSettings().getFlowExecutable();
    if (flowExecutable == null) {
      throw new IllegalStateException("Flow executable is not set");
    }
    final CompletableFuture<String> future = flowExecutable.evaluateVersion(project);
    final String versionInfo = future.get(5, TimeUnit.SECONDS);
    final SemVer version = SemVer.parseFromText(versionInfo);
    if (version == null) {
      throw new Exception("Invalid version " + versionInfo);
    }
    return version.isGreaterOrEqualThan(0, 83, 0);
  }

  @NotNull
  public abstract Map<String, String> getCompletionOfElement(@NotNull PsiFile file, @NotNull Document document, @NotNull CompletionParameters completionParameters, @NotNull String completionPrefix);

  @NotNull
  public abstract List<JSAnnotationError> getAllErrors();

  @NotNull
  public abstract List<JSAnnotationError> getCoverageOfFile(@NotNull PsiFile file);

  @NotNull
  public FlowJSConfig getConfig() {
    return myConfig;
  }

  public boolean isServiceStarted() {
    // A process that exists but is starting or stopped does not count as started, and neither does
    // a service that cannot be used.
    if (!checkCanUseService()) return false;
    final JSLanguageServiceExecutor processHandler = getProcess();
    return processHandler != null && processHandler.getState() == JSLanguageServiceExecutor.State.STARTED;
  }

  @Nullable
  public static String getTypeIfServiceEnabled(@NotNull PsiElement element) {
    // Only references and named elements are queried. Null is returned when the file has no Flow
    // service, when other services are disabled, or when no type comes back. Unlike
    // getTypeOfElementUnderProgress, this calls the query directly with no progress dialog or read
    // action of its own.
    if (element instanceof JSReferenceExpression || element instanceof JSNamedElement) {
      final PsiFile containingFile = element.getContainingFile();
      FlowJSServerService service = FlowJSServerManager.getService(containingFile);
      if (service != null) {
        if (FlowJSSettingsManager.areOtherServicesEnabled(containingFile)) {
          final String typeString = service.getTypeOfElement((JSElement)element);
          if (typeString != null) {
            // The type is XML-escaped so it can be embedded in markup, turning Array<string> into
            // Array&lt;string&gt;.
            return XmlUtil.escape(typeString);
          }
        }
      }
    }
    return null;
  }

  @Override
  public boolean canHighlight(@NotNull PsiFile file) {
    // Every file offered may be highlighted; which files reach the service is decided by
    // getAcceptableFilesFilter.
    return true;
  }

  @NotNull
  @Override
  public Condition<VirtualFile> getAcceptableFilesFilter() {
    return FILES_TO_PROCESS;
  }

  @Override
  protected boolean needInitToolWindow() {
    // The tool window is set up only when the project has a manager and that manager reports Flow
    // as available.
    FlowJSServerManager manager = FlowJSServerManager.getInstance(myProject);
    return manager != null && manager.isFlowAvailable();
  }

  @NotNull
  protected static List<Document> getUnsavedFlowDocuments(@NotNull Project project, @Nullable final VirtualFile exceptThis) {
    FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
    // Keeps unsaved documents backed by a JavaScript file, other than exceptThis, and drops files
    // that belong to another open project but not to this one. Documents with no backing file are
    // skipped.
    return Arrays.stream(fileDocumentManager.getUnsavedDocuments()).filter(document -> {
      VirtualFile vFile = fileDocumentManager.getFile(document);
      return vFile != null &&
             !vFile.equals(exceptThis) &&
             DialectDetector.JAVASCRIPT_FILE_TYPES.contains(vFile.getFileType()) &&
             !isOpenedInOtherProjectAndNotThis(vFile, project);
    }).collect(Collectors.toList());
  }

  private static boolean isOpenedInOtherProjectAndNotThis(@NotNull VirtualFile file, @NotNull Project currentProject) {
    Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
    // With at most one project open, no other project can own the file.
    if (openProjects.length <= 1) {
      return false;
    }
    // A file in a module of the current project is kept even if another project also contains it.
    if (ProjectFileIndex.getInstance(currentProject).getModuleForFile(file, false) != null) {
      return false;
    }
    for (Project project : openProjects) {
      if (project != currentProject && ProjectFileIndex.getInstance(project).getModuleForFile(file, false) != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Saves each given document in iteration order, with no filtering here.
   */
  public static void saveFiles(Collection<? extends Document> documents) {
    FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
    for (Document document : documents) {
      fileDocumentManager.saveDocument(document);
    }
  }
}
