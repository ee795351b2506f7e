/*
 * Per-project service that builds and owns the Flow tool window: an error panel with three toolbar
 * actions, which collect all errors, restart all servers and show the selected error's details in
 * a popup. The static getToolWindow finds the service only for a live, non-default project. Errors
 * added under a file group are wrapped in an element that keeps their JSAnnotationError, and the
 * details action later reads its tooltip text back from that element. The window manager is
 * registered with the project's Disposer, so it is disposed together with the project.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.icons.AllIcons;
import com.intellij.ide.errorTreeView.ErrorTreeElement;
import com.intellij.ide.errorTreeView.ErrorTreeElementKind;
import com.intellij.ide.errorTreeView.ErrorViewStructure;
import com.intellij.ide.errorTreeView.GroupingElement;
import com.intellij.ide.errorTreeView.NavigatableMessageElement;
import com.intellij.ide.errorTreeView.NewErrorTreeViewPanel;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.StartupUiUtil;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;

import icons.JavaScriptLanguageIcons;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSToolWindowProvider {

  /**
   * Assigned once at the end of the constructor. The action bodies read it only when they run,
   * which is after construction has finished.
   */
  @NotNull
  private final JSLanguageServiceToolWindowManager myToolWindow;

  @Nullable
  public static JSLanguageServiceToolWindowManager getToolWindow(Project project) {
    // Returns null instead of asking for services of a missing, default or disposed project.
    if (project == null || project.isDefault() || project.isDisposed()) {
      return null;
    }

    FlowJSToolWindowProvider service = ServiceManager.getService(project, FlowJSToolWindowProvider.class);
    return service == null ? null : service.getToolWindow();
  }

  public FlowJSToolWindowProvider(@NotNull Project project) {
    // This restart action only toggles the enabled state and leaves visibility unchanged.
    AnAction localRestartAllServersAction = new FlowJSRestartAllServersAction() {
      @Override
      protected void setEnabledAndVisible(@NotNull Presentation presentation, boolean enable) {
        presentation.setEnabled(enable);
      }
    };
    final AnAction checkFileAction = new AnAction(JSBundle.message("javascript.flow.error.panel.all.errors"),
                                                  JSBundle.message("javascript.flow.error.panel.all.errors"),
                                                  AllIcons.Actions.Compile) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        // Runs on a pooled thread so the blocking server queries stay off the UI thread.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
          FlowJSServerManager serverManager = FlowJSServerManager.getInstance(project);
          // Without a server manager nothing is collected and nothing is logged.
          if (serverManager != null) {
            Collection<FlowJSServerService> servers = serverManager.getAllServers();
            List<JSAnnotationError> results;
            // A single server is queried directly, without an extra pooled task.
            if (servers.size() == 1) {
              results = ContainerUtil.getFirstItem(servers).getAllErrors();
            }
            else {
              // With several servers, each is queried concurrently on its own pooled thread, and
              // the results are merged in the servers' iteration order.
              List<Future<List<JSAnnotationError>>> futures =
                ContainerUtil.map(servers,
                                  server -> ApplicationManager.getApplication().executeOnPooledThread(() -> server.getAllErrors()));
              results = ContainerUtil.newSmartList();
              for (Future<List<JSAnnotationError>> future : futures) {
                // A future that fails or is interrupted contributes this empty list, so one
                // failing server does not discard the errors of the others.
                List<JSAnnotationError> list = Collections.emptyList();
                try {
                  list = future.get();
                }
                catch (Exception ignored) {
                }
                results.addAll(list);
              }
            }

            // The panel is updated back on the UI thread with an immutable list built from the
            // collected results.
            ApplicationManager.getApplication().invokeLater(
              () -> myToolWindow.logProjectErrors(ContainerUtil.immutableList(results), true)
            );
          }
        });
      }
    };

    AnAction showDetails = new AnAction("Show error details", "Show error details", AllIcons.Actions.PreviewDetails) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        ErrorTreeElement selectedElement = myToolWindow.getSelectedElement();
        // Only elements built by doAddMessage for file-grouped errors carry an annotation error.
        // Any other selection, including none, does nothing.
        if (!(selectedElement instanceof FlowJSNavigatableMessageElement)) return;
        JSAnnotationError annotationError = ((FlowJSNavigatableMessageElement)selectedElement).getAnnotationError();
        String tooltipText = annotationError.getTooltipText();
        // An error without tooltip text opens no popup.
        if (tooltipText == null) return;
        JEditorPane content = createContentComponent(tooltipText);
        // The popup is non-modal, movable and resizable, and it is placed relative to the
        // triggering event's data context.
        final JBPopup hint = JBPopupFactory.getInstance().createComponentPopupBuilder(content, content)
          .setProject(project)
          .setResizable(true)
          .setMovable(true)
          .setTitle("Error details")
          .setModalContext(false)
          .createPopup();
        hint.showInBestPositionFor(e.getDataContext());
      }

      @NotNull
      private JEditorPane createContentComponent(String tooltipText) {

        JEditorPane editorPane = new SwingHelper.HtmlViewerBuilder().setCarryTextOver(false).create();
        // The tooltip HTML is wrapped with a CSS font declaration based on the label font, so it
        // matches the rest of the UI.
        editorPane.setText(SwingHelper.buildHtml(UIUtil.getCssFontDeclaration(
          StartupUiUtil.getLabelFont(), null, null, null),
                                          tooltipText)
        );
        editorPane.addHyperlinkListener(new HyperlinkListener() {
          @Override
          public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
              String description = e.getDescription();
              // Only links with the logical-navigation prefix are handled; all other activated
              // links are ignored.
              if (description.startsWith("#navigation_logical/")) {
                LogicalNavigationLinkHandler.navigate(description, project);
              }
            }
          }
        });
        return editorPane;
      }
    };

    // The manager gets the window name, a help id, the icon and the three actions defined above.
    myToolWindow = new JSLanguageServiceToolWindowManager(project, JSBundle.message("js.flow.tool.window.name"),
                                                          "reference.tool.windows.flow",

                                                          JavaScriptLanguageIcons.Flowjs.Flow13, checkFileAction,
                                                          localRestartAllServersAction, showDetails) {
      @Override
      public synchronized void connectToProcessHandler(@NotNull String serviceId, @NotNull ProcessHandler processHandler) {
        // A ResendingOSProcessHandler is first told to stop after the next listener is added, and
        // only then does the base class connect to it.
        if (processHandler instanceof ResendingOSProcessHandler) {
          ((ResendingOSProcessHandler)processHandler).stopAfterNextListenerAdded();
        }
        super.connectToProcessHandler(serviceId, processHandler);
      }

      @Override
      protected void doAddMessage(@NotNull NewErrorTreeViewPanel errorTreeViewPanel,
                                  @NotNull JSAnnotationError compilerResult,
                                  @Nullable VirtualFile underFileGroup,
                                  int compilerMessageCategory) {
        final ErrorTreeElementKind kind = ErrorTreeElementKind.convertMessageFromCompilerErrorType(compilerMessageCategory);
        String[] lines = {compilerResult.getDescription()};
        final ErrorViewStructure viewStructure = errorTreeViewPanel.getErrorViewStructure();
        // Without a file group the base behaviour adds a plain element with no annotation error,
        // so the details action ignores such messages.
        if (underFileGroup == null) {
          super.doAddMessage(errorTreeViewPanel, compilerResult, null, compilerMessageCategory);
        }
        else {
          // The file's presentable URL serves both as the group key and as the name used to add
          // the message.
          String groupName = underFileGroup.getPresentableUrl();
          final FlowJSNavigatableMessageElement message =
            new FlowJSNavigatableMessageElement(kind,
                                                viewStructure.getGroupingElement(groupName, null, underFileGroup),
                                                lines,
                                                new OpenFileDescriptor(myProject, underFileGroup, compilerResult.getLine(), compilerResult.getColumn()),
                                                NewErrorTreeViewPanel.createExportPrefix(compilerResult.getLine() + 1),
                                                NewErrorTreeViewPanel.createRendererPrefix(compilerResult.getLine() + 1, compilerResult.getColumn() + 1),
                                                compilerResult);
          viewStructure.addNavigatableMessage(groupName, message);
        }
      }
    };
    // Ties the window manager's lifetime to the project.
    Disposer.register(project, myToolWindow);
  }

  @NotNull
  public JSLanguageServiceToolWindowManager getToolWindow() {
    return myToolWindow;
  }

  /**
   * Error tree element that also keeps the JSAnnotationError it was built from, so the details
   * popup can get the tooltip text.
   */
  private static class FlowJSNavigatableMessageElement extends NavigatableMessageElement {

    @NotNull
    private final JSAnnotationError myAnnotationError;

    FlowJSNavigatableMessageElement(@NotNull ErrorTreeElementKind kind,
                                    @Nullable GroupingElement parent,
                                    String[] text,
                                    @NotNull Navigatable navigatable,
                                    String exportText,
                                    String rendererTextPrefix,
                                    @NotNull JSAnnotationError annotationError) {
      super(kind, parent, text, navigatable, exportText, rendererTextPrefix);
      myAnnotationError = annotationError;
    }

    @NotNull public JSAnnotationError getAnnotationError() {
      return myAnnotationError;
    }

  }
}
