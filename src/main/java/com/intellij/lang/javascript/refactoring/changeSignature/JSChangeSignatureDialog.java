/*
 * Backs the change-signature dialog for JavaScript-family functions: it sets up the parameter
 * table, return-type fragment, visibility combo, caller chooser and a live signature preview from
 * a JSMethodDescriptor. validateAndCommitData checks the edited name, return type and every
 * parameter row, writing call values, initializers and types back into each JSParameterInfo as it
 * goes. createRefactoringProcessor then hands those infos, the chosen visibility, the propagation
 * targets and the elements imported by the code fragments to JSChangeSignatureProcessor. The
 * descriptor (myMethod), myParametersTableModel and myReturnTypeCodeFragment are inherited state
 * that all these methods read. The warning label only exists once createCenterPanel has run, so
 * setWarningText depends on that having happened first.
 */
package com.intellij.lang.javascript.refactoring.changeSignature;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.parsing.JavaScriptParserBase;
import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementFactory;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.refactoring.ui.JSEditorTextField;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.changeSignature.CallerChooserBase;
import com.intellij.refactoring.changeSignature.ChangeSignatureDialogBase;
import com.intellij.refactoring.changeSignature.MethodDescriptor;
import com.intellij.refactoring.changeSignature.ParameterTableModelItemBase;
import com.intellij.refactoring.rename.RenameUtil;
import com.intellij.refactoring.ui.ComboBoxVisibilityPanel;
import com.intellij.refactoring.ui.MethodSignatureComponent;
import com.intellij.refactoring.ui.VisibilityPanelBase;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.table.TableView;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSChangeSignatureDialog extends ChangeSignatureDialogBase<
  JSParameterInfo, JSFunction, String, JSMethodDescriptor, JSParameterTableModelItem, JSParameterTableModel> {
  /**
   * Assigned in createCenterPanel and kept hidden until setWarningText receives a non-null
   * message.
   */
  private JLabel myWarningLabel;

  /**
   * forceConstructor is passed only to the descriptor factory. Functions that reference arguments
   * get a visible warning under the table.
   */
  public JSChangeSignatureDialog(final JSFunction method, boolean forceConstructor, PsiElement defaultValueContext) {
    this(JSMethodDescriptorFactory.create(method, forceConstructor), defaultValueContext);
    // setWarningText dereferences myWarningLabel, so it relies on createCenterPanel having already
    // run during the delegated construction.
    setWarningText(method.isReferencesArguments() ? JSBundle.message("change.signature.method.references.arguments") : null);
  }

  /**
   * resolveContext supplies both the project and the context that the base class uses to resolve
   * default values. The title formats the function with the flags passed here.
   */
  public JSChangeSignatureDialog(final JSMethodDescriptor descriptor, final PsiElement resolveContext) {
    super(resolveContext.getProject(), descriptor, false, resolveContext);
    setTitle(JSBundle.message("change.signature.dialog.title", JSFormatUtil.formatMethod(descriptor.getMethod(),
                                                                                         4353,
                                                                                         0, 0, null)));
  }

  @Override
  protected LanguageFileType getFileType() {
    return getFileTypeFromContext(myMethod.getMethod());
  }

  /**
   * Column visibility comes from the descriptor. A null title from either title method stands for
   * a column the table model should not offer.
   */
  @NotNull
  @Override
  protected JSParameterTableModel createParametersInfoModel(@NotNull final JSMethodDescriptor method) {
    return new JSParameterTableModel(myDefaultValueContext, getDefaultValueColumnTitle(), getInitializerColumnTitle(), isShowTypeColumn(),
                                     isShowOptionalColumn());
  }

  private boolean isShowOptionalColumn() {
    return myMethod.canHaveOptional();
  }

  private boolean isShowTypeColumn() {
    return myMethod.canHaveType();
  }

  @Override
  public boolean placeReturnTypeBeforeName() {
    return myMethod.isActionScript();
  }

  /**
   * Returns null when the descriptor forbids initializers. Otherwise ActionScript gets the
   * "initializer" title and other dialects get the "default parameter" title.
   */
  @Nullable
  private String getInitializerColumnTitle() {
    if (!myMethod.canHaveInitializers()) return null;
    if (myMethod.isActionScript()) {
      return JSBundle.message("change.signature.column.name.initializer");
    }
    return JSBundle.message("change.signature.column.name.default.parameter");
  }

  /**
   * A function expression gets a call-value column only when it is the value of a variable, an
   * assignment or a property. An expression passed inline as an argument gets null.
   * validateAndCommitData calls this again and reads null as "no call value may be demanded".
   */
  @Nullable
  protected String getDefaultValueColumnTitle() {
    if (myMethod.getMethod() instanceof JSFunctionExpression) {
      final PsiElement parent = myMethod.getMethod().getParent();
      if (!(parent instanceof JSVariable ||parent instanceof JSAssignmentExpression || parent instanceof JSProperty)) return null;
    }
    if (myMethod.isActionScript()) {
      return RefactoringBundle.message("column.name.default.value");
    }
    else if (hasES6DefaultParameters(myMethod)) {
      return JSBundle.message("change.signature.column.name.call.value");
    }
    else {
      return JSBundle.message("change.signature.value.column.title");
    }
  }

  /**
   * The visibility string is an enum constant name (see createVisibilityControl), so valueOf maps
   * it back to the AccessType. With no return-type fragment the return type becomes "". If no
   * callers were chosen, the propagation set falls back to an empty set.
   */
  @Override
  protected JSChangeSignatureProcessor createRefactoringProcessor() {
    final List<JSParameterInfo> parameters = getParameters();
    return new JSChangeSignatureProcessor(myMethod.getMethod(), JSAttributeList.AccessType.valueOf(getVisibility()),
                                              getMethodName(), myReturnTypeCodeFragment != null ? myReturnTypeCodeFragment.getText() : "",
                                              parameters.toArray(JSParameterInfo.EMPTY_ARRAY),
                                              ObjectUtils.coalesce(myMethodsToPropagateParameters, Collections.<JSFunction>emptySet()),
                                              collectImportedElementsFromFragments());
  }

  /**
   * Unions the imported elements of the return-type fragment and of each row's type, default-value
   * and initializer fragments. The HashSet drops elements imported by more than one fragment. The
   * casts assume every fragment was created as a JSExpressionCodeFragment.
   */
  @NotNull
  private Set<JSElement> collectImportedElementsFromFragments() {
    final HashSet<JSElement> result = new HashSet<JSElement>();
    if (myReturnTypeCodeFragment != null) {
      result.addAll(((JSExpressionCodeFragment)myReturnTypeCodeFragment).getImportedElements());
    }
    for(JSParameterTableModelItem item:myParametersTableModel.getItems()) {
      if (item.typeCodeFragment != null) {
        result.addAll(((JSExpressionCodeFragment)item.typeCodeFragment).getImportedElements());
      }
      if (item.defaultValueCodeFragment != null) {
        result.addAll(((JSExpressionCodeFragment)item.defaultValueCodeFragment).getImportedElements());
      }
      if (item.initializerCodeFragment != null) {
        result.addAll(item.initializerCodeFragment.getImportedElements());
      }
    }
    return result;
  }

  @Override
  @NotNull
  protected PsiCodeFragment createReturnTypeCodeFragment() {
    return createReturnTypeCodeFragment(myMethod.getReturnType(), myMethod.getMethod(), myMethod.getFileLanguage());
  }

  /**
   * ECMA4 dialects parse the text in the strict Type context. Every other dialect, including a
   * null one, uses TypeAllowEmpty, so an empty return type still parses.
   */
  public static JSExpressionCodeFragment createReturnTypeCodeFragment(final String returnType, final PsiElement method, @Nullable JSLanguageDialect lang) {
    final JavaScriptParserBase.ForceContext codeFragmentType = (lang != null && lang.getOptionHolder().isECMA4) ?
                                                               JavaScriptParserBase.ForceContext.Type :
                                                               JavaScriptParserBase.ForceContext.TypeAllowEmpty;

    final JSExpressionCodeFragment exprCodeFragment = JSElementFactory.createExpressionCodeFragment(method.getProject(), returnType, method, lang,
                                                                                                    ProjectScope.getAllScope(method.getProject())
                                                                                                    , JSElementFactory.TopLevelCompletion.YES, codeFragmentType);
    // The filter rejects every intention action, so none are offered inside the return-type field.
    exprCodeFragment.setIntentionActionsFilter(intentionAction -> false);
    return exprCodeFragment;
  }

  @Override
  protected EditorTextField createReturnTypeTextField(Document myEditorDocument) {
    return new JSEditorTextField(myProject, myEditorDocument);
  }

  @Override
  protected CallerChooserBase<JSFunction> createCallerChooser(final String title, final Tree treeToReuse, final Consumer<Set<JSFunction>> callback) {
    return new JSCallerChooser(myMethod.getMethod(), myProject, title, treeToReuse, callback);
  }

  /**
   * Returns null when everything is valid, a message to show on the first failure, or "" when the
   * user answers anything but Yes to a confirmation. Parameter infos are updated row by row, so
   * after a failure only the rows before the failing one carry the new values.
   */
  @Override
  protected String validateAndCommitData() {
    final String name = getMethodName();
    JSFunction methodElement = myMethod.getMethod();
    // An empty name is tolerated only for a function expression, i.e. an anonymous function. Any
    // other invalid name is rejected.
    if (!RenameUtil.isValidName(methodElement.getProject(), methodElement, name) && (!StringUtil.isEmpty(name) || !(methodElement instanceof JSFunctionExpression))) {
      return JSBundle.message("javascript.change.signature.invalid.function.name.0", name);
    }
    // The return type is checked only when the descriptor marks it ReadWrite, and an empty text is
    // accepted.
    if (myReturnTypeCodeFragment != null &&
        myMethod.canChangeReturnType() == MethodDescriptor.ReadWriteOption.ReadWrite) {
      final String returnTypeText = myReturnTypeCodeFragment.getText();
      if ((returnTypeText.length() > 0) && (JSRefactoringUtil.createTypeElement(returnTypeText, myMethod.getMethod()) == null)) {
        return JSBundle.message("invalid.return.type.expression", returnTypeText);
      }
    }

    final List<JSParameterTableModelItem> items = myParametersTableModel.getItems();
    // A setter must keep exactly one parameter. A getter is rejected only when the return-type
    // field text is literally "void".
    if (items.size() != 1 && myMethod.getMethod().isSetProperty())
      return JSBundle.message("javascript.validation.message.set.method.should.have.one.parameter");
    if (myMethod.getMethod().isGetProperty() && "void".equals(myReturnTypeField.getText()))
      return JSBundle.message("javascript.validation.message.get.method.should.be.valid.type", "void");

    // initializerFound records that an earlier row had an initializer, so a later required row can
    // be rejected. initializerUsed records that an earlier new row got no call value, so a later
    // new row that supplies one is rejected. Example: new row x with initializer "1" and empty
    // call value, then new row y with call value "2": validation fails on y.
    boolean initializerFound = false;
    boolean initializerUsed = false;
    final Set<String> paramsNames = new HashSet<String>();
    // Each declaration is parsed as a parameter, and a destructuring pattern can contribute
    // several names. A name seen in any earlier row is a duplicate. Rows that fail to parse
    // contribute no names here; the next loop reports them.
    for (ParameterTableModelItemBase<JSParameterInfo> item : items) {
      final JSParameterListElement element = tryBuildParameterListElement(myMethod.getMethod(),
                                                                                  item.parameter.getDeclarationText());
      final List<String> parameterVariableNames = element != null ? extractParameterNames(element) : ContainerUtil.<String>emptyList();
      for (String parameterVariableName: parameterVariableNames) {
        if(!paramsNames.add(parameterVariableName)) {
          return JSBundle.message("duplicate.parameter.name", parameterVariableName);
        }
      }
    }

    for (int i=0; i < items.size(); ++i) {
      final JSParameterTableModelItem item = items.get(i);
      final JSParameterInfo parameterItem = item.parameter;

      // The declaration is parsed again, this time to report the row that cannot be parsed.
      if (tryBuildParameterListElement(myMethod.getMethod(), item.parameter.getDeclarationText()) == null) {
        return JSBundle.message("javascript.change.signature.invalid.parameter.declaration", parameterItem.getName());
      }
      else if (item.parameter.isRest() && i != items.size()-1) {
        return JSBundle.message("changeSignature.vararg.not.last");
      }

      String initializer = item.initializerCodeFragment.getText();
      // Only rows with a negative old index have their call value checked and stored. Rest rows
      // skip the checks but still store their (possibly empty) call value.
      if (item.parameter.getOldIndex() < 0) {
        final String defaultValueText = item.defaultValueCodeFragment.getText().trim();
        if (!item.parameter.isRest()) {
          if (StringUtil.isEmpty(defaultValueText)) {
            // An empty call value is accepted only when there is no call-value column or the row
            // has its own initializer. The ES6/TypeScript variant of each message is chosen by
            // hasES6DefaultParameters.
            if (getDefaultValueColumnTitle() != null && StringUtil.isEmpty(initializer)) {
              if (hasES6DefaultParameters(myMethod)) {
                return JSBundle.message("es6.changeSignature.no.call.value", item.parameter.getDeclarationText());
              }
              else {
                return JSBundle.message("javascript.changeSignature.no.call.value", item.parameter.getDeclarationText());
              }
            }
            initializerUsed = true;
          }
          else {
            if (initializerUsed) {
              if (hasES6DefaultParameters(myMethod)) {
                return JSBundle.message("es6.changeSignature.call.value.not.allowed", item.parameter.getDeclarationText());
              }
              else {
                return JSBundle.message("javascript.changeSignature.call.value.not.allowed", item.parameter.getDeclarationText());
              }
            }
            // parse value
            try {
              // The tree is built only to prove that the call value parses; the parser's exception
              // message becomes the error.
              JSChangeUtil.createJSTreeFromText(myProject, defaultValueText, myMethod.getFileLanguage());
            }
            catch (IncorrectOperationException e) {
              return e.getMessage();
            }
          }
        }

        item.parameter.setCallValue(defaultValueText);
      }

      // Example: rows a = "1" then b with no initializer fail at b, because a required parameter
      // follows an optional one. Rest rows are exempt.
      if (StringUtil.isNotEmpty(initializer)) {
        initializerFound = true;
      }
      else if (initializerFound && !item.parameter.isRest()){
        return JSBundle.message("required.parameters.are.not.permitted.after.optional.parameters");
      }

      //check parameter type item
      if (!item.parameter.isRest()) {
        String typeText = item.typeCodeFragment.getText();
        if ((typeText.length() > 0) && (JSRefactoringUtil.createTypeElement(typeText, myMethod.getMethod()) == null)) {
          return JSBundle.message("invalid.parameter.type.expression", typeText);
        }
      }
      item.parameter.setInitializer(initializer);
    }

    // An unresolvable return type only triggers a Yes/No question; any answer other than 0 (Yes)
    // aborts with "".
    if (myMethod.canChangeReturnType() == MethodDescriptor.ReadWriteOption.ReadWrite) {
      final String returnTypeText = myReturnTypeCodeFragment.getText();
      if (myMethod.resolveTypes() && !JSRefactoringUtil.isResolvableType(returnTypeText, myMethod.getMethod(), true, false)) {
        if (Messages.showYesNoDialog(myProject, JSBundle.message("return.type.is.not.resolved", returnTypeText),
                                     RefactoringBundle.message("changeSignature.refactoring.name"), Messages.getQuestionIcon()) != 0) return "";
      }
    }

    // ActionScript only. An empty or unresolvable parameter type asks for confirmation, and the
    // row's type text is copied into its parameter info only if the user goes on.
    if (myMethod.isActionScript()) {
      for (ParameterTableModelItemBase<JSParameterInfo> item : items) {
        String typeText = item.typeCodeFragment.getText();
        if (StringUtil.isEmpty(typeText)) {
          if (Messages.showYesNoDialog(myProject, JSBundle
            .message("parameter.type.is.not.specified", item.parameter.getDeclarationText()),
                                       RefactoringBundle.message("changeSignature.refactoring.name"), Messages.getQuestionIcon()) != 0) {
            return "";
          }
        }
        else {
          if (myMethod.resolveTypes()) {
            if (!JSRefactoringUtil.isResolvableType(typeText, myMethod.getMethod(), false, true)) {
              if (Messages
                .showYesNoDialog(myProject, RefactoringBundle
                                   .message("changeSignature.cannot.resolve.parameter.type", typeText, item.parameter.getDeclarationText()),
                                 RefactoringBundle.message("changeSignature.refactoring.name"), Messages.getQuestionIcon()) != 0) {
                return "";
              }
            }
          }
        }
        item.parameter.setTypeText(item.typeCodeFragment.getText());
      }
    }

    return null;
  }

  @Nullable
  private static JSParameterListElement tryBuildParameterListElement(@NotNull PsiElement context, @NotNull String text) {
    final JSFunction functionFromText = JSChangeUtil
      .createStatementPsiFromTextWithContext("function f(" + text + "){}", context, JSFunction.class);
    if (functionFromText == null) return null;
    return ArrayUtil.getFirstElement(functionFromText.getParameters());
  }

  @NotNull
  private static List<String> extractParameterNames(@NotNull final JSParameterListElement parameterListElement) {
    final ArrayList<String> result = new ArrayList<String>();
    PsiTreeUtil.processElements(parameterListElement, element -> {
      if(element instanceof JSParameter) result.add(StringUtil.notNullize(((JSParameter)element).getName()));
      return true;
    });
    return result;
  }

  @Override
  protected VisibilityPanelBase<String> createVisibilityControl() {
    final List<JSAttributeList.AccessType> visibility = myMethod.getPossibleVisibility();
    final String[] names = new String[visibility.size()];
    final String[] titles = new String[visibility.size()];
    for(int i=0; i<visibility.size(); i++) {
      final JSAttributeList.AccessType accessType = visibility.get(i);
      names[i] = accessType.name();
      titles[i] = JSVisibilityUtil.getVisibilityKeyword(accessType);
    }
    //noinspection unchecked
    return (VisibilityPanelBase<String>) new ComboBoxVisibilityPanel(names, titles);
  }

  @Override
  protected String calculateSignature() {
    final List<JSParameterTableModelItem> items = myParametersTableModel.getItems();
    for (JSParameterTableModelItem item : items) {
      item.parameter.setTypeText(item.typeCodeFragment.getText());
      item.parameter.setInitializer(item.initializerCodeFragment.getText());
    }
    final JSFunction method = myMethod.getMethod();
    final DialectOptionHolder holder = method == null ? null : DialectDetector.dialectOfElement(method);

    ASTNode arrow;
    if (holder != null &&
        holder.hasFeature(JSLanguageFeature.ARROW_FUNCTIONS) &&
        (arrow = JSPsiImplUtils.getFunctionArrowNode(method)) != null) {
      return calculateArrowFunctionSignature(arrow.getElementType());
    }

    final String modifiers = calculateModifiers();
    final StringBuilder buffer = new StringBuilder();
    buffer.append(modifiers);
    // A separating space is added only when the modifiers text does not already end in a space or
    // a line break.
    if (modifiers.length() > 0 && !StringUtil.endsWithChar(modifiers, '\n') && !StringUtil.endsWithChar(modifiers, '\r') && !StringUtil.endsWithChar(modifiers, ' ')) {
      buffer.append(" ");
    }
    buffer.append(myMethod.getFunctionNameWithKeyword(getMethodName()));
    buildParameterListText(getParameters(), buffer, myMethod.dialect());
    if (myReturnTypeCodeFragment != null && myReturnTypeCodeFragment.getText().length() > 0) {
      buffer.append(": ");
      buffer.append(myReturnTypeCodeFragment.getText());
    }
    return buffer.toString();
  }

  /**
   * For a function held by a variable in a var statement, the statement's first child text is
   * copied in front. Then come the name if it is non-empty, " = ", the parameter list and the
   * arrow. Example: parameters (a) with an EQGT arrow end as "... = (a) => ".
   */
  private String calculateArrowFunctionSignature(IElementType arrow) {
    final StringBuilder buffer = new StringBuilder();
    final PsiElement parent = myMethod.getMethod().getParent();
    if (parent instanceof JSVariable) {
      final PsiElement grandParent = parent.getParent();
      if (grandParent instanceof JSVarStatement) {
        buffer.append(grandParent.getFirstChild().getText());
      }
    }

    final String methodName = getMethodName();
    if (StringUtil.isNotEmpty(methodName)) {
      if (buffer.length() > 0) {
        buffer.append(" ");
      }
      buffer.append(methodName);
    }
    buffer.append(" = ");

    buildParameterListText(getParameters(), buffer, myMethod.dialect());
    // EQGT renders as " => ". Any other arrow token renders as " -> ".
    buffer.append(arrow == JSTokenTypes.EQGT ? " =" : " -").append("> ");
    return buffer.toString();
  }

  /**
   * Rebuilds the attribute text with the old visibility keyword swapped for the new one. Example:
   * "public static" with private chosen becomes "private static". A constructor set to
   * package-local, or a function whose visibility cannot change, gets an empty new keyword.
   */
  protected String calculateModifiers() {
    final JSAttributeList modifierList = myMethod.getMethod().getAttributeList();
    String modifiers = modifierList != null ? modifierList.getText() : "";

    final String oldModifier = modifierList != null ? JSVisibilityUtil.getVisibilityKeyword(modifierList.getAccessType()) : "";
    final JSAttributeList.AccessType newAccessType = JSAttributeList.AccessType.valueOf(getVisibility());
    String newModifier;

    if (newAccessType == JSAttributeList.AccessType.PACKAGE_LOCAL && myMethod.isConstructor() ||
            !myMethod.canChangeVisibility()) {
      newModifier = "";
    } else {
      newModifier = JSVisibilityUtil.getVisibilityKeyword(newAccessType);
    }

    if (!newModifier.equals(oldModifier)) {
      int index = modifiers.indexOf(oldModifier);
      if (index >= 0) {
        StringBuilder buf = new StringBuilder(modifiers);
        // When the new keyword is empty, the replaced range grows by one character so the
        // separator after the old keyword goes too. Example: "public static" becomes "static".
        buf.replace(index, index + oldModifier.length() + (newModifier.isEmpty() ? 1 : 0), newModifier);
        modifiers = buf.toString();
      }
      else {
        // When the old keyword is not in the text, the new one is prepended with a trailing space.
        if (!newModifier.isEmpty()) newModifier+= " ";
        modifiers = newModifier + modifiers;
      }
    }
    return modifiers;
  }

  /**
   * Renders "(p1, p2, ...)" from the infos. An ECMA4 rest parameter is written as its type text
   * followed directly by its declaration. Other parameters get their modifiers, declaration, a
   * TypeScript "?" marker, a ": type" suffix where the dialect supports types, and " =
   * initializer".
   */
  public static void buildParameterListText(@NotNull final List<? extends JSParameterInfo> items, @NotNull final StringBuilder buffer, @Nullable final DialectOptionHolder holder) {
    buffer.append("(");
    for (int i = 0; i < items.size(); i++) {
      final JSParameterInfo item = items.get(i);
      if (i > 0) buffer.append(", ");
      final String type = item.getTypeText();
      if (item.isRest() && holder != null && holder.isECMA4) {
        buffer.append(type);
        buffer.append(item.getDeclarationText());
      } else {
        final String modifiersText = item.getModifiersText();
        if (!StringUtil.isEmpty(modifiersText)) {
          buffer.append(modifiersText).append(" ");
        }
        buffer.append(item.getDeclarationText());
        if (holder != null && holder.isTypeScript && item.isOptional()) {
          // The "?" is added only if the declaration does not already end with one and there is no
          // initializer. Example: optional "x" typed "number" renders "x?: number"; with
          // initializer "1" it renders "x: number = 1".
          if (!StringUtil.endsWith(item.getDeclarationText(), "?") && StringUtil.isEmpty(item.getInitializer())) {
            buffer.append("?");
          }
        }
        if (holder != null && holder.hasFeature(JSLanguageFeature.TYPES) && StringUtil.isNotEmpty(type)) {
          buffer.append(": ");
          buffer.append(type);
        }
        final String initializer = item.getInitializer();
        if (StringUtil.isNotEmpty(initializer)) {
          buffer.append(" = ").append(initializer);
        }
      }
    }
    buffer.append(")");
  }

  /**
   * Places the base panel in the centre and the hidden warning label below it. The
   * propagate-parameters button is always made visible.
   */
  @Override
  protected JComponent createCenterPanel() {
    final JPanel panel = new JPanel(new BorderLayout());
    final JComponent centerPanel = super.createCenterPanel();
    assert centerPanel != null;
    panel.add(centerPanel, BorderLayout.CENTER);
    myWarningLabel = new JLabel();
    myWarningLabel.setIcon(UIUtil.getBalloonWarningIcon());
    myWarningLabel.setVisible(false);
    panel.add(myWarningLabel, BorderLayout.SOUTH);
    myPropagateParamChangesButton.setVisible(true);
    return panel;
  }

  @Override
  protected void customizeParametersTable(TableView<JSParameterTableModelItem> table) {
    myParametersTable.getEmptyText().setText(JSBundle.message("change.signature.parameter.table.empty.message"));
  }

  /**
   * A null message hides the label and leaves its previous text in place.
   */
  private void setWarningText(String message) {
    if (message != null) {
      myWarningLabel.setText(message);
      myWarningLabel.setVisible(true);
    }
    else {
      myWarningLabel.setVisible(false);
    }
  }

  /**
   * Chooses the help topic by dialect, checking ActionScript before TypeScript and using plain
   * JavaScript otherwise.
   */
  @Override
  protected String getHelpId() {
    if (myMethod.isActionScript()) {
      return "Change_Signature_Dialog_for_ActionScript";
    }
    else if (myMethod.isTypeScript()) {
      return "refactoring.typescript.change.signature";
    }
    else {
      return "reference.refactoring.change.signature.javascript";
    }
  }

  @Override
  protected MethodSignatureComponent createSignaturePreviewComponent() {
    // The preview editor uses the file type of the function's dialect, and its file name is built
    // from the descriptor's dialect file extension.
    return new MethodSignatureComponent(calculateSignature(), getProject(), getFileTypeFromContext(myMethod.getMethod())) {
      @Override
      protected String getFileName() {
        final JSLanguageDialect language = JSChangeSignatureDialog.this.myMethod.getFileLanguage();
        String extension = language == null ? ".js" : language.getFileExtension();
        return "dummy."+extension;
      }
    };
  }

  @NotNull
  public static JSLanguageDialect getDialectFromContext(@NotNull PsiElement context) {
    final JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(context);
    return ObjectUtils.coalesce(dialect, JavaScriptSupportLoader.JAVASCRIPT_1_5);
  }

  @NotNull
  public static LanguageFileType getFileTypeFromContext(@NotNull PsiElement context) {
    final JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(context);
    final LanguageFileType d = dialect != null ? dialect.getAssociatedFileType() : null;
    return d != null ? d : JavaScriptSupportLoader.JAVASCRIPT;
  }

  /**
   * True for ES6 and TypeScript dialects. It selects the "call value" column title and the ES6
   * variants of the call-value errors. A null dialect counts as false.
   */
  private static boolean hasES6DefaultParameters(@NotNull JSMethodDescriptor method) {
    final DialectOptionHolder holder = method.dialect();
    return holder != null && (holder.isECMA6 || holder.isTypeScript);
  }
}
