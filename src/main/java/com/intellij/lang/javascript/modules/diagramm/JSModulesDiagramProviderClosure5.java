/*
 * Presentation model for the JS module dependency diagram. It keeps the category set fixed,
 * supplies a custom node renderer and takes tooltips from nodes and structural edges.
 * customizeSettings runs the base settings, enables the ALL category, then picks a balloon
 * message. The introductory message shows until the persisted flag "js.modules.notification.shown"
 * is set; after that, a different message shows only when the data model has no nodes. A flag on
 * the provider keeps more than one balloon from being open at once.
 */
package com.intellij.lang.javascript.modules.diagramm;

import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramProvider;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.graph.view.EditMode;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.ui.GotItMessage;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.uml.core.renderers.DefaultUmlRenderer;
import com.intellij.uml.presentation.DiagramPresentationModelImpl;
import com.intellij.util.ui.update.UiNotifyConnector;

import javax.swing.JComponent;

class JSModulesDiagramProviderClosure5 extends DiagramPresentationModelImpl {
  final JSModulesDiagramProvider provider;

  JSModulesDiagramProviderClosure5(JSModulesDiagramProvider provider, Graph2D graph, Project project, DiagramProvider diagramProvider) {
    super(graph, project, diagramProvider);
    this.provider = provider;
  }

  /**
   * Returning false keeps the category set fixed, and customizeSettings enables ALL instead.
   */
  public boolean allowChangeVisibleCategories() {
    return false;
  }

  @Override
  public void customizeSettings(Graph2DView view, EditMode editMode) {
    super.customizeSettings(view, editMode);
    getPresentation().setCategoryEnabled(JSModulesDiagramProvider.ALL, true);

    JComponent contextComponent = getBuilder().getView().getJComponent();

    if (!PropertiesComponent.getInstance().isTrueValue("js.modules.notification.shown")) {
      showGotItMessage(contextComponent, JSBundle.message("javascript.module.dependencies.got.it.text"));
    } else if (getBuilder().getDataModel().getNodes().size() == 0) {
      showGotItMessage(contextComponent, JSBundle.message("javascript.module.dependencies.empty.got.it.text"));
    }
  }

  /**
   * The balloon is anchored to the component's south-east corner, so it waits until the component
   * is first shown. The callback clears the provider flag and persists the shown flag, so later
   * openings only ever show the empty-diagram message. Tying the balloon to the builder as its
   * disposable closes it when the builder goes away.
   */
  private void showGotItMessage(JComponent contextComponent, final String text) {
    UiNotifyConnector.doWhenFirstShown(contextComponent, () -> {
      if (provider.myGotItMessageActive) {
        return;
      }

      provider.myGotItMessageActive = true;

      GotItMessage.createMessage(JSBundle.message("javascript.module.dependencies.got.it.title"), text)
        .setCallback(() -> {
          provider.myGotItMessageActive = false;
          PropertiesComponent.getInstance().setValue("js.modules.notification.shown", true);
        })
        .setDisposable(getBuilder())
        .show(RelativePoint.getSouthEastOf(contextComponent), Balloon.Position.below);
    });
  }

  @Override
  public DefaultUmlRenderer getRenderer() {
    // Created lazily on first request and cached in myRenderer, so the same renderer and
    // modification tracker are reused.
    if (myRenderer == null) {
      myRenderer = new JSModulesDiagramRenderer(this, getBuilder(), createModificationTracker());
    }
    return myRenderer;
  }

  @Override
  public String getNodeTooltip(DiagramNode o) {
    return o.getTooltip();
  }

  @Override
  public String getEdgeTooltip(DiagramEdge edge) {
    // Edges that are not structural fall back to the base tooltip.
    return edge instanceof JSStructuralUiEdge ? ((JSStructuralUiEdge)edge).getTooltip() : super.getEdgeTooltip(edge);
  }
}
