/*
 * Reports webpack configuration problems in JavaScript files by checking their elements against a
 * JSON schema, and lets the user list file name masks whose files are exempt. createVisitor only
 * acts on JS files the JSON schema service applies to. For each element it asks the webpack schema
 * provider for a schema file, loads the schema object once per visitor and runs a compliance
 * checker on the element. The mask list mySkippedFiles is read by isSuppressedFor and edited in
 * place by the options table built in createOptionsPanel.
 */
package com.intellij.lang.javascript.frameworks.webpack;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.table.TableView;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.ListTableModel;
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker;
import com.jetbrains.jsonSchema.ide.JsonSchemaService;
import com.jetbrains.jsonSchema.impl.JsonComplianceCheckerOptions;
import com.jetbrains.jsonSchema.impl.JsonSchemaComplianceChecker;
import com.jetbrains.jsonSchema.impl.JsonSchemaObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WebpackConfigHighlightingInspection extends JSInspection {
  /**
   * Masks are exact names or contain '*'. The options table model is built over this same list, so
   * rows added, removed or edited there change it directly.
   */
  public final List<String> mySkippedFiles = new ArrayList<>();

  @Override
  public @NotNull String getGroupDisplayName() {
    return JSBundle.message("js.webpack.config.highlighting.name");
  }

  @Override
  public boolean isSuppressedFor(@NotNull PsiElement element) {
    // Standard suppression wins first. Otherwise an element is suppressed when its containing
    // file's name matches a mask, and an element with no containing file is not suppressed.
    if (super.isSuppressedFor(element)) return true;
    PsiFile file = element.getContainingFile();
    return file != null && isFileNameToSkip(file.getName());
  }

  /**
   * Each mask is tried in turn: exact equality, then a leading '*' as a suffix match, a trailing
   * '*' as a prefix match, then the text before and after the first '*'. For example,
   * "webpack.*.js" matches "webpack.dev.js" because the name starts with "webpack." and ends with
   * ".js". Only the first '*' is split on, so any later '*' is compared literally.
   */
  private boolean isFileNameToSkip(String fileName) {
    // A null name counts as a file to skip.
    if (fileName == null) return true;
    for (String fileNameToSkip : mySkippedFiles) {
      if (fileNameToSkip.equals(fileName)) return true;
      final int index = fileNameToSkip.indexOf('*');
      if (index == -1) continue;
      if (index == 0 && fileName.endsWith(fileNameToSkip.substring(1))) return true;
      if (index == fileNameToSkip.length() - 1 && fileName.startsWith(fileNameToSkip.substring(0, fileNameToSkip.length() - 1))) return true;
      // mask with a wildcard in the middle: match both the part before and the part after '*'
      if (fileName.startsWith(fileNameToSkip.substring(0, index)) && fileName.endsWith(fileNameToSkip.substring(index + 1))) return true;
    }
    return false;
  }

  @Override
  public @Nullable JComponent createOptionsPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    // A single headerless column whose rows are the mask strings themselves, with every cell made
    // editable by the model override below.
    TableView<String> table = new TableView<String>(new ListTableModel<String>(new ColumnInfo[]{
      new ColumnInfo<String, String>(null) {
        @Override
        public @Nullable String valueOf(String s) {
          return s;
        }

        @Override
        public @NotNull TableCellRenderer getRenderer(String s) {
          // The label shows the string s captured from getRenderer rather than the value argument
          // passed to the renderer.
          return new TableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
              final JLabel label = new JLabel(s);
              label.setBorder(JBUI.Borders.emptyLeft(4));
              return label;
            }
          };
        }

        @Override
        public @NotNull TableCellEditor getEditor(String s) {
          JBTextField field = new JBTextField(s);
          field.setBorder(JBUI.Borders.empty(-3, 0));
          return new DefaultCellEditor(field) {
            @Override
            public boolean stopCellEditing() {
              // On commit, the edited text replaces the first entry in mySkippedFiles that equals
              // the original text s.
              mySkippedFiles.set(mySkippedFiles.indexOf(s), field.getText());
              return super.stopCellEditing();
            }
          };
        }
      }
    }, mySkippedFiles) {
      @Override
      public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
      }
    });

    final ToolbarDecorator decorator = ToolbarDecorator.createDecorator(table);
    decorator
      .setAddAction(button -> {
        // An empty mask is appended and the editor opens on the new last row so it can be typed at
        // once.
        table.getListTableModel().addRow("");
        table.editCellAt(table.getListTableModel().getRowCount() - 1, 0);
      })
      .setRemoveAction(button -> {
        int[] selectedRows = table.getSelectedRows();
        if (selectedRows != null && selectedRows.length > 0) {
          // cnt corrects for shifting: each removal moves later rows up by one. With rows 1 and 3
          // selected, row 1 is removed, then row 3 - 1 = 2, which is the original row 3. This
          // relies on getSelectedRows returning indices in ascending order.
          int cnt = 0;
          for (int row : selectedRows) {
            table.getListTableModel().removeRow(row - cnt);
            cnt++;
          }
          table.getListTableModel().fireTableDataChanged();
        }
      }).disableUpDownActions();

    JLabel helpLabel = new JLabel("File name masks to skip from analysis:");
    helpLabel.setBorder(JBUI.Borders.empty(4));
    panel.add(helpLabel, BorderLayout.NORTH);

    JPanel decoratorPanel = decorator.createPanel();
    // Adds 4 pixels of empty padding outside the decorator panel's own border.
    decoratorPanel.setBorder(BorderFactory.createCompoundBorder(JBUI.Borders.empty(4), decoratorPanel.getBorder()));
    panel.add(decoratorPanel, BorderLayout.CENTER);

    return panel;
  }

  @Override
  protected @NotNull PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    PsiFile psiFile = holder.getFile();
    // Non-JS files, and files the JSON schema service does not handle, get a visitor that does
    // nothing.
    if (!(psiFile instanceof JSFile)) return PsiElementVisitor.EMPTY_VISITOR;
    JsonSchemaService service = JsonSchemaService.Impl.get(holder.getProject());
    if (!service.isApplicableToFile(psiFile.getVirtualFile())) return PsiElementVisitor.EMPTY_VISITOR;

    // Caches the schema for the lifetime of this visitor. The first element with an applicable
    // schema file loads it, and later elements reuse the cached object.
    Ref<JsonSchemaObject> schemaObjectRef = new Ref<>();
    return new JSElementVisitor() {
      @Override
      public void visitJSElement(JSElement node) {
        PsiElement element = node;
        VirtualFile schemaFile = WebpackInJavaScriptJsonSchemaProvider.getSchemaIfApplicable(element);
        // Elements the webpack provider does not map to a schema file are skipped.
        if (schemaFile == null) return;

        JsonSchemaObject schemaObject = schemaObjectRef.get();
        if (schemaObject == null) {
          schemaObject = service.getSchemaObjectForSchemaFile(schemaFile);
          // If no schema object can be built, nothing is cached, so the next element tries again.
          if (schemaObject == null) return;
          schemaObjectRef.set(schemaObject);
        }

        JsonLikePsiWalker walker = JsonLikePsiWalker.getWalker(element, schemaObject);
        if (walker == null) return;
        // Problems are reported through holder with the relaxed enum option, and each message
        // carries the "webpack: " prefix.
        new JsonSchemaComplianceChecker(schemaObject, holder, walker, session, JsonComplianceCheckerOptions.RELAX_ENUM_CHECK, "webpack: ")
          .annotate(element);
      }
    };
  }
}
