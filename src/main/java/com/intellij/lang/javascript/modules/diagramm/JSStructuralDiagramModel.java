package com.intellij.lang.javascript.modules.diagramm;

import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramProvider;
import com.intellij.openapi.project.Project;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The data of a modules diagram: its nodes and edges, computed once, and the color generators that
 * give each module (the first path segment of a node name) its own header color.
 */
public class JSStructuralDiagramModel extends DiagramDataModel<JSStructuralDiagramItem> {
  @NotNull private final List<JSStructuralUiNode> myNodes;
  @NotNull private final List<JSStructuralUiEdge> myEdges;
  /**
   * Light gray and light blue are left to the other two generators, so library colors never match
   * project or gray ones.
   */
  @NotNull private final ModuleColors myColoredGenerator =
    new ModuleColors(Rainbow.createGenerator(group -> group != Rainbow.ColorGroup.light_gray && group != Rainbow.ColorGroup.light_blue, null, true));
  @NotNull private final ModuleColors myInProjectGenerator =
    new ModuleColors(Rainbow.createGenerator(group -> group == Rainbow.ColorGroup.light_blue, null, true));
  @NotNull private final ModuleColors myGrayGenerator =
    new ModuleColors(Rainbow.createGenerator(group -> group == Rainbow.ColorGroup.light_gray, null, true));

  public JSStructuralDiagramModel(@NotNull Project project,
                                  @NotNull DiagramProvider<JSStructuralDiagramItem> provider,
                                  @NotNull List<JSStructuralUiNode> nodes,
                                  @NotNull List<JSStructuralUiEdge> edges) {
    super(project, provider);
    // Copies are kept, so later changes to the caller's lists do not change the diagram.
    myNodes = new ArrayList<>(nodes);
    myEdges = new ArrayList<>(edges);
  }

  @NotNull
  @Override
  public Collection<JSStructuralUiNode> getNodes() {
    // A read-only view; nodes cannot be added or removed through it.
    return Collections.unmodifiableList(myNodes);
  }

  @NotNull
  @Override
  public Collection<JSStructuralUiEdge> getEdges() {
    return Collections.unmodifiableList(myEdges);
  }

  /**
   * Colors of files from libraries.
   */
  @NotNull
  public ModuleColors getColoredGenerator() {
    return myColoredGenerator;
  }

  /**
   * Colors of the project's own files.
   */
  @NotNull
  public ModuleColors getInProjectGenerator() {
    return myInProjectGenerator;
  }

  /**
   * Colors of the nodes out of the diagram's scope or without a file.
   */
  @NotNull
  public ModuleColors getGrayGenerator() {
    return myGrayGenerator;
  }

  /**
   * Gives every module name a color of its own and the same color each time it is asked.
   */
  public static final class ModuleColors {
    @NotNull private final Rainbow.ColorGenerator myGenerator;
    @NotNull private final Map<String, Color> myColors = new HashMap<>();

    ModuleColors(@NotNull Rainbow.ColorGenerator generator) {
      myGenerator = generator;
    }

    @NotNull
    public synchronized Color generate(@NotNull String module) {
      return myColors.computeIfAbsent(module, key -> myGenerator.getColor());
    }
  }
}
