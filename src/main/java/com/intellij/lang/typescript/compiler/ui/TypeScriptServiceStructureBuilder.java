/*
 * Builds the "Structure" tab of a tool window: a tree over a TypeScriptServiceStructure map, plus
 * one refresh routine shared by the returned panel and a toolbar button. A refresh clears the map,
 * then sends a projects-info request to the first TypeScript compiler service that has been
 * created. The answer callback fills the map keyed by project name, sets the empty-tree message,
 * and posts a tree invalidation with invokeLater. The tree model's disposable is registered under
 * the returned panel, so disposing the panel disposes the model.
 */
package com.intellij.lang.typescript.compiler.ui;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceActionPanelBuilder;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptIDEGetProjectsInfoRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptIDEGetProjectsInfoResponse;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.TreeSpeedSearch;
import com.intellij.ui.content.impl.ContentImpl;
import com.intellij.ui.tree.AsyncTreeModel;
import com.intellij.ui.tree.StructureTreeModel;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class TypeScriptServiceStructureBuilder {
  /**
   * Used both as the tab title and as the name the returned panel reports.
   */
  public static final String STRUCTURE_NAME = "Structure";

  @NotNull
  public static StructurePanel registerStructureContent(@NotNull Project project, @NotNull ToolWindow toolWindow, @NotNull String helpId) {
    Tree tree = new Tree();
    Disposable modelDisposable = Disposer.newDisposable();
    // Holder read by the tree model; refresh and the answer callback swap its map rather than
    // editing the tree.
    TypeScriptServiceStructure structure = new TypeScriptServiceStructure(new HashMap<>());
    StructureTreeModel treeModel = new StructureTreeModel(structure, modelDisposable);
    Runnable refresh = () -> {
      // This runs before the request is sent, so the tree first shows "Refresh required" and is
      // filled when the answer comes, even when the answer comes at once on another thread. It
      // also runs when no service is created.
      structure.setStructures(new HashMap<>());
      tree.getEmptyText().setText("Refresh required");
      treeModel.invalidate();
      // Only the first service with isServiceCreated true is asked, because the loop breaks right
      // after sending; with no created service the tree stays empty with "Refresh required".
      List<TypeScriptCompilerService> services = TypeScriptCompilerService.getAll(project);
      for (TypeScriptCompilerService service : services) {
        if (service.isServiceCreated()) {
          service.sendCommand(new TypeScriptIDEGetProjectsInfoRequest(), (obj, answer) -> {
            JsonObject element = answer.getElement();
            Gson gson = JSLanguageServiceUtil.getGson(service);
            // The JSON answer is decoded with the Gson instance supplied for this service.
            TypeScriptIDEGetProjectsInfoResponse response = gson.fromJson(element, TypeScriptIDEGetProjectsInfoResponse.class);

            // A missing body clears the map and shows a message distinct from the "no open
            // projects" case.
            if (response.body == null) {
              structure.setStructures(new HashMap<>());
              tree.getEmptyText().setText("Project structure isn't available");
            }
            else {
              // LinkedHashMap keeps the order of the answer; two entries with the same projectName
              // collapse, and the later one wins.
              LinkedHashMap<String, TypeScriptIDEGetProjectsInfoResponse.IDEGetProjectsInfo> result = new LinkedHashMap<>();
              for (TypeScriptIDEGetProjectsInfoResponse.IDEGetProjectsInfo info : response.body) {
                result.put(info.projectName, info);
              }
              structure.setStructures(result);
              if (result.isEmpty()) {
                tree.getEmptyText().setText("Service doesn't contain open projects");
              }
            }

            // The callback's thread is not fixed, so the tree model is invalidated through
            // invokeLater after the map has been replaced.
            ApplicationManager.getApplication().invokeLater(() -> {
              treeModel.invalidate();
            });

            return null;
          });
          break;
        }
      }
    };

    // dispose is empty because cleanup comes from modelDisposable, registered under this panel
    // just below.
    StructurePanel result = new StructurePanel() {
      @Override
      public void refresh() {
        refresh.run();
      }

      @Override
      public String getName() {
        return STRUCTURE_NAME;
      }

      @Override
      public void dispose() {
      }
    };
    Disposer.register(result, modelDisposable);

    // The panel also serves as the AsyncTreeModel's parent disposable, so both models end with it.
    AsyncTreeModel model = new AsyncTreeModel(treeModel, result);
    tree.setModel(model);
    JPanel actionPanel = JSLanguageServiceActionPanelBuilder.createToolPanel(helpId, null, null, new AnAction[]{new AnAction(AllIcons.Actions.ForceRefresh) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        refresh.run();
      }
    }}, null);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(ScrollPaneFactory.createScrollPane(tree));
    // "West" puts the action toolbar to the left of the tree's scroll pane, which fills the
    // center.
    panel.add("West", actionPanel);

    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    tree.updateUI();
    TreeUtil.installActions(tree);
    new TreeSpeedSearch(tree);
    // No request is sent here; the tree shows the empty map until refresh first runs.
    treeModel.invalidate();

    ContentImpl contentImpl = new ContentImpl(panel, STRUCTURE_NAME, false);
    toolWindow.getContentManager().addContent(contentImpl);
    // The tab cannot be closed by the user, so the returned panel keeps a visible tree.
    contentImpl.setCloseable(false);
    return result;
  }

  /**
   * Handle returned to callers: refresh sends a new request, and disposing it disposes the tree
   * model.
   */
  public interface StructurePanel extends Disposable {
    void refresh();

    String getName();
  }
}
