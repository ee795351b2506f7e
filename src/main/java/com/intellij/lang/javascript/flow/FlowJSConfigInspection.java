/*
 * Inspection that flags the @flow marker comment of a Flow JS file that no project .flowconfig
 * covers, and offers quick fixes that create one. The visitor reports only on the file's own flag
 * comment and asks the project config service which configs include the file. If none do, it
 * offers a fix for the file's directory and, when it differs, a second fix for the content root.
 * Each fix first tries to run a usable Flow executable with "init" in its target directory, and
 * creates .flowconfig itself only when no executable started.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.codeInspection.IntentionAndQuickFixAction;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig;
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfigService;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.SmartList;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSConfigInspection extends JSInspection {
  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new PsiElementVisitor() {
      @Override
      public void visitComment(PsiComment comment) {
        // Comments in other dialects are skipped, so plain JavaScript files are never flagged.
        if (DialectDetector.languageOfElement(comment) != JavaScriptSupportLoader.FLOW_JS) return;

        // The index is kept so that only the marker text is underlined further down.
        int index = comment.getText().indexOf(FlowJSAnnotation.TEXT);
        if (index == -1) return;

        FlowJSConfigService service = FlowJSConfigService.getService(holder.getProject());
        PsiFile file = comment.getContainingFile();
        PsiComment flagComment = FlowJSAnnotation.findFlowFlagComment(file);
        // A file may hold several comments with the marker, but only the one that
        // findFlowFlagComment returns is reported, so each file gets at most one problem.
        if (flagComment != comment) return;

        VirtualFile virtualFile = file.getViewProvider().getVirtualFile();
        Collection<FlowJSConfig> configs = service.getConfigOfFile(virtualFile);
        // The one-argument lookup drops library configs, so only a project config that includes
        // the file and doesn't ignore it silences the warning.
        if (!configs.isEmpty()) return;

        VirtualFile currentDir = virtualFile.getParent();
        // A file with no parent directory has nowhere to put a config, so no problem is reported.
        if (currentDir == null) return;

        List<LocalQuickFix> fixes = new SmartList<>();

        fixes.add(new FlowJSConfigQuickFix(currentDir, JSBundle.message("js.flowjs.config.inspection.to.current.path.name")));

        VirtualFile contentRoot = ProjectFileIndex.getInstance(holder.getProject()).getContentRootForFile(virtualFile);
        // The second fix is offered only when a content root exists and differs from the file's
        // directory, so the two fixes never target the same folder. Its label says "project" when
        // the root path equals the project base path and "module" otherwise.
        if (contentRoot != null && !Objects.equals(contentRoot, currentDir)) {
          String name;
          if (FileUtil.pathsEqual(contentRoot.getPath(), holder.getProject().getBasePath())) {
            name = JSBundle.message("js.flowjs.config.inspection.to.project.path.name");
          }
          else {
            name = JSBundle.message("js.flowjs.config.inspection.to.module.path.name");
          }

          fixes.add(new FlowJSConfigQuickFix(contentRoot, name));
        }

        TextRange range = new TextRange(index, index + FlowJSAnnotation.TEXT.length());
        holder.registerProblem(comment, range, JSBundle.message("js.flowjs.config.inspection.message"),
                               fixes.toArray(LocalQuickFix.EMPTY_ARRAY));
      }
    };
  }

  /**
   * Quick fix bound to one target directory, whose display label also serves as its family name.
   */
  private static class FlowJSConfigQuickFix extends IntentionAndQuickFixAction {
    @NotNull
    private final VirtualFile dir;
    @NotNull
    private final String name;

    FlowJSConfigQuickFix(@NotNull VirtualFile dir, @NotNull String name) {
      this.dir = dir;
      this.name = name;
    }

    @NotNull
    @Override
    public String getName() {
      return name;
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return getName();
    }

    private void createConfigFile() {
      // Fallback used when no Flow executable ran. It creates the file only if it is absent, then
      // refreshes the directory in the virtual file system so the config service can see the new
      // file.
      File file = new File(dir.getPath() + File.separator + ".flowconfig");
      FileUtil.createIfDoesntExist(file);
      VfsUtil.markDirtyAndRefresh(true, false, true, dir);
    }

    @Override
    public boolean startInWriteAction() {
      // Runs outside a write action because applyFix launches an external process and blocks until
      // it ends.
      return false;
    }

    @Override
    public void applyFix(@NotNull Project project, PsiFile file, @Nullable Editor editor) {
      List<FlowJSSettings.FlowJSExecutable> possibleFlowExecutableFiles = FlowJSServerService.calcPossibleFlowExecutableFiles(project);

      if (!possibleFlowExecutableFiles.isEmpty()) {
        for (FlowJSSettings.FlowJSExecutable executable : possibleFlowExecutableFiles) {
          // A null message means this executable is usable, and the others are skipped.
          String notFoundMessage = FlowJSServerService.isFlowServerAvailable(executable, project);
          if (notFoundMessage == null) {
            GeneralCommandLine commandLine = executable.createCommandLine(project);
            commandLine.addParameter("init");
            commandLine.setWorkDirectory(dir.getCanonicalPath());

            // If starting the process throws, the loop moves on to the next executable, and it
            // ends in manual file creation when none of them starts.
            try {
              OSProcessHandler processHandler = new OSProcessHandler(commandLine);
              processHandler.startNotify();

              // The refresh happens only after the process has finished. The method returns either
              // way, so once init has started the code never falls through to creating the file by
              // hand.
              if (processHandler.waitFor()) {
                VfsUtil.markDirtyAndRefresh(true, false, true, dir);
              }

              return;
            }
            catch (ExecutionException ignored) {
            }
          }
        }
      }

      createConfigFile();
    }
  }
}
