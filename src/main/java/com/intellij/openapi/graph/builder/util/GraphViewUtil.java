/*
 * Static helpers for graph views: process-wide print and export flags, data providers attached to
 * a view's component, selection queries, node realizers painted and sized by a NodeCellRenderer,
 * standard toolbar and popup actions, padding of the world rectangle, navigation to a model node,
 * and a structure-view builder that shows a graph overview. createView and addDataProvider gather
 * providers into one CompositeDataProvider registered on the view's JComponent, which getData
 * later asks. createNodeRealizer stores its renderer as realizer user data so setRenderedNodeSizes
 * can read it back and size the node to the rendered component.
 */
package com.intellij.openapi.graph.builder.util;

import com.intellij.ide.DataManager;
import com.intellij.ide.structureView.FileEditorPositionListener;
import com.intellij.ide.structureView.ModelListener;
import com.intellij.ide.structureView.StructureView;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.Grouper;
import com.intellij.ide.util.treeView.smartTree.Sorter;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.graph.GraphDataKeys;
import com.intellij.openapi.graph.GraphManager;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.builder.GraphBuilder;
import com.intellij.openapi.graph.view.DefaultBackgroundRenderer;
import com.intellij.openapi.graph.view.GenericNodeRealizer;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.graph.view.NodeCellRenderer;
import com.intellij.openapi.graph.view.NodeCellRendererPainter;
import com.intellij.openapi.graph.view.NodeLabel;
import com.intellij.openapi.graph.view.NodeRealizer;
import com.intellij.openapi.graph.view.Overview;
import com.intellij.openapi.graph.view.hierarchy.GroupNodeRealizer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GraphViewUtil
{

  /**
   * Both flags are static, so they apply to every view at once rather than per view; volatile
   * makes a value set on one thread visible to readers on other threads.
   */
  private static volatile boolean ourPrintMode = false;
  private static volatile boolean ourExportMode = false;

  public static boolean isPrintMode()
  {
    return ourPrintMode;
  }

  public static void setPrintMode(final boolean printMode)
  {
    ourPrintMode = printMode;
  }

  public static boolean isExportMode()
  {
    return ourExportMode;
  }

  public static void setExportMode(final boolean exportMode)
  {
    ourExportMode = exportMode;
  }

  /**
   * Asks whatever provider is registered on the view's component, so it returns null when none was
   * registered as well as when the provider has no value for the name.
   */
  @Nullable
  public static Object getData(Graph2DView view, String name)
  {
    DataProvider provider = DataManager.getDataProvider(view.getJComponent());
    return provider == null ? null : provider.getData(name);
  }

  /**
   * The fresh view has no provider yet, so addDataProvider builds a composite that holds the
   * default GRAPH provider followed by the given one.
   */
  public static Graph2DView createView(DataProvider dataProvider)
  {
    final Graph2DView graph2DView = GraphManager.getGraphManager().createGraph2DView();
    addDataProvider(graph2DView, dataProvider);
    return graph2DView;
  }

  /**
   * Repeated calls reuse an existing composite, so providers accumulate rather than replace each
   * other. A provider that is not a composite is wrapped so it stays reachable. The default GRAPH
   * provider is added only when nothing was registered before.
   */
  public static void addDataProvider(Graph2DView graph2DView, @NotNull DataProvider dataProvider)
  {
    final DataProvider oldDataProvider = DataManager.getDataProvider(graph2DView.getJComponent());
    final CompositeDataProvider compositeDataProvider;
    if (oldDataProvider == null) {
      compositeDataProvider = new CompositeDataProvider();
      compositeDataProvider.add(createDefaultGraphDataProvider(graph2DView));
    }
    else if (oldDataProvider instanceof CompositeDataProvider) {
      compositeDataProvider = (CompositeDataProvider) oldDataProvider;
    }
    else {
      compositeDataProvider = new CompositeDataProvider();
      compositeDataProvider.add(oldDataProvider);
    }
    compositeDataProvider.add(dataProvider);
    DataManager.registerDataProvider(graph2DView.getJComponent(), compositeDataProvider);
  }

  /**
   * Answers only the GRAPH key and reads the view's graph at query time, so it reflects a graph
   * that was set on the view later; every other key gets null.
   */
  private static DataProvider createDefaultGraphDataProvider(final Graph2DView graph2DView)
  {
    return new DataProvider()
    {

      @Nullable
      public Object getData(@NonNls String dataId)
      {
        if (GraphDataKeys.GRAPH.is(dataId)) {
          return graph2DView.getGraph2D();
        }
        return null;
      }
    };
  }

  /**
   * Keeps the nodes whose realizer reports selected, in node-array order; the list is empty when
   * nothing is selected.
   */
  public static List<Node> getSelectedNodes(final Graph2D graph)
  {
    return ContainerUtil.findAll(graph.getNodeArray(), new Condition<Node>()
    {

      public boolean value(final Node node)
      {
        return graph.getRealizer(node).isSelected();
      }
    });
  }

  /**
   * Same filter as getSelectedNodes, applied to edge realizers.
   */
  public static List<Edge> getSelectedEdges(final Graph2D graph)
  {
    return ContainerUtil.findAll(graph.getEdgeArray(), new Condition<Edge>()
    {

      public boolean value(final Edge edge)
      {
        return graph.getRealizer(edge).isSelected();
      }
    });
  }

  /**
   * The painter that draws through the renderer is put into a default configuration map and added
   * under the given name to the factory from GenericNodeRealizer.Statics, so the name lives in
   * that shared factory. The renderer is also kept as user data, which setRenderedNodeSizes
   * depends on.
   */
  public static NodeRealizer createNodeRealizer(@NonNls String configuration, NodeCellRenderer nodeCellRenderer)
  {
    final GenericNodeRealizer nodeRealizer = GraphManager.getGraphManager().createGenericNodeRealizer();

    final GenericNodeRealizer.Factory factory = GenericNodeRealizer.Statics.getFactory();
    final Map map = factory.createDefaultConfigurationMap();
    map.put(GenericNodeRealizer.Painter.class, GraphManager.getGraphManager().createNodeCellRendererPainter(nodeCellRenderer, NodeCellRendererPainter.USER_DATA_MAP));
    factory.addConfiguration(configuration, map);
    nodeRealizer.setConfiguration(configuration);
    nodeRealizer.setUserData(nodeCellRenderer);

    return nodeRealizer;
  }

  /**
   * Applies two independent checks in order. A generic realizer carrying a NodeCellRenderer takes
   * the preferred size of the component rendered in the unselected state. A closed group node
   * takes its label's width and keeps its current height. If both checks match, the group size is
   * set last and wins.
   */
  public static void setRenderedNodeSizes(final Graph2D graph, Graph2DView view, final Node node)
  {
    final NodeRealizer nodeRealizer = graph.getRealizer(node);
    if (nodeRealizer instanceof GenericNodeRealizer) {
      final GenericNodeRealizer realizer = (GenericNodeRealizer) nodeRealizer;
      final Object nodeCellRenderer = realizer.getUserData();
      if (nodeCellRenderer instanceof NodeCellRenderer) {
        final Dimension dimension = ((NodeCellRenderer) nodeCellRenderer).getNodeCellRendererComponent(view, nodeRealizer, null, false).getPreferredSize();
        graph.setSize(nodeRealizer.getNode(), GraphManager.getGraphManager().createYDimension(dimension.width, dimension.height));
      }
    }
    if (nodeRealizer instanceof GroupNodeRealizer) {
      final GroupNodeRealizer groupNodeRealizer = (GroupNodeRealizer) nodeRealizer;
      if (groupNodeRealizer.isGroupClosed()) {
        final NodeLabel label = groupNodeRealizer.getLabel();
        if (label != null) {
          graph.setSize(node, label.getWidth(), groupNodeRealizer.getHeight());
        }
      }
    }
  }

  /**
   * The builder argument is ignored; the result equals getCommonToolbarActions().
   */
  @Deprecated
  public static DefaultActionGroup getBasicToolbar(GraphBuilder graphBuilder)
  {
    return getCommonToolbarActions();
  }


  public static DefaultActionGroup getCommonToolbarActions()
  {
    // The action registered under this id must be a DefaultActionGroup; anything else makes the
    // cast throw ClassCastException.
    return (DefaultActionGroup) ActionManager.getInstance().getAction("Graph.DefaultGraphToolbar");
  }

  public static AnAction getCommonPopupActions()
  {
    return ActionManager.getInstance().getAction("Graph.DefaultGraphPopup");
  }

  /**
   * Pads the graph's bounding box by 20 on every side. For example, a box at (100, 50) of size 300
   * by 200 gives a world rectangle at (80, 30) of size 340 by 240.
   */
  public static void updateWorldRect(final Graph2DView view)
  {
    final Rectangle actualSize = getActualSize(view);
    int x = (int) actualSize.getX() - 20;
    int y = (int) actualSize.getY() - 20;
    int width = (int) actualSize.getWidth() + 40;
    int hight = (int) actualSize.getHeight() + 40;
    view.setWorldRect(x, y, width, hight);
  }

  public static Rectangle getActualSize(final Graph2DView view)
  {
    return view.getGraph2D().getBoundingBox();
  }

  /**
   * The background renderer is set on the overview once, when the builder is made, not per
   * structure view. Every view this builder creates shows the same overview component, never
   * navigates, does nothing on dispose or state calls, and exposes the empty model.
   */
  public static StructureViewBuilder createStructureViewBuilder(final Overview overview)
  {
    final DefaultBackgroundRenderer backgroundRenderer = GraphManager.getGraphManager().createDefaultBackgroundRenderer(overview);
    backgroundRenderer.setColor(UIUtil.getListBackground());
    overview.setBackgroundRenderer(backgroundRenderer);

    return new StructureViewBuilder()
    {
      @NotNull
      public StructureView createStructureView(final FileEditor fileEditor, @NotNull final Project project)
      {
        return new StructureView()
        {
          public FileEditor getFileEditor()
          {
            return fileEditor;
          }

          public boolean navigateToSelectedElement(final boolean requestFocus)
          {
            return false;
          }

          public JComponent getComponent()
          {
            return overview.getJComponent();
          }

          public void dispose()
          {
          }

          @NotNull
          public StructureViewModel getTreeModel()
          {
            return DUMMY_MODEL;
          }

          public void centerSelectedRow()
          {
          }

          public void restoreState()
          {
          }

          public void storeState()
          {
          }
        };
      }
    };
  }


  /**
   * Acts only when the object is equal to one of the data model's nodes. Its graph node is then
   * selected alone, with every other node deselected, and the view is centred on it. An object
   * absent from the model, or without a graph node, leaves the selection and view unchanged.
   */
  public static void navigateTo(Object node, GraphBuilder builder) {
    for (Object n : builder.getGraphDataModel().getNodes()) {
      if (n.equals(node)) {
        Node item = builder.getNode(node);
        if (item == null) return;
        for (Node nn : builder.getGraph().getNodeArray()) builder.getGraph().setSelected(nn, nn.equals(item));
        builder.getView().setCenter(builder.getGraph().getCenterX(item), builder.getGraph().getCenterY(item));
      }
    }
  }

  /**
   * Public shared instance; the structure views built here use the private DUMMY_MODEL, which has
   * the same empty behaviour.
   */
  public static final StructureViewModel MODEL = new DummyStructureViewModel();

  private static final StructureViewModel DUMMY_MODEL = new DummyStructureViewModel();

  /**
   * Model with no current editor element, listeners that are ignored, a root with no value or
   * children, and no groupers, sorters or filters.
   */
  private static class DummyStructureViewModel implements StructureViewModel
  {

    @Nullable
    public Object getCurrentEditorElement()
    {
      return null;
    }

    public void addEditorPositionListener(@NotNull FileEditorPositionListener listener)
    {
    }

    public void removeEditorPositionListener(@NotNull FileEditorPositionListener listener)
    {
    }

    public void addModelListener(@NotNull ModelListener modelListener)
    {
    }

    public void removeModelListener(@NotNull ModelListener modelListener)
    {
    }

    @Override
    @NotNull
    public StructureViewTreeElement getRoot()
    {
      // A new root element is created on each call; it has no value, cannot navigate, and has no
      // children, so the tree stays empty.
      return new StructureViewTreeElement()
      {
        public Object getValue()
        {
          return null;
        }

        public void navigate(final boolean requestFocus)
        {

        }

        public boolean canNavigate()
        {
          return false;
        }

        public boolean canNavigateToSource()
        {
          return false;
        }

        @NotNull
        public ItemPresentation getPresentation()
        {
          return null;
        }

        @NotNull
        public TreeElement[] getChildren()
        {
          return EMPTY_ARRAY;
        }
      };
    }

    public void dispose()
    {
    }

    public boolean shouldEnterElement(final Object element)
    {
      return false;
    }

    @NotNull
    public Grouper[] getGroupers()
    {
      return Grouper.EMPTY_ARRAY;
    }

    @NotNull
    public Sorter[] getSorters()
    {
      return Sorter.EMPTY_ARRAY;
    }

    @NotNull
    public Filter[] getFilters()
    {
      return Filter.EMPTY_ARRAY;
    }
  }

}
