/*
 * Chooses diagram colors for JSStructuralDiagramItem nodes and JSStructuralUiEdge edges, and
 * defers to the base manager for other node elements. Header colors come from one of three
 * generators on the JSStructuralDiagramModel. The generator is picked by scope and by whether the
 * item's file looks like a library file, and it is keyed by the module prefix of the item's name.
 */
package com.intellij.lang.javascript.modules.diagramm;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramColorManagerBase;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.psi.PsiFile;
import com.intellij.ui.Gray;
import com.intellij.ui.JBColor;
import com.intellij.ui.LightColors;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

class JSDiagramColorManager extends DiagramColorManagerBase {

  /**
   * Shared instance. The class keeps no state of its own.
   */
  public static final JSDiagramColorManager INSTANCE = new JSDiagramColorManager();

  @NotNull
  @Override
  public Color getNodeHeaderBackground(@NotNull DiagramBuilder builder, @NotNull DiagramNode node, Object element) {
    if (element instanceof JSStructuralDiagramItem) {
      // Assumes the builder's data model is a JSStructuralDiagramModel. Any other model makes this
      // cast fail.
      final JSStructuralDiagramModel model = (JSStructuralDiagramModel)builder.getDataModel();
      String name = ((JSStructuralDiagramItem)element).getName();
      int idx = name.indexOf("/");
      // The prefix is the text before the first slash, so "lodash/map" gives "lodash". A name with
      // no slash, or one starting with a slash (index 0), gives an empty key.
      String module = idx > 0 ? name.substring(0, idx) : "";
      Color color;
      // Out-of-scope items, and in-scope items without an element pointer, both fall to the gray
      // generator.
      if (((JSStructuralDiagramItem)element).isInScope() && ((JSStructuralDiagramItem) element).getElementPointer() != null) {
        final PsiFile file = ((JSStructuralDiagramItem)element).getElementPointer().getContainingFile();
        // A pointer whose file cannot be resolved counts as in-project rather than library.
        if (file != null && JSLibraryUtil.isProbableLibraryFile(file.getVirtualFile())) {
          color = model.getColoredGenerator().generate(module);
        } else {
          color = model.getInProjectGenerator().generate(module);
        }
      }
      else {
        color = model.getGrayGenerator().generate(module);
      }
      return color;
    }
    return super.getNodeHeaderBackground(builder, node, element);
  }

  @NotNull
  public Color getEdgeColor(@NotNull DiagramBuilder builder, @NotNull DiagramEdge edge) {
    if (edge instanceof JSStructuralUiEdge) {
      // A null edge color falls through to gray, as do edges of any other type.
      final Color color = ((JSStructuralUiEdge)edge).getColor();
      if (color != null) {
        return color;
      }
    }
    return JBColor.gray;
  }

  @NotNull
  @Override
  public Color getNodeBackground(@NotNull DiagramBuilder builder, @NotNull DiagramNode node, Object element, boolean selected) {
    if (element instanceof JSStructuralDiagramItem) {
      // Child items always get a white body. Only top-level items are tinted, yellow when in scope
      // and light gray otherwise.
      if (((JSStructuralDiagramItem)element).getParent() != null) {
          return JBColor.WHITE;
      }
      return ((JSStructuralDiagramItem)element).isInScope() ? LightColors.YELLOW : Gray._250;
    }
    return super.getNodeBackground(builder, node, element, selected);
  }
}
