/*
 * Sets each module node's border colour from how well its item resolved, then hands the node to
 * the base renderer. The default border is gray. Red marks an out-of-scope item that has no
 * element pointer and whose name is not an http-style URL. Black marks an in-scope item whose
 * containing file is not a probable library file.
 */
package com.intellij.lang.javascript.modules.diagramm;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramNode;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.openapi.graph.view.NodeRealizer;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiFile;
import com.intellij.ui.Gray;
import com.intellij.ui.JBColor;
import com.intellij.uml.core.renderers.DefaultUmlRenderer;
import com.intellij.util.ui.JBUI;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

class JSModulesDiagramRenderer extends DefaultUmlRenderer {
  final JSModulesDiagramProviderClosure5 presentationModel;

  JSModulesDiagramRenderer(JSModulesDiagramProviderClosure5 presentationModel, DiagramBuilder builder, ModificationTracker tracker) {
    super(builder, tracker);
    this.presentationModel = presentationModel;
  }

  @Override
  public void tuneNode(NodeRealizer realizer, JPanel wrapper) {
    Border border = JBUI.Borders.customLine(Gray._190);
    // The node object is looked up through the presentation model's builder, and only structural
    // nodes get a coloured border.
    DiagramNode nodeObject = presentationModel.getBuilder().getNodeObject(realizer.getNode());

    if (nodeObject instanceof JSStructuralUiNode) {
      JSStructuralDiagramItem item = ((JSStructuralUiNode)nodeObject).getIdentifyingElement();

      if (!item.isInScope()) {
        if (item.getElementPointer() == null &&
            !JSModulesDiagramUtils.startsWithHttpProtocol(item.getName())) {
          border = JBUI.Borders.customLine(JBColor.red);
        }
      }
      else {
        // An in-scope item with no pointer also keeps gray, because psiFile stays null.
        PsiFile psiFile = item.getElementPointer() != null ? item.getElementPointer().getContainingFile() : null;

        // library files keep the gray border
        if (psiFile != null && !JSLibraryUtil.isProbableLibraryFile(psiFile.getVirtualFile())) {
          border = JBUI.Borders.customLine(JBColor.black);
        }
      }
    }

    wrapper.setBorder(border);
    
    // The parent's border is cleared so that only the wrapper's coloured line is drawn.
    if (wrapper.getParent() instanceof JComponent) {
      ((JComponent)wrapper.getParent()).setBorder(JBUI.Borders.empty());
    }

    // The base renderer runs after the border is set.
    super.tuneNode(realizer, wrapper);
  }
}
