/*
 * Static helpers for the module diagram. They build short labels and tooltips for files and
 * structural items, recognise http-style URLs, and read the selected nodes from an action's
 * diagram builder. They also show a list popup that navigates to a main element or one of its
 * children. The tooltip and renderer code use startsWithHttpProtocol to tell unresolved URL
 * imports from missing modules.
 */
package com.intellij.lang.javascript.modules.diagramm;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramNode;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.graph.GraphUtil;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Trinity;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.components.JBList;
import com.intellij.uml.UmlGraphBuilder;
import com.intellij.util.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSModulesDiagramUtils {
  /**
   * Key under which actions find the diagram builder in their data context; getSelectedNodes reads
   * it.
   */
  public static final DataKey<DiagramBuilder> DIAGRAM_BUILDER = DataKey.create("JS.Diagram.Builder");

  /**
   * Labels follow these cases. A node core module file a.js gives "a.js (node.js)". A file
   * directly in library folder lib gives "lib/a.js", and one nested deeper gives "lib/.../a.js". A
   * file directly in the project base directory gives just "a.js". Any other file gives
   * "parent/a.js", or "a.js" when it has no parent.
   */
  public static String getFileNamePart(@NotNull final PsiFile file) {
    if (NodeCoreLibraryManager.getInstance(file.getProject()).isCoreModuleLibraryFile(file.getVirtualFile())) {
      return file.getName() + " (node.js)";
    }

    VirtualFile fileLibraryFolder = JSLibraryUtil.getLibraryFolder(file.getVirtualFile());
    VirtualFile fileFolder = file.getVirtualFile().getParent();

    if (fileLibraryFolder != null) {
      if (fileLibraryFolder.equals(fileFolder)) {
        return fileLibraryFolder.getName() + "/" + file.getName();
      }
      else {
        return fileLibraryFolder.getName() + "/.../" + file.getName();
      }
    }
    else if (file.getProject().getBaseDir().equals(fileFolder)) {
      return file.getName();
    }
    else {
      return (fileFolder == null ? "" : fileFolder.getName() + "/") + file.getName();
    }
  }

  @Nullable
  public static String getJSStructuralItemTooltip(JSStructuralDiagramItem item) {
    if (item.getElementPointer() == null) {
      if (JSModulesDiagramUtils.startsWithHttpProtocol(item.getName())) {
        return item.getName();
      }
      else {
        return item.getName() + " (not found)";
      }
    }
    else {
      final PsiElement element = item.getElementPointer().getElement();

      if (element == null || !element.isValid()) {
        return item.getName();
      }

      if (!item.isFile()) {
        return item.getName() + " (" + element.getContainingFile().getVirtualFile().getPath() + ")";
      }
      else {
        return element.getContainingFile().getVirtualFile().getPath();
      }
    }
  }

  public static boolean startsWithHttpProtocol(@NotNull String s) {
    int i = s.indexOf("://");
    return i > 0 && s.substring(0, i).startsWith("http");
  }

  @Nullable
  public static List<DiagramNode> getSelectedNodes(final AnActionEvent e) {
    final DiagramBuilder builder = e.getData(DIAGRAM_BUILDER);

    if (builder != null && !builder.getGraph().isSelectionEmpty()) {
      final UmlGraphBuilder umlGraphBuilder = (UmlGraphBuilder)builder.getGraph().getDataProvider("GRAPH_BUILDER").get(null);
      return new ArrayList<>(GraphUtil.getSelectedNodes(umlGraphBuilder));
    }

    return null;
  }

  public static void showMembersSelectionPopup(@NotNull final String mainName,
                                               @Nullable final SmartPsiElementPointer mainPointer,
                                               @Nullable final Icon mainIcon,
                                               @NotNull final List<? extends Trinity<String, SmartPsiElementPointer, Icon>> children,
                                               @NotNull DataContext dc) {
    // Row 0 is the main name and row i ≥ 1 is children.get(i - 1); both the cell renderer and the
    // chosen-item callback rely on this offset.
    List<Object> objects = new ArrayList<>();

    objects.add(mainName);

    for (Trinity<String, SmartPsiElementPointer, Icon> node : children) {
      objects.add(node.getFirst());
    }

    final JBList list = new JBList();
    list.setListData(ArrayUtil.toObjectArray(objects));

    list.setCellRenderer(new ColoredListCellRenderer() {
      protected void customizeCellRenderer(@NotNull JList list, Object value, int index, boolean selected, boolean hasFocus) {

        // Because of the one-row offset, children.size() is the last valid row index.
        if ((index < 0) || (index > children.size())) return;

        if (index == 0) {
          setIcon(mainIcon);
        }
        else {
          final Trinity<String, SmartPsiElementPointer, Icon> trinity = children.get(index-1);
          setIcon(trinity.getThird());
        }

        append(value.toString());
      }
    });

    JBPopupFactory.getInstance().createListPopupBuilder(list)
      .setTitle("Select Navigation Target")
      .setItemChoosenCallback(() -> {
        final int selectedIndex = list.getSelectedIndex();

        if (selectedIndex >= 0) {
          // For example, choosing row 2 navigates to children.get(1)'s pointer; a null pointer
          // does nothing.
          final SmartPsiElementPointer selectedPointer = selectedIndex == 0 ? mainPointer : children.get(selectedIndex - 1).getSecond();

          if (selectedPointer != null) {
            final PsiElement element = selectedPointer.getElement();
            // Implicit elements use their text offset, and other elements use the start of their
            // text range. If the pointer no longer resolves, navigation goes to offset 0 of the
            // pointer's file.
            int startOffset = element == null ? 0 : (element instanceof JSImplicitElement ? element.getTextOffset() : element.getTextRange().getStartOffset());

            PsiNavigationSupport.getInstance().createNavigatable(
              CommonDataKeys.PROJECT.getData(dc), selectedPointer.getVirtualFile(), startOffset
            ).navigate(true);
          }
        }
      })
      .createPopup()
      .showInBestPositionFor(dc);
  }
}
