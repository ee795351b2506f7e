/*
 * Renders Node.js interpreter references as list or combo-box cells in one reused panel, with the
 * name on the left taking the spare width and a smaller version label on the right, aligned on a
 * shared baseline. Each call clears and refills both labels. It resolves the reference against the
 * project and shows the text in error style when resolution finds no interpreter or validation
 * returns a message. It shows the cached version if there is one. Otherwise it starts a version
 * fetch, and once a version arrives it repaints only the cell that still shows the same reference.
 */
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType;
import com.intellij.javascript.nodejs.interpreter.local.NodeLocalInterpreterRefResolveResult;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ObjectUtils;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"UseJBColor", "unchecked"})
public class NodeJsInterpreterRenderer implements ListCellRenderer<NodeJsInterpreterRef> {

  private static final Logger LOG = Logger.getInstance(NodeJsInterpreterRenderer.class);

  // Shown in error style for the explicit no-interpreter entry, and as the resolve text of last
  // resort when nothing else applies.
  private static final String NO_INTERPRETER_TEXT = "No interpreter";
  private final SimpleColoredComponent myNameComp;
  private final SimpleColoredComponent myVersionComp;
  private final JPanel myPanel;
  private final Project myProject;

  // In compact mode the margin is 1 px on the sides and none vertically, the name gets a 1 px top
  // and bottom border, and the version label loses its border; otherwise the standard list-cell
  // side padding is used with 2 px above and below.
  public NodeJsInterpreterRenderer(@NotNull Project project, boolean compact) {
    myNameComp = new SimpleColoredComponent();
    myVersionComp = new SimpleColoredComponent();
    myPanel = new JPanel(new GridBagLayout());
    myProject = project;

    myNameComp.setOpaque(false);
    myVersionComp.setOpaque(false);
    JBInsets margin = compact
                    ? new JBInsets(0, 1, 0, 1)
                    : new JBInsets(2, UIUtil.getListCellHPadding(), 2, UIUtil.getListCellHPadding());
    myPanel.setBorder(IdeBorderFactory.createEmptyBorder(margin));
    myNameComp.setIpad(JBUI.emptyInsets());
    // The 10 px left pad keeps the version text apart from the end of the name.
    myVersionComp.setIpad(JBUI.insets(0, 10, 0, 0));
    if (compact) {
      adjustBorderHeight(myNameComp);
      myVersionComp.setMyBorder(null);
    }
    JPanel nameContainer = wrapInLeftRightJustifyingContainer(myNameComp);
    // Column 0 has weightx 1 and fills horizontally, so the name takes all the spare width, while
    // column 1 keeps its preferred size at the right; the BASELINE anchor lines up both texts.
    myPanel.add(nameContainer, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.BASELINE,
                                                      GridBagConstraints.HORIZONTAL, JBUI.emptyInsets(), 0, 0));
    myPanel.add(myVersionComp, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.BASELINE,
                                                      GridBagConstraints.NONE, JBUI.emptyInsets(), 0, 0));
  }

  public static void adjustBorderHeight(@NotNull SimpleColoredComponent component) {
    component.setMyBorder(new EmptyBorder(1, 0, 1, 0));
  }

  @NotNull
  private static JPanel wrapInLeftRightJustifyingContainer(@NotNull SimpleColoredComponent component) {
    // The wrapper reports the wrapped component's baseline, so the GridBagLayout BASELINE anchor
    // can align the name with the version label.
    JPanel container = new JPanel(new LeftRightJustifyingLayoutManager()) {
      @Override
      public int getBaseline(int width, int height) {
        return component.getBaseline(width, height);
      }
    };
    container.setBorder(JBUI.Borders.empty());
    container.setOpaque(false);
    container.add(component);
    return container;
  }

  @Override
  public Component getListCellRendererComponent(JList<? extends NodeJsInterpreterRef> list,
                                                NodeJsInterpreterRef value,
                                                int index,
                                                boolean isSelected,
                                                boolean cellHasFocus) {
    // The same components serve every cell, so text left from the previous call must be cleared
    // before anything is appended.
    myNameComp.clear();
    myVersionComp.clear();

    Font baseFont = list.getFont();
    myNameComp.setFont(baseFont);
    myVersionComp.setFont(UIUtil.getFont(UIUtil.FontSize.SMALL, baseFont));

    // The enabled state is applied to the whole panel tree, and only when it differs from the
    // list's.
    if (myPanel.isEnabled() != list.isEnabled()) {
      UIUtil.setEnabled(myPanel, list.isEnabled(), true);
    }

    // A null value returns the panel with both labels empty, and its colours are left as they
    // were.
    if (value == null) {
      return myPanel;
    }

    myPanel.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
    Color fg = isSelected ? list.getSelectionForeground() : list.getForeground();
    myNameComp.setForeground(fg);
    myVersionComp.setForeground(fg);
    customize(list, value, index, isSelected);
    return myPanel;
  }

  private void customize(@NotNull JList<? extends NodeJsInterpreterRef> list,
                         @NotNull NodeJsInterpreterRef interpreterRef,
                         int index,
                         boolean isSelected) {
    // The sentinel entry gets fixed error text and skips resolution entirely.
    if (interpreterRef.equals(NodeJsInterpreterField.NO_INTERPRETER_REF)) {
      myNameComp.append(NO_INTERPRETER_TEXT, SimpleTextAttributes.ERROR_ATTRIBUTES);
      return;
    }

    NodeInterpreterRefResolveResult resolveResult = interpreterRef.resolveResult(myProject);
    NodeJsInterpreter interpreter = resolveResult != null ? resolveResult.getInterpreter() : null;
    Ref<SemVer> versionRef = interpreter != null ? interpreter.getCachedVersion() : null;

    String tooltip = null;
    // Validation runs only for local or WSL interpreters whose cached version lookup produced no
    // version. Its message becomes the tooltip and marks the interpreter invalid; a null message
    // keeps it valid.
    if (versionRef != null && versionRef.isNull() && (interpreter instanceof NodeJsLocalInterpreter || interpreter instanceof WslNodeInterpreter)) {
      tooltip = interpreter.validate(null);
    }
    myPanel.setToolTipText(tooltip);
    boolean isInterpreterValid = interpreter != null && tooltip == null;
    // Constant refs show only the interpreter's own name. Other refs show a label (Project, node
    // or the ref name), then two spaces and the resolved target in gray, regular when selected, or
    // in error style when invalid.
    if (interpreterRef.isConstantRef()) {
      if (interpreter != null) {
        myNameComp.append(interpreter.getPresentableName(),
                          isInterpreterValid ? SimpleTextAttributes.REGULAR_ATTRIBUTES
                                             : SimpleTextAttributes.ERROR_ATTRIBUTES);
      }
      else {
        myNameComp.append(interpreterRef.getReferenceName() + " (not found)", SimpleTextAttributes.ERROR_ATTRIBUTES);
      }
    }
    else {
      myNameComp.append(getPresentableRefName(interpreterRef));
      String presentableResolveText = getPresentableResolveText(interpreterRef, resolveResult);
      myNameComp.append("  " + presentableResolveText,
                        !isInterpreterValid
                        ? SimpleTextAttributes.ERROR_ATTRIBUTES
                        : isSelected ? SimpleTextAttributes.REGULAR_ATTRIBUTES
                                     : SimpleTextAttributes.GRAY_ATTRIBUTES);
    }
    // A non-null versionRef means the cache was consulted: the version is shown if present, and
    // nothing is shown if the cache holds null. A null versionRef with an interpreter means no
    // lookup has happened yet.
    if (versionRef != null) {
      SemVer version = versionRef.get();
      if (version != null) {
        addVersion(version, isSelected);
      }
    }
    else if (interpreter != null) {
      // version is not cached yet: fetch it and repaint the cell once it is known
      ModalityState modalityState = ModalityState.current();
      interpreter.fetchVersion(version -> {
        // A null version schedules no repaint, so the cell keeps showing no version text.
        if (version != null) {
          ApplicationManager.getApplication().invokeLater(
            () -> scheduleRepaint(list, interpreterRef, index), modalityState);
        }
      });
    }
  }

  @NotNull
  private String getPresentableResolveText(@NotNull NodeJsInterpreterRef interpreterRef,
                                           @Nullable NodeInterpreterRefResolveResult resolveResult) {
    // For the project ref whose configured ref is itself not constant, the text becomes that ref's
    // name followed by its resolved text in parentheses, built from the project ref's own resolve
    // result.
    if (interpreterRef.isProjectRef()) {
      NodeJsInterpreterRef projectValueRef = NodeJsInterpreterManager.getInstance(myProject).getInterpreterRef();
      if (!projectValueRef.isConstantRef()) {
        return projectValueRef.getReferenceName() +
               " (" + getNonProjectRefPresentableResolveText(projectValueRef, resolveResult) + ")";
      }
    }
    return getNonProjectRefPresentableResolveText(interpreterRef, resolveResult);
  }

  @NotNull
  private static String getNonProjectRefPresentableResolveText(@NotNull NodeJsInterpreterRef ref,
                                                               @Nullable NodeInterpreterRefResolveResult resolveResult) {
    NodeJsInterpreter interpreter = resolveResult != null ? resolveResult.getInterpreter() : null;
    NodeLocalInterpreterRefResolveResult localResolveResult = ObjectUtils.tryCast(resolveResult, NodeLocalInterpreterRefResolveResult.class);
    // When resolution went through a node version file, the text is the file name, an arrow, then
    // the interpreter name. If no interpreter was found it is the trimmed file content plus " not
    // found"; for example, content " 18\n" gives "... → 18 not found".
    if (localResolveResult != null && localResolveResult.getNodeVersionFileName() != null) {
      String nodeVersionFileText = localResolveResult.getNodeVersionFileName() + " " + UIUtil.rightArrow() + " ";
      if (interpreter != null) {
        return nodeVersionFileText + interpreter.getPresentableName();
      }
      return nodeVersionFileText + StringUtil.notNullize(localResolveResult.getNodeVersionFileContent()).trim() + " not found";
    }
    if (interpreter != null) {
      return interpreter.getPresentableName();
    }
    // The PATH variable is written in the platform's own syntax.
    if (NodeJsLocalInterpreterType.isNodeFromPathRef(ref)) {
      return "No executable found in " + (SystemInfo.isWindows ? "%PATH%" : "$PATH");
    }
    return NO_INTERPRETER_TEXT;
  }

  private static void scheduleRepaint(@NotNull JList<? extends NodeJsInterpreterRef> list,
                                      @NotNull NodeJsInterpreterRef interpreterRef,
                                      int index) {
    // A hidden list needs no repaint.
    if (!list.isVisible()) {
      return;
    }
    ListModel listModel = list.getModel();
    // index -1 means the combo box's selected item is being rendered
    if (index == -1) {
      // The combo model repaints only if its selected element still matches this ref, since the
      // selection may have changed while the version was fetched.
      if (listModel instanceof NodeJsInterpreterField.NodeJsInterpreterComboBoxModel) {
        ((NodeJsInterpreterField.NodeJsInterpreterComboBoxModel)listModel).repaintSelectedElementIfMatches(interpreterRef);
      }
      else {
        LOG.warn("Expected ListModel class: " + NodeJsInterpreterField.NodeJsInterpreterComboBoxModel.class
                 + ", actual: " + listModel.getClass());
      }
    }
    else if (0 <= index && index < listModel.getSize()) {
      Object value = listModel.getElementAt(index);
      if (value == interpreterRef) {
        list.repaint(list.getCellBounds(index, index));
      }
    }
  }

  private void addVersion(@NotNull SemVer version, boolean isSelected) {
    // Same colouring rule as the resolve text: gray normally, regular when selected.
    SimpleTextAttributes attrs = isSelected ? SimpleTextAttributes.REGULAR_ATTRIBUTES : SimpleTextAttributes.GRAY_ATTRIBUTES;
    myVersionComp.append(version.getRawVersion(), attrs);
  }

  @NotNull
  private static String getPresentableRefName(@NotNull NodeJsInterpreterRef interpreterRef) {
    // Short labels for the project ref and the node-from-PATH ref; any other ref falls back to its
    // reference name.
    if (interpreterRef.isProjectRef()) {
      return "Project";
    }
    if (NodeJsLocalInterpreterType.isNodeFromPathRef(interpreterRef)) {
      return "node";
    }
    return interpreterRef.getReferenceName();
  }
}
