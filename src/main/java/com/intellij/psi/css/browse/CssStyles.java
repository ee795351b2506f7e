/*
 * Shows the CSS declarations that apply to one XML tag as a two-column tree table of property name
 * and value, inside a vertically scrolling panel with a small toolbar. The constructor builds the
 * panel and the toolbar actions once; each call to setTag asks the resolver for declarations,
 * groups them by canonical property name in buildModel and replaces the table model. The first
 * declaration for each property becomes a top-level row, and later ones become its children, which
 * StylesNameRenderer draws struck through. The toolbar actions and the selection methods all read
 * the shared fields myCurrentTag and myTreeTable, which dispose clears.
 */
package com.intellij.psi.css.browse;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.ui.ComponentWithActions;
import com.intellij.pom.Navigatable;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.css.impl.util.table.CssDescriptorsUtil;
import com.intellij.psi.css.resolve.CssResolver;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.treeStructure.treetable.ListTreeTableModel;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.ui.treeStructure.treetable.TreeTableModel;
import com.intellij.ui.treeStructure.treetable.TreeTableTree;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssStyles implements ComponentWithActions, Disposable {
  private CssResolver myResolver;
  /**
   * Always null, so buildModel passes a null stylesheet to the resolver on every setTag.
   */
  private static final String myCurrentStylesheet = null;
  private final JComponent myComponent;
  private XmlTag myCurrentTag;
  private TreeTable myTreeTable;
  private final ActionGroup myActionGroup;

  public CssStyles(@NotNull CssResolver resolver) {
    myResolver = resolver;
    // init must run before initActions, because the expand and collapse actions read myTreeTable
    // when they fire.
    myComponent = init();

    myActionGroup = initActions();
  }

  public ActionGroup getToolbarActions() {
    return myActionGroup;
  }

  public JComponent getSearchComponent() {
    return null;
  }

  public String getToolbarPlace() {
    return ActionPlaces.UNKNOWN;
  }

  public JComponent getToolbarContextComponent() {
    return null;
  }

  @NotNull
  private ActionGroup initActions() {
    final DefaultActionGroup group = new DefaultActionGroup();
    final AnAction navigateTo = new AnAction(CssBundle.message("css.browser.actions.navigate.to.tag"),
                                             CssBundle.message("css.browser.actions.navigate.to.tag.description"),
                                             AllIcons.Actions.Preview) {
      public void actionPerformed(@NotNull AnActionEvent e) {
        // The tag can go invalid after setTag stored it, so validity is checked again at click
        // time; an invalid tag or one that is not Navigatable makes the click do nothing.
        if (myCurrentTag != null && myCurrentTag.isValid() && myCurrentTag instanceof Navigatable) {
          ((Navigatable)myCurrentTag).navigate(true);
        }
      }
    };
    group.add(navigateTo);
    group.addSeparator();
    group.add(new AnAction(
      CssBundle.message("css.browser.actions.expand.styles"),
      CssBundle.message("css.browser.actions.expand.styles"),
      AllIcons.Actions.Expandall) {
      public void actionPerformed(@NotNull AnActionEvent e) {
        TreeUtil.expandAll(myTreeTable.getTree());
      }
    });
    group.add(new AnAction(
      CssBundle.message("css.browser.actions.collapse.styles"),
      CssBundle.message("css.browser.actions.collapse.styles"),
      AllIcons.Actions.Collapseall) {
      public void actionPerformed(@NotNull AnActionEvent e) {
        TreeUtil.collapseAll(myTreeTable.getTree(), 0);
      }
    });

    return group;
  }

  private JComponent init() {
    // Until the first setTag the table holds an empty root and no columns, so it shows nothing.
    myTreeTable = new TreeTable(new ListTreeTableModel(new DefaultMutableTreeNode(), ColumnInfo.EMPTY_ARRAY));
    myTreeTable.setTableHeader(null);
    return ScrollPaneFactory.createScrollPane(myTreeTable, ScrollPaneFactory.VERTICAL_SCROLLBAR_AS_NEEDED,
                                              ScrollPaneFactory.HORIZONTAL_SCROLLBAR_NEVER);
  }

  private void updateCombobox() {
    if (myCurrentTag != null && myCurrentTag.isValid()) {
      String[] stylesheets = myResolver.resolveStyleSheetNames((XmlFile)myCurrentTag.getContainingFile());
      ArrayList<String> stylesheetList = new ArrayList<String>();

      stylesheetList.add("default");
      ContainerUtil.addAll(stylesheetList, stylesheets);
    }
  }

  /**
   * After this the listener methods below do nothing, since they skip a null table.
   */
  public void dispose() {
    myTreeTable = null;
    myResolver = null;
    myCurrentTag = null;
  }

  public void addListSelectionListener(@NotNull ListSelectionListener listener) {
    if (myTreeTable != null) myTreeTable.getSelectionModel().addListSelectionListener(listener);
  }

  public void removeListSelectionListener(@NotNull ListSelectionListener listener) {
    if (myTreeTable != null) myTreeTable.getSelectionModel().removeListSelectionListener(listener);
  }

  /**
   * An invalid tag is ignored and the previously shown tag and model stay in place.
   */
  public void setTag(@NotNull final XmlTag tag) {
    if (!tag.isValid()) {
      return;
    }

    myCurrentTag = tag;

    updateCombobox();
    // A fresh model is built on each call, so tree expansion from the previous tag is not kept.
    myTreeTable.setModel(buildModel(tag, myCurrentStylesheet));
    // The root is an empty placeholder node, so it is hidden and its children, one per property,
    // show as top-level rows with expand handles.
    myTreeTable.setRootVisible(false);
    TreeTableTree tree = myTreeTable.getTree();
    tree.setShowsRootHandles(true);
    tree.setCellRenderer(new StylesNameRenderer());
    TableColumnModel columnModel = myTreeTable.getColumnModel();
    TableColumn c = columnModel.getColumn(0);
    // Setting width, max and min to the same value pins the name column at 200 pixels, and the
    // value column takes the rest of the width.
    c.setWidth(200);
    c.setMaxWidth(200);
    c.setMinWidth(200);
  }

  private TreeTableModel buildModel(@NotNull XmlTag tag, @Nullable String stylesheet) {
    // Only the tag's own containing file is passed as the file to search.
    CssDeclaration[] declarations = myResolver.resolve(tag, new XmlFile[]{(XmlFile)tag.getContainingFile()}, stylesheet);
    // LinkedHashMap keeps properties in the order they are first met, so resolver order decides
    // the row order and which declaration comes first in each list.
    LinkedHashMap<String, List<CssDeclaration>> name2decls = new LinkedHashMap<String, List<CssDeclaration>>();
    for (final CssDeclaration decl : declarations) {
      final String propertyName = CssDescriptorsUtil.getCanonicalPropertyName(decl);
      List<CssDeclaration> decls = name2decls.get(propertyName);
      if (decls == null) {
        name2decls.put(propertyName, decls = new ArrayList<CssDeclaration>());
      }
      decls.add(decl);
    }

    // These are appended after the resolved ones, so in any list that also holds a resolved
    // declaration they can only become children, never the top-level entry. For example, resolved
    // [color A, margin B, color C] plus tag-defined [color D] gives color -> [A, C, D] and margin
    // -> [B].
    final CssDeclaration[] unusedDeclarations = CssUtil.getCssDeclarationsDefinedForTag(tag);

    for (int i = 0; i < unusedDeclarations.length; i++) {
      final CssDeclaration unusedDeclaration = unusedDeclarations[i];
      final String propertyName = CssDescriptorsUtil.getCanonicalPropertyName(unusedDeclaration);
      List<CssDeclaration> l = name2decls.get(propertyName);
      if (l == null) name2decls.put(propertyName, l = new ArrayList<CssDeclaration>());
      l.add(unusedDeclaration);
    }

    final DefaultMutableTreeNode root = new DefaultMutableTreeNode();

    // the first declaration per property is the applied one, the others become its children
    for (String name : name2decls.keySet()) {
      List<CssDeclaration> decls = name2decls.get(name);
      if (decls == null) continue;
      // Each list has at least one entry because a list is only created just before its first add.
      CssDeclaration applied = decls.get(0);
      DefaultMutableTreeNode declNode = new DefaultMutableTreeNode(applied);
      if (decls.size() > 1) {
        for (int i = 1; i < decls.size(); i++) {
          CssDeclaration ignored = decls.get(i);
          // Comparison is by reference, so the same declaration object listed twice is not
          // repeated under itself, while an equal but distinct object is still added. With color
          // -> [A, C, D], the node for A gets children C and D.
          if (applied != ignored) declNode.add(new DefaultMutableTreeNode(decls.get(i)));
        }
      }
      root.add(declNode);
    }
    return new ListTreeTableModel(root, getColumnInfos());
  }

  /**
   * Column zero reports TreeTableModel.class, which makes the TreeTable draw the tree and its
   * renderer in that column.
   */
  private static ColumnInfo[] getColumnInfos() {
    return new ColumnInfo[]{new ColumnInfo("name") {
      public Object valueOf(Object o) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)o;
        Object userObject = node.getUserObject();
        if (userObject instanceof CssDeclaration) {
          CssDeclaration declaration = (CssDeclaration)userObject;
          // A declaration that has become invalid since the model was built yields null rather
          // than a name.
          return declaration.isValid() ? CssDescriptorsUtil.getCanonicalPropertyName(declaration) : null;
        }
        return null;
      }

      public Class getColumnClass() {
        return TreeTableModel.class;
      }
    }, new ColumnInfo("value") {
      public Object valueOf(Object o) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)o;
        Object userObject = node.getUserObject();
        if (userObject instanceof CssDeclaration) {
          final CssTermList value = ((CssDeclaration)userObject).getValue();
          // A declaration with no value gives a null cell instead of empty text.
          return value != null ? value.getText() : null;
        }
        return null;
      }
    }};
  }

  @NotNull
  public JComponent getComponent() {
    return myComponent;
  }

  public boolean isContentBuiltIn() {
    return false;
  }

  @Nullable
  public CssDeclaration getSelectedItem() {
    // With no selection the row is -1, getPathForRow returns null for it, and the result is null.
    return getDeclarationAt(myTreeTable.getSelectedRow());
  }

  @Nullable
  public CssDeclaration getDeclarationAt(int firstIndex) {
    TreePath path = myTreeTable.getTree().getPathForRow(firstIndex);
    if (path != null) {
      Object o = path.getLastPathComponent();
      if (o instanceof DefaultMutableTreeNode) {
        // The hidden root is the only node without a declaration, so each visible row casts
        // cleanly.
        return ((CssDeclaration)((DefaultMutableTreeNode)o).getUserObject());
      }
    }
    return null;
  }

  private static class StylesNameRenderer extends DefaultTreeCellRenderer {
    private boolean myStrikeout;

    @NotNull
    public Component getTreeCellRendererComponent(@NotNull JTree tree,
                                                  Object value,
                                                  boolean selected,
                                                  boolean expanded,
                                                  boolean leaf,
                                                  int row,
                                                  boolean hasFocus) {
      Component result = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      // The renderer is shared across rows, so the flag is reset for every cell before it is
      // decided.
      myStrikeout = false;
      if (value instanceof DefaultMutableTreeNode) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
        Object o = node.getUserObject();
        if (o instanceof CssDeclaration) {
          final TreeNode parent = node.getParent();
          // overridden declarations sit under the applied one and are struck out
          if (!selected && parent instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode)parent).getUserObject() != null) {
            myStrikeout = true;
          }
          setText(CssDescriptorsUtil.getCanonicalPropertyName((CssDeclaration)o));
        }
      }
      // The icon is cleared after super set it, so rows show text only.
      setIcon(null);
      return result;
    }

    public void paint(@NotNull final Graphics g) {
      super.paint(g);
      if (myStrikeout) {
        Dimension size = getSize();
        Dimension prefSize = getPreferredSize();
        // The line stops at the end of the text, or at the cell edge if the cell is narrower than
        // the text.
        int width = Math.min(size.width, prefSize.width);
        // The line starts after any icon and its gap. Because the icon is cleared above, it starts
        // at x = 0 here.
        int iconWidth = 0;
        final Icon icon = getIcon();
        if (icon != null) {
          iconWidth = icon.getIconWidth();
          iconWidth += getIconTextGap();
        }
        g.setColor(getForeground());
        // The line is drawn at half the cell height in the current text color. For a cell 16
        // pixels high it runs along y = 8.
        UIUtil.drawLine(g, iconWidth, size.height / 2, width, size.height / 2);
      }
    }
  }
}
