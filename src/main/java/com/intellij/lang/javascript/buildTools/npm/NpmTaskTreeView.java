/*
 * Fills and draws the npm tool window tree: each package.json node gets one child per NpmScript,
 * or a grayed placeholder when it has none. The base JsbtTaskTreeView drives the overridden hooks.
 * Scripts are recognised only through NpmScript.getUserObject, so package.json nodes and the
 * placeholder fall to other branches. A selection becomes a task set only when all selected nodes
 * are scripts of one package.json. Jumping to source finds the script's property through
 * NpmScriptsUtil.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.icons.AllIcons;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtSortingMode;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskSet;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskTreeView;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import icons.JavaScriptLanguageIcons;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.tree.DefaultMutableTreeNode;
import java.util.List;

/**
 * The package.json files of the npm tool window and their scripts.
 */
public class NpmTaskTreeView extends JsbtTaskTreeView {
  /**
   * Placeholder user object. customizeCell matches it with equals to draw it grayed; it is not an
   * NpmScript, so hasTaskNodes and the selection logic skip it.
   */
  private static final String NO_SCRIPTS_FOUND = "No scripts found";

  public NpmTaskTreeView(@NotNull NpmScriptsService service, @NotNull Project project, @Nullable String layoutPlace) {
    super(service, project, layoutPlace);
  }

  @Override
  protected void addBuildfileChildren(@NotNull DefaultMutableTreeNode buildfileTreeNode, @NotNull JsbtFileStructure structure) {
    NpmScriptsStructure scriptsStructure = (NpmScriptsStructure)structure;
    for (NpmScript script : scriptsStructure.getScripts()) {
      // The false argument means script nodes never take children. An empty script list gets the
      // placeholder instead.
      buildfileTreeNode.add(new DefaultMutableTreeNode(script, false));
    }
    if (scriptsStructure.getScripts().isEmpty()) {
      buildfileTreeNode.add(new DefaultMutableTreeNode(NO_SCRIPTS_FOUND, false));
    }
  }

  @Override
  protected int compareNodes(@NotNull DefaultMutableTreeNode node1,
                             @NotNull DefaultMutableTreeNode node2,
                             @NotNull JsbtSortingMode sortingMode) {
    NpmScript script1 = NpmScript.getUserObject(node1);
    NpmScript script2 = NpmScript.getUserObject(node2);
    // Non-script nodes sort after scripts: a script against the placeholder gives -1, the reverse
    // gives 1, and two non-scripts compare as 0.
    if (script1 == null || script2 == null) {
      return script1 == null && script2 == null ? 0 : script1 == null ? 1 : -1;
    }
    if (sortingMode == JsbtSortingMode.NAME) {
      return script1.getName().compareTo(script2.getName());
    }
    // Definition order is the position in script1's structure list, so a script written first in
    // "scripts" sorts before one written later.
    List<NpmScript> scripts = script1.getStructure().getScripts();
    return Integer.compare(scripts.indexOf(script1), scripts.indexOf(script2));
  }

  @Override
  protected boolean hasTaskNodes(@NotNull DefaultMutableTreeNode buildfileTreeNode) {
    for (int i = 0; i < buildfileTreeNode.getChildCount(); i++) {
      // A child that is not a DefaultMutableTreeNode becomes null here and counts as no script.
      DefaultMutableTreeNode child = ObjectUtils.tryCast(buildfileTreeNode.getChildAt(i), DefaultMutableTreeNode.class);
      if (NpmScript.getUserObject(child) != null) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void customizeCell(@NotNull Project project, @NotNull ColoredTreeCellRenderer renderer, @NotNull DefaultMutableTreeNode node) {
    NpmScriptsStructure structure = NpmScriptsStructure.getUserObject(node);
    if (structure != null) {
      renderer.setIcon(JavaScriptLanguageIcons.BuildTools.Npm.Npm_16);
      renderer.append(JsbtUtil.getRelativePath(project, structure.getBuildfile()));
      return;
    }
    // The checks run in order: package.json node, then the placeholder, then a script.
    if (NO_SCRIPTS_FOUND.equals(node.getUserObject())) {
      renderer.append(NO_SCRIPTS_FOUND, SimpleTextAttributes.GRAYED_ATTRIBUTES);
      return;
    }
    NpmScript script = NpmScript.getUserObject(node);
    if (script != null) {
      renderer.setIcon(AllIcons.Nodes.C_plocal);
      // Script names are drawn plain; unlike the gulp tree, there is no bold default and no
      // dependency list.
      renderer.append(script.getName(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }
  }

  @Nullable
  @Override
  protected String getPersistentId(@Nullable DefaultMutableTreeNode node) {
    // Package.json nodes are keyed by file path and script nodes by script name; any other node
    // gets null.
    NpmScriptsStructure structure = NpmScriptsStructure.getUserObject(node);
    if (structure != null) {
      return structure.getBuildfile().getPath();
    }
    NpmScript script = NpmScript.getUserObject(node);
    return script != null ? script.getName() : null;
  }

  @Nullable
  @Override
  protected String getPresentableTaskName(@NotNull DefaultMutableTreeNode node) {
    NpmScript script = NpmScript.getUserObject(node);
    return script != null ? script.getName() : null;
  }

  @Nullable
  @Override
  protected JsbtTaskSet createTaskSetFromSelectedNodes() {
    // Every selected node must be a script of the same package.json, or the result is null.
    // Selecting "build" and "test" of one file gives the set [build, test] in selection order.
    // Mixing in a script from another file, or the placeholder, gives null.
    List<DefaultMutableTreeNode> nodes = getSelectedNodes();
    if (nodes.isEmpty()) return null;
    NpmScriptsStructure resultStructure = null;
    List<String> names = new SmartList<>();
    for (DefaultMutableTreeNode node : nodes) {
      NpmScript script = NpmScript.getUserObject(node);
      if (script == null || resultStructure != null && !resultStructure.equals(script.getStructure())) {
        return null;
      }
      resultStructure = script.getStructure();
      names.add(script.getName());
    }
    return resultStructure != null ? new JsbtTaskSet(resultStructure, names) : null;
  }

  @Nullable
  @Override
  protected Navigatable createJumpToSourceDescriptor(@NotNull Project project, @NotNull DefaultMutableTreeNode node) {
    NpmScript script = NpmScript.getUserObject(node);
    // A script whose package.json is no longer valid has nothing to jump to.
    if (script == null || !script.getStructure().getBuildfile().isValid()) {
      return null;
    }
    // findScriptProperty does its own read action. It gives null when the script is no longer in
    // the file, and then there is nothing to navigate to.
    JsonProperty property = NpmScriptsUtil.findScriptProperty(project, script.getStructure().getBuildfile(), script.getName());
    return property instanceof Navigatable ? (Navigatable)property : null;
  }
}
