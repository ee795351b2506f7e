/*
 * Builds the column list of the parameters table from the titles and flags given to the
 * constructor, and creates one row per parameter. Each row has three code fragments parsed against
 * the context element. The Name column writes the declaration text straight into the parameter
 * info. The other text columns are FragmentColumns, which read and write a fragment's document, so
 * what the user types becomes that fragment's PSI. Columns always come in the order name, type,
 * optional, initializer, then the value at the calls.
 */
package com.intellij.lang.javascript.refactoring.changeSignature;

import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.psi.JSElementFactory;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.changeSignature.ParameterTableModelBase;
import com.intellij.util.ui.ColumnInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The parameters table of Change Signature. Columns: the declaration (name), the type where the
 * dialect has types, "optional" for TypeScript, the default value in the declaration where the
 * dialect allows one, and the value new parameters get at the calls. A null column title leaves
 * that column out.
 */
public class JSParameterTableModel extends ParameterTableModelBase<JSParameterInfo, JSParameterTableModelItem> {
  public JSParameterTableModel(@NotNull PsiElement defaultValueContext,
                               @Nullable String defaultValueColumnTitle,
                               @Nullable String initializerColumnTitle,
                               boolean showTypeColumn,
                               boolean showOptionalColumn) {
    // The same element is passed for both context arguments of the base class; createRowItem reads
    // it back as myDefaultValueContext.
    super(defaultValueContext, defaultValueContext,
          createColumns(defaultValueColumnTitle, initializerColumnTitle, showTypeColumn, showOptionalColumn));
  }

  private static ColumnInfo[] createColumns(@Nullable String defaultValueColumnTitle,
                                            @Nullable String initializerColumnTitle,
                                            boolean showTypeColumn,
                                            boolean showOptionalColumn) {
    List<ColumnInfo> columns = new ArrayList<>();
    columns.add(new ColumnInfo<JSParameterTableModelItem, String>("Name") {
      @Override
      public String valueOf(JSParameterTableModelItem item) {
        // The whole declaration text is shown, not only the bare name.
        return item.parameter.getDeclarationText();
      }

      @Override
      public boolean isCellEditable(JSParameterTableModelItem item) {
        return true;
      }

      @Override
      public void setValue(JSParameterTableModelItem item, String value) {
        // A null edit becomes "" and surrounding spaces are dropped, e.g. " a = 1 " is stored as
        // "a = 1".
        item.parameter.setDeclarationText(StringUtil.notNullize(value).trim());
      }
    });
    if (showTypeColumn) {
      // Only shown when the caller asks for it, but createRowItem builds a type fragment for every
      // row anyway.
      columns.add(new FragmentColumn("Type", item -> item.typeCodeFragment));
    }
    if (showOptionalColumn) {
      columns.add(new ColumnInfo<JSParameterTableModelItem, Boolean>("Optional") {
        @Override
        public Boolean valueOf(JSParameterTableModelItem item) {
          return item.parameter.isOptional();
        }

        @Override
        public Class getColumnClass() {
          return Boolean.class;
        }

        @Override
        public boolean isCellEditable(JSParameterTableModelItem item) {
          // A rest parameter such as "...args" gets a read-only checkbox.
          return !item.parameter.isRest();
        }

        @Override
        public void setValue(JSParameterTableModelItem item, Boolean value) {
          // A null value from the cell editor counts as unchecked.
          item.parameter.setOptional(value != null && value);
        }
      });
    }
    if (initializerColumnTitle != null) {
      columns.add(new FragmentColumn(initializerColumnTitle, item -> item.initializerCodeFragment));
    }
    if (defaultValueColumnTitle != null) {
      // This overrides the fragment check, because every row has a call-value fragment. A row
      // added through createRowItem(null) has index -1 and is editable, while an existing
      // parameter at index 1 is locked.
      columns.add(new FragmentColumn(defaultValueColumnTitle, item -> item.defaultValueCodeFragment) {
        @Override
        public boolean isCellEditable(JSParameterTableModelItem item) {
          // only new parameters need a value at the calls
          return item.parameter.getOldIndex() < 0;
        }
      });
    }
    return columns.toArray(ColumnInfo.EMPTY_ARRAY);
  }

  /**
   * A new row for a parameter, or an empty one for a parameter being added.
   */
  @Override
  protected JSParameterTableModelItem createRowItem(@Nullable JSParameterInfo parameterInfo) {
    // A null info means the user added a row; it starts with empty texts and old index -1, which
    // marks it as new for the call-value column.
    if (parameterInfo == null) {
      parameterInfo = new JSParameterInfo("", "", "", "", -1);
    }
    PsiElement context = myDefaultValueContext;
    Project project = context.getProject();
    // The type fragment is made by the same dialog method that makes return-type fragments, using
    // the context's dialect.
    JSLanguageDialect dialect = JSChangeSignatureDialog.getDialectFromContext(context);
    PsiCodeFragment typeFragment =
      JSChangeSignatureDialog.createReturnTypeCodeFragment(StringUtil.notNullize(parameterInfo.getTypeText()), context, dialect);
    // Null texts in the info become empty fragments. Both value fragments are parsed as
    // expressions against the context element.
    PsiCodeFragment defaultValueFragment =
      JSElementFactory.createExpressionCodeFragment(project, StringUtil.notNullize(parameterInfo.getDefaultValue()), context);
    JSExpressionCodeFragment initializerFragment =
      JSElementFactory.createExpressionCodeFragment(project, StringUtil.notNullize(parameterInfo.getInitializer()), context);
    return new JSParameterTableModelItem(parameterInfo, typeFragment, defaultValueFragment, initializerFragment);
  }

  /**
   * A column whose value is the text of one of the row's code fragments.
   */
  private static class FragmentColumn extends ColumnInfo<JSParameterTableModelItem, String> {
    /**
     * Picks which fragment of a row the column shows, e.g. the type fragment for the Type column.
     */
    private final Function<JSParameterTableModelItem, PsiCodeFragment> myFragment;

    FragmentColumn(@NotNull String name, @NotNull Function<JSParameterTableModelItem, PsiCodeFragment> fragment) {
      super(name);
      myFragment = fragment;
    }

    @Override
    public String valueOf(JSParameterTableModelItem item) {
      PsiCodeFragment fragment = myFragment.apply(item);
      // A row without that fragment shows an empty cell, and isCellEditable keeps it read-only.
      return fragment != null ? fragment.getText() : "";
    }

    @Override
    public boolean isCellEditable(JSParameterTableModelItem item) {
      return myFragment.apply(item) != null;
    }

    @Override
    public void setValue(JSParameterTableModelItem item, String value) {
      // Without a fragment or a document, the edit is dropped without a message.
      PsiCodeFragment fragment = myFragment.apply(item);
      if (fragment == null) return;
      PsiDocumentManager documentManager = PsiDocumentManager.getInstance(fragment.getProject());
      Document document = documentManager.getDocument(fragment);
      if (document == null) return;
      // Setting the text and committing the document in one write action rebuilds the fragment's
      // PSI from the new text at once. Later reads of the fragment then see the edited value
      // rather than the old one.
      WriteAction.run(() -> {
        document.setText(StringUtil.notNullize(value));
        documentManager.commitDocument(document);
      });
    }
  }
}
