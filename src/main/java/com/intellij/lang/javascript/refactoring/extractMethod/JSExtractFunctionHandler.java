/*
 * Implements the extract-function refactoring for JavaScript-family code, starting from the editor
 * selection. The selection becomes a code fragment, and that fragment is analysed into a
 * ContextInfo. It finds which outer variables the fragment reads, which of its writes are read
 * afterwards, and whether it uses this, super, await or return. Candidate introduction scopes run
 * from innermost to outermost, each with its own parameter and output sets. A scope is chosen
 * automatically or through a selection UI, and settings come from an inplace template, a dialog or
 * the caller. doRefactoring then rewrites the fragment text into a function body, inserts the
 * function in the scope and replaces the selection with a call. Several user choices are kept
 * between runs in PropertiesComponent.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.findUsages.JSReadWriteAccessDetector;
import com.intellij.lang.javascript.flex.ImportUtils;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.react.references.JSXResolveUtil;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.names.JSNamedEntityKind;
import com.intellij.lang.javascript.presentable.JSNamedElementPresenter;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.JSYieldExpression;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.resolve.ActionScriptResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceHandler;
import com.intellij.lang.javascript.refactoring.introduce.JSIntroducedExpressionUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagChild;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.introduce.inplace.AbstractInplaceIntroducer;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Protected hooks let subclasses change statement lookup, selection offsets, scope types,
 * statement terminators, keyword text and how the function text is parsed, while the same pipeline
 * is kept.
 */
public class JSExtractFunctionHandler implements RefactoringActionHandler {

  public static final String REFACTORING_NAME = RefactoringBundle.message("refactoring.extract.method.dialog.title");
  /**
   * Used as the fallback name from suggestNames and as the name shown in the scope-selection
   * previews.
   */
  public static final String DEFAULT_EXTRACTED_NAME = "extracted";

  /**
   * Keys under which PropertiesComponent keeps the last choices, so the next extraction can
   * preselect them; the global-scope flag is written on every scope choice in
   * performDialogOrInplaceRefactoringWithScope.
   */
  private static final String DECLARE_AS_FUNCTION_EXPRESSION_PROPERTY_KEY = "js.extract.function.declare.as.expression";
  private static final String DECLARE_STATIC_PROPERTY_KEY = "js.extract.function.declare.static";
  private static final String CLASS_MEMBER_VISIBILITY_PROPERTY_KEY = "js.extract.function.last.visibility";
  private static final String GLOBAL_SCOPE_WAS_SELECTED_KEY = "js.extract.function.global.scope.was.selected";

  /**
   * PSI types that bound an introduction scope; findBase climbs to the nearest ancestor of one of
   * these, and createPairWithPresentation adds JSFunction to them only to find a label.
   */
  private static final Class[] classTypes = new Class[]{
    JSObjectLiteralExpression.class, JSClass.class, JSFile.class, JSBlockStatement.class, JSEmbeddedContent.class, TypeScriptModule.class};

  /**
   * Produces the UI shown when more than one scope is offered; it receives the editor so a popup
   * can be placed there.
   */
  private final Function<Editor, JSScopeSelectionUI> myScopeSelectionUICreator;

  /**
   * The given UI is reused for every editor, so a caller can inject a scripted selector.
   */
  public JSExtractFunctionHandler(final @NotNull JSScopeSelectionUI scopeSelectionUI) {
    myScopeSelectionUICreator = editor -> scopeSelectionUI;
  }

  public JSExtractFunctionHandler() {
    // In unit-test mode a synchronous selector built from ContainerUtil::getFirstItem replaces the
    // popup, so tests never wait for user input.
    myScopeSelectionUICreator = ApplicationManager.getApplication().isUnitTestMode() ?
                                editor -> JSScopeSelectionUI.syncTestScopeSelector(ContainerUtil::getFirstItem) :
                                JSScopeSelectionPopup::new;
  }

  @Override
  public void invoke(final @NotNull Project project, final Editor editor, final PsiFile file, final DataContext dataContext) {
    // Without an editor or a file there is no selection to extract, so the action does nothing.
    if (editor != null && file != null) {
      invokeWithSettings(editor, file, null);
    }
  }

  /**
   * When explicitSettings is non-null, the dialog is skipped and those settings are used, both for
   * the inplace template and for the direct refactoring. Order: read-only check, ensure a
   * selection, resume from a running inplace introducer if possible, otherwise choose a scope.
   */
  public void invokeWithSettings(@NotNull Editor editor,
                                 @NotNull PsiFile file,
                                 @Nullable DefaultJSExtractFunctionSettings explicitSettings) {
    if (!JSRefactoringUtil.checkReadOnlyStatus(file, editor,
                                               JSBundle.message("javascript.refactoring.extract.function.title"))) return;

    // An empty selection is widened to the caret line, so one-line statements can be extracted
    // without selecting them.
    if (!editor.getSelectionModel().hasSelection()) {
      editor.getSelectionModel().selectLineAtCaret();
    }

    AbstractInplaceIntroducer activeIntroducer = AbstractInplaceIntroducer.getActiveIntroducer(editor);
    if (activeIntroducer != null) {
      // The running template is stopped before the selection is analysed again below.
      activeIntroducer.stopIntroduce(editor);
      ContextInfo contextInfo = createContextInfo(editor, file);
      if (contextInfo == null) {
        return;
      }

      IntroductionScope scopeFromInplace;
      if (activeIntroducer instanceof JSFunctionInplaceIntroducer) {
        // A function introducer tries to map the scope it used onto the fresh context's scopes; a
        // null result falls through to the normal path, which builds the context a second time.
        scopeFromInplace = ((JSFunctionInplaceIntroducer)activeIntroducer).restoreUsedScope(contextInfo.introductionScopes);
      }
      else {
        scopeFromInplace = null;
      }

      if (scopeFromInplace != null) {
        performDialogRefactoringWithScope(contextInfo, scopeFromInplace, explicitSettings);
        return;
      }
    }

    ContextInfo contextInfo = createContextInfo(editor, file);
    if (contextInfo == null) return;
    // The callback may run later, when the user picks in the selection UI, so it captures the
    // context and settings.
    Consumer<IntroductionScope> callback = scope -> performDialogOrInplaceRefactoringWithScope(contextInfo, scope, explicitSettings);
    chooseIntroductionScope(contextInfo, callback, editor, DEFAULT_EXTRACTED_NAME);
  }

  private void performDialogOrInplaceRefactoringWithScope(@NotNull ContextInfo contextInfo,
                                                          @NotNull IntroductionScope scope,
                                                          @Nullable DefaultJSExtractFunctionSettings explicitSettings) {
    // Remembered so that getDefaultSuggestedScope preselects the global scope next time only if
    // the user chose it this time.
    PropertiesComponent.getInstance().setValue(GLOBAL_SCOPE_WAS_SELECTED_KEY, scope.isGlobal());

    // Explicit settings take precedence over the stored preferences. If the template cannot start,
    // control falls through to the dialog path with the original explicitSettings.
    if (shouldPerformInplaceRefactoring(contextInfo)) {
      DefaultJSExtractFunctionSettings inplaceSettings =
        ObjectUtils.coalesce(explicitSettings, getInplaceSettings(scope));
      inplaceSettings.setIntroductionScope(scope);
      JSFunctionInplaceIntroducer inplaceHandler = new JSFunctionInplaceIntroducer(this, inplaceSettings, contextInfo, scope);
      if (inplaceHandler.startInplaceIntroduceTemplate()) {
        return;
      }
    }

    performDialogRefactoringWithScope(contextInfo, scope, explicitSettings);
  }

  @NotNull
  private static DefaultJSExtractFunctionSettings getInplaceSettings(@NotNull IntroductionScope scope) {
    boolean declareAsFunctionExpression = getDeclareAsFunctionExpression();
    boolean declareStatic = getDeclareStatic();
    JSAttributeList.AccessType visibility = ObjectUtils.coalesce(getClassMemberVisibility(), JSAttributeList.AccessType.PRIVATE);

    return new DefaultJSExtractFunctionSettings(null, declareStatic, declareAsFunctionExpression, visibility, null, scope);
  }

  /**
   * A cancelled dialog returns null and leaves the document untouched; otherwise the edit runs
   * inside one write command, so it is a single undoable step.
   */
  private void performDialogRefactoringWithScope(@NotNull ContextInfo contextInfo,
                                                 @NotNull IntroductionScope scope,
                                                 final @Nullable DefaultJSExtractFunctionSettings explicitSettings) {
    if (explicitSettings != null) {
      explicitSettings.setIntroductionScope(scope);
    }

    JSExtractFunctionSettings settings = explicitSettings;
    if (settings == null) {
      settings = showDialog(contextInfo, getSignatureGenerator(), scope);
    }
    if (settings == null) return;

    final JSExtractFunctionSettings finalSettings = settings;
    WriteCommandAction.runWriteCommandAction(scope.parent.getProject(),
                                             JSBundle.message("javascript.extract.method.title"), null,
                                             () -> doRefactoring(contextInfo, finalSettings));
  }

  /**
   * Inplace mode is off for ECMA4 and CoffeeScript dialects, when the editor disables inplace
   * rename, and for non-physical files such as in-memory copies.
   */
  private static boolean shouldPerformInplaceRefactoring(@NotNull ContextInfo contextInfo) {
    if (contextInfo.holder != null && (contextInfo.holder.isECMA4 || contextInfo.holder.isCoffeeScript)) {
      return false;
    }
    return contextInfo.editor.getSettings().isVariableInplaceRenameEnabled() && contextInfo.file.isPhysical();
  }

  @Nullable
  public final ContextInfo createContextInfo(Editor editor, PsiFile file) {
    int startOffset = getExtractFragmentStartOffset(editor);
    int endOffset = getExtractFragmentEndOffset(editor);
    JSCodeFragment codeFragment = getCodeFragment(file, startOffset, endOffset);
    if (codeFragment == null || !isValidFragment(codeFragment)) {
      reportProblem(JSBundle.message("javascript.refactoring.extract.function.bad.selection"), file.getProject(), editor);
      return null;
    }

    // Filled by checkControlFlow: continue statements are later rewritten to return, and returns
    // with a value make the call site return too.
    Set<JSContinueStatement> continueStatements = new THashSet<>();
    Set<JSReturnStatement> returnStatements = new THashSet<>();
    // The fragment's own range is passed, so only jumps inside the selection are examined against
    // it.
    String controlFlowProblem = JSExtractFunctionUtil.checkControlFlow(codeFragment, codeFragment.getTextRange(), returnStatements, continueStatements);
    if (controlFlowProblem != null) {
      reportProblem(controlFlowProblem, file.getProject(), editor);
      return null;
    }

    // The scope chain is computed from the fragment's context element, innermost first, before the
    // analysis fills each scope's variable sets.
    ContextInfo contextInfo = new ContextInfo(editor, file, codeFragment, findBases(codeFragment.getContextElement()), returnStatements, continueStatements);

    String problem = contextInfo.getProblem();
    if (problem != null) {
      reportProblem(problem, file.getProject(), editor);
      return null;
    }

    return contextInfo;
  }

  /**
   * A selected expression is accepted as is. A statement selection needs at least one element that
   * is a JSStatement, so a selection whose elements include no JSStatement is rejected as a bad
   * selection.
   */
  private static boolean isValidFragment(@NotNull JSCodeFragment codeFragment) {
    Pair<JSExpression, TextRange> expressionDescriptor = codeFragment.getExpression();
    if (expressionDescriptor != null) {
      return true;
    }

    int statementCount = ContainerUtil.count(
      ContainerUtil.notNullize(codeFragment.getStatementElements()),
      JSStatement.class::isInstance
    );

    return statementCount > 0;
  }

  /**
   * Displays a dialog for JavaScript function extraction.
   * @return null if user cancels dialog, selected settings otherwise
   */
  @Nullable
  protected JSExtractFunctionSettings showDialog(final @NotNull ContextInfo ci,
                                                 final @NotNull ExtractedFunctionSignatureGenerator signatureGenerator,
                                                 final @NotNull IntroductionScope scope) {
    // The dialog itself acts as the settings object, so after OK its current field values drive
    // the refactoring.
    JSExtractFunctionDialog dialog = new JSExtractFunctionDialog(signatureGenerator, ci, scope);

    dialog.show();
    if (dialog.getExitCode() != DialogWrapper.OK_EXIT_CODE) return null;
    return dialog;
  }

  /**
   * Builds the selection UI for this editor and delegates to the overload below.
   */
  public final void chooseIntroductionScope(final JSSignatureContext ci,
                                            final Consumer<? super IntroductionScope> callback,
                                            final Editor editor,
                                            final String functionName) {
    chooseIntroductionScope(ci, callback, myScopeSelectionUICreator.fun(editor), functionName);
  }

  /**
   * ActionScript contexts are never asked: the default scope is taken without consulting the last
   * global choice. A single scope is used directly, and several scopes open the UI. With an empty
   * scope list the callback is not called at all.
   */
  public final void chooseIntroductionScope(final @NotNull JSSignatureContext signatureContext,
                                            final @NotNull Consumer<? super IntroductionScope> callback,
                                            final @NotNull JSScopeSelectionUI scopeSelectionUi,
                                            final @NotNull String functionName)  {
    List<IntroductionScope> introductionScopes = signatureContext.getIntroductionScopes();
    final PsiElement anchorElement = signatureContext.getContextElement();

    if (signatureContext.isActionScript()) {
      callback.consume(getDefaultSuggestedScope(introductionScopes, false));
    }
    else if (introductionScopes.size() == 1) {
      callback.consume(introductionScopes.get(0));
    }
    else if (introductionScopes.size() > 1) {
      // The scope list is innermost first, so reversing it shows the outermost scope first in the
      // UI.
      List<IntroductionScope> scopesInList = new ArrayList<>(introductionScopes);
      Collections.reverse(scopesInList);

      final IntroductionScope defaultSuggestedScope = getDefaultSuggestedScope(introductionScopes, true);
      // Each entry previews the signature under the given name. Its hint position is where the
      // function would be inserted, and a scope with no anchor is left out of the list.
      List<JSScopeSelectionUI.ScopePresentation> presentations = ContainerUtil.mapNotNull(scopesInList, scope -> {
        final JSExtractFunctionSettings defaultSettings = new DefaultJSExtractFunctionSettings(functionName, scope);
        final PsiElement anchor = findFunctionAnchor(scope.parent, anchorElement);
        if (anchor == null) return null;
        final int hintPosition = anchor.getTextRange().getStartOffset();
        return new JSScopeSelectionUI.ScopePresentation(scope, getSignatureGenerator().fun(defaultSettings, signatureContext), hintPosition);
      });

      Pass<IntroductionScope> pass = new Pass<IntroductionScope>() {
        @Override
        public void pass(final IntroductionScope o) {
          callback.consume(o);
        }
      };
      
      scopeSelectionUi.show(defaultSuggestedScope, presentations, pass);
    }
  }

  /**
   * Scopes are scanned innermost first, and the first class scope or acceptable global scope wins.
   * For example [function body, class, file] gives the class. [function body, file] gives the file
   * only if the last choice was global (or checking is off); otherwise the function body.
   */
  private static IntroductionScope getDefaultSuggestedScope(List<? extends IntroductionScope> introductionScopes, boolean checkLastSelectedScope) {
    IntroductionScope nearestScope = introductionScopes.get(0);

    // Only the nearest package-or-class ancestor counts; inside a package statement the global
    // scope is never the default.
    boolean insidePackageStatement = PsiTreeUtil.getParentOfType(nearestScope.getParent(), JSPackageStatement.class, JSClass.class) instanceof JSPackageStatement;

    for (IntroductionScope scope : introductionScopes) {
      if (scope.isClassContext()) {
        return scope;
      }
      if (scope.isGlobal() && !insidePackageStatement
          && (!checkLastSelectedScope || PropertiesComponent.getInstance().getBoolean(GLOBAL_SCOPE_WAS_SELECTED_KEY))) {
        return scope;
      }
    }

    return nearestScope;
  }

  private static void reportProblem(@NotNull String problem, @NotNull Project project, @Nullable final Editor editor) {
    CommonRefactoringUtil.showErrorHint(project, editor, problem,
                                        JSBundle.message("javascript.refactoring.extract.function.title"),
                                        "refactoring.extractFunction");
  }

  @Nullable
  protected PsiElement findStatement(final PsiElement elementAt, int start, int end) {
    return PsiTreeUtil.findFirstParent(elementAt, false, JSExtractFunctionUtil::isAcceptableStatementLevelElement);
  }

  @NotNull
  static JSExtractFunctionSettings.ParametersInfo createDefaultParametersInfo(@NotNull IntroductionScope scope) {
    JSExtractFunctionSettings.ParametersInfo parametersInfo = new JSExtractFunctionSettings.ParametersInfo();
    parametersInfo.variables.addAll(scope.usedVars);

    return parametersInfo;
  }

  protected int getExtractFragmentStartOffset(final Editor editor) {
    final SelectionModel selectionModel = editor.getSelectionModel();
    return selectionModel.getSelectionStart();
  }

  protected int getExtractFragmentEndOffset(Editor editor) {
    final SelectionModel selectionModel = editor.getSelectionModel();
    return selectionModel.getSelectionEnd();
  }

  public static boolean isPropertyContext(PsiElement parent) {
    return parent instanceof JSObjectLiteralExpression;
  }
    
  /**
   * For an expression fragment, the type is void when the expression is a whole expression
   * statement and not a sub-range; otherwise it is the expression's type, shared by all scopes.
   * For a statement fragment, each scope's outputs override the type from return statements. In
   * the final pass any remaining null becomes void.
   */
  private static void fillScopeReturnTypes(@NotNull JSCodeFragment codeFragment,
                                           @NotNull Collection<JSReturnStatement> returnStatements,
                                           @NotNull List<IntroductionScope> introductionScopes) {
    String returnType;
    if (codeFragment.getExpression() != null) {
      JSExpression expression = codeFragment.getExpression().first;
      boolean isExpressionFragment = codeFragment.getExpression().second != null;
      returnType = expression.getParent() instanceof JSExpressionStatement && !isExpressionFragment
                   ? VOID_TYPE_NAME : getExpressionTypeText(expression);
    }
    else {
      List<JSReturnStatement> returnsWithExpression = ContainerUtil.filter(returnStatements, statement -> statement.getExpression() != null);
      // One return with a value gives that value's type, several give Object, and none gives null
      // (void later). For example, two returns of different numbers still yield Object.
      returnType = returnsWithExpression.size() == 1 ? getExpressionTypeText(returnsWithExpression.get(0).getExpression()) :
                   returnsWithExpression.size() > 1 ? "Object" : null;
      
      for (IntroductionScope scope : introductionScopes) {
        int outputVarsSize = scope.outputVars.size();
        String scopeReturnType = returnType;
        // One output variable is returned directly, so its declared type wins, or "*" when it has
        // none; more than one output is returned as an object literal, hence Object.
        if (outputVarsSize == 1) {
          final JSNamedElement next = scope.outputVars.iterator().next();
          final JSType type = (next instanceof JSVariable) ? ((JSVariable)next).getJSType() : null;
          scopeReturnType = type == null ? null : type.getTypeText(JSType.TypeTextFormat.CODE);
          if (scopeReturnType == null) {
            scopeReturnType = "*";
          }
        }
        else if (outputVarsSize > 1) {
          scopeReturnType = "Object";
        }
        scope.returnType = scopeReturnType;
      }
    }

    for (IntroductionScope scope : introductionScopes) {
      if (scope.returnType == null) {
        scope.returnType = returnType == null ? VOID_TYPE_NAME : returnType;
      }
    }
  }

  @Nullable
  private JSCodeFragment getCodeFragment(PsiFile file, int start, int end) {
    PsiElement statement = findStatement(file.findElementAt(start), start, end);
    PsiElement endStatement = findStatement(file.findElementAt(end > 0 ? end - 1 : end), start, end);

    return JSExtractFunctionUtil.getCodeFragment(statement, endStatement, start, end);
  }

  @Nullable
  public Result doRefactoring(ContextInfo contextInfo, @NotNull JSExtractFunctionSettings settings) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    IntroductionScope introductionScope = settings.getIntroductionScope();
    // The selection is dropped before the document changes under it.
    contextInfo.editor.getSelectionModel().removeSelection();

    // startOffset maps document offsets onto builder indices. Trimming moves it past the leading
    // whitespace, e.g. range start 100 with text "  x = a;" gives leftTrim 2 and startOffset 102.
    int startOffset = contextInfo.possibleRange.getStartOffset();
    String origText = getInitialText(contextInfo);
    String text = origText.trim();
    int leftTrim = origText.indexOf(text);
    startOffset += leftTrim;

    StringBuilder b = new StringBuilder(text);

    JSExtractFunctionSettings.ParametersInfo parametersInfo = getNotNullParametersInfo(settings);
    String semicolon = getStatementTerminator(contextInfo.getContextElement());

    // Each recorded reference whose declaration has a parameter option is renamed in the builder.
    // startOffset is shifted by the length difference so later document ranges still map
    // correctly: renaming "a" to "value" adds -4, so later builder indices grow by 4.
    for (Map.Entry<RangeMarker, JSNamedElement> e : contextInfo.parameterReferences.entrySet()) {
      final JSExtractFunctionSettings.ParameterInfo parameterInfo = parametersInfo.variableOptions.get(e.getValue());

      if (parameterInfo == null) continue;
      final RangeMarker range = e.getKey();
      b.replace(range.getStartOffset() - startOffset, range.getEndOffset() - startOffset,  parameterInfo.name);
      startOffset += e.getValue().getName().length() - parameterInfo.name.length();
    }

    // Inside the extracted function, a continue of an enclosing loop ends the iteration by
    // returning instead. If the statement's text is "continue;", it is 9 characters against 7 for
    // "return;", so startOffset grows by 2.
    for (RangeMarker range : contextInfo.continueStatementsToReplaceWithReturn) {
      int rangeStart = range.getStartOffset();
      int rangeEnd = range.getEndOffset();
      String toInsert = "return" + semicolon;
      b.replace(rangeStart - startOffset, rangeEnd - startOffset, toInsert);
      startOffset += (rangeEnd - rangeStart) - toInsert.length();
    }

    text = b.toString();
    String callPrefix = "", callSuffix = "";

    final Pair<JSExpression, TextRange> expressionDescriptor = contextInfo.myCodeFragment.getExpression();
    if (expressionDescriptor != null) {
      // A partial JSX selection is wrapped in a fragment so it stays one expression. The body
      // returns the value unless the type is void, and it ends with the dialect's terminator.
      final boolean exprIsVoid = VOID_TYPE_NAME.equals(introductionScope.returnType);
      if (expressionDescriptor.first instanceof JSXXmlLiteralExpressionImpl && expressionDescriptor.second != null) {
        // wrap the selected part of a JSX expression into a fragment
        text = "<>" + (StringUtil.contains(text, "\n") ? "\n" + text + "\n" : text) + "</>";
      }
      text = (exprIsVoid ? "" : getReturnStatementPrefix()) + text;
      if (!text.endsWith(semicolon)) {
        text += semicolon;
      }
    }
    else {
      // Outputs the user unchecked are dropped. A copy is filtered so the scope's set is not
      // changed.
      final List<JSNamedElement> outputVars = new ArrayList<>(introductionScope.outputVars);
      Iterator<JSNamedElement> i = outputVars.iterator();
      while (i.hasNext()) {
        JSNamedElement var = i.next();
        final JSExtractFunctionSettings.ParameterInfo parameterInfo = parametersInfo.variableOptions.get(var);
        if (parameterInfo != null && !parameterInfo.used) {
          i.remove();
        }
      }
      // The function returns the single output and the call assigns it back. When the declaration
      // lies inside the extracted range it moves into the function, so the call site declares it
      // again, e.g. "let x = extracted(a)".
      if (outputVars.size() == 1) {
        final JSNamedElement var = outputVars.get(0);
        final JSType type = (var instanceof JSVariable) ? ((JSVariable)var).getJSType() : null;
        text += getReturnText(semicolon, var);

        boolean createVar = extractedRangeContainsDeclaration(contextInfo, var);

        callPrefix = (createVar ? getVariableDeclarationPrefix(var, contextInfo.holder) : "") + var.getName();
        if (contextInfo.isActionScript() && createVar && type != null) {
          callPrefix +=  ":" +type.getTypeText();
        }
        callPrefix += " = ";
      }
      else if (outputVars.size() > 1) {
        // The function returns an object literal. With destructuring available, and every output
        // declared inside the range with a usable common keyword, the call becomes e.g. "const {
        // a, b } = f()". Otherwise it becomes "var __ret = f()" followed by one assignment per
        // output.
        text += getReturnLiteralObjectText(contextInfo, outputVars, semicolon);

        JSVarStatement.VarKeyword commonVarKeyword;
        if (DialectDetector.hasFeature(contextInfo.holder, JSLanguageFeature.DESTRUCTURING_ASSIGNMENT)
            && ContainerUtil.and(outputVars, variable -> extractedRangeContainsDeclaration(contextInfo, variable))
            && ((commonVarKeyword = getCommonKeywordForDestructuring(outputVars, contextInfo.holder)) != null)) {
          callPrefix = getOutputDestructuringDeclarationPrefix(commonVarKeyword, outputVars);
        } else {
          callPrefix = getVariableDeclarationPrefix(null, contextInfo.holder) + RET_PREFIX + (contextInfo.isActionScript() ? ":Object" : "") + " = ";
          callSuffix = getOutputVariablesInitialization(contextInfo, outputVars, semicolon);
        }
      }
    }

    // The selection contained a return with a value, so the call site must return the function's
    // result as well.
    if (contextInfo.hasReturnValue) {
      callPrefix += getReturnStatementPrefix();
    }
    // Only await outside nested functions sets this flag, so the call must be awaited.
    if (contextInfo.isAsync()) {
      callPrefix += "await ";
    }

    if (settings.makeFunctionExpression() && (isPropertyContext(introductionScope.parent) ||
                                              ExtractedFunctionSignatureGenerator.findClassRefForScope(contextInfo.getContextElement(), introductionScope.parent) != null)) {
      callPrefix += "this.";
    }

    String introducedFunctionText = getSignatureGenerator().fun(settings, contextInfo);
    introducedFunctionText = addBodyToSignature(introducedFunctionText, text);

    // A function expression declared as a statement needs its own terminator, which property and
    // class-member forms do not take.
    if (settings.makeFunctionExpression() && !isPropertyContext(introductionScope.parent) && !introductionScope.isClassContext()) {
      introducedFunctionText += semicolon;
    }

    PsiElement fromText = createFunctionFromText(introductionScope, introducedFunctionText);

    if (fromText == null || findExtractedNamedElement(fromText) == null) return null;

    // Only expression fragments get a replacer; the statement path below asserts nothing about it.
    JSIntroducedExpressionUtil.Replacer replacer = expressionDescriptor != null ? JSIntroducedExpressionUtil.createReplacer(expressionDescriptor) :
                                                   null;

    // The function is inserted before the anchor, so it appears ahead of the code that will call
    // it.
    PsiElement functionAnchor = findFunctionAnchor(introductionScope.parent, contextInfo.getContextElement());

    PsiElement created = introductionScope.parent.addBefore(fromText, functionAnchor);

    // For ECMA4, a qualified return type whose short name differs gets an import, e.g.
    // "flash.events.Event" has short name "Event", so it is imported.
    if (contextInfo.ecmaL4 && created instanceof JSFunction)  {
      PsiElement typeElement = ((JSFunction) created).getReturnTypeElement();
      String typeName = JSResolveUtil.getShortTypeName(introductionScope.returnType, true);

      if (typeElement != null && introductionScope.returnType.indexOf('.') != -1 &&
          !introductionScope.returnType.equals(typeName)) {
        ImportUtils.doImport(typeElement, introductionScope.returnType, false);
      }
    }

    final ArrayList<FormatFixer> formatFixers = new ArrayList<>();
    // Declarations inside an XML-backed class are not reformatted.
    if (!(introductionScope.parent instanceof XmlBackedJSClass)) {
      formatFixers.add(FormatFixer.create(created, FormatFixer.Mode.Reformat));
    }


    String callArgs = buildCallArguments(parametersInfo);
    String callString = createMethodCallStringAfterExtractMethod(contextInfo, settings, callArgs, callPrefix, introductionScope);

    // The call is parsed with the context element so that dialect and type resolution match the
    // surrounding code.
    JSStatement callStatement = JSPsiElementFactory.createJSStatement(callString + semicolon, contextInfo.getContextElement());

    JSElement callElement;
    // An expression fragment replaces only the selected expression with the call's expression; a
    // statement fragment replaces the first statement and deletes the rest.
    if (contextInfo.isExpression) {
      JSExpression callExpression = ObjectUtils.assertNotNull(PsiTreeUtil.findChildOfType(callStatement, JSExpression.class));
      assert replacer != null;
      callElement = (JSElement)replacer.replaceExpression(callExpression);
    }
    else {
      callElement = (JSElement)replaceStatements(ObjectUtils.assertNotNull(callStatement), contextInfo.myCodeFragment.getStatementElements());
    }

    // The output assignments are parsed as one tree. Its first node and every following sibling
    // are inserted after the call, in order.
    if (callSuffix.length() > 0) {
      PsiElement callEpilogue = JSChangeUtil.createJSTreeFromTextWithContext(callSuffix, contextInfo.getContextElement()).getPsi();

      PsiElement last = callEpilogue.getNextSibling();
      while (last.getNextSibling() != null) {
        last = last.getNextSibling();
      }
      callElement.getParent().addRangeAfter(callEpilogue, last, callElement);
    }

    // Operator precedence makes this (statement fragment with more than one statement) OR
    // (assignments were added).
    boolean needReformat = !contextInfo.isExpression &&
                           contextInfo.myCodeFragment.getStatementElements().size() > 1 ||
                           callSuffix.length() > 0;
    if (needReformat) {
      formatFixers.add(FormatFixer.create(callElement, FormatFixer.Mode.Reformat));
    }

    // Smart pointers are created before reformatting, so the Result still finds the declaration
    // and the call reference after FormatFixer rebuilds the PSI.
    final JSNamedElement extractedNamedElement = findExtractedNamedElement(created);
    final JSReferenceExpression reference = findReferenceByName(settings.getMethodName(), callElement);

    if (extractedNamedElement == null || reference == null) {
      return null;
    }

    SmartPointerManager smartPointerManager = SmartPointerManager.getInstance(extractedNamedElement.getProject());
    @SuppressWarnings("unchecked") SmartPsiElementPointer<JSNamedElement> declarationPointer = smartPointerManager.createSmartPsiElementPointer(extractedNamedElement);
    SmartPsiElementPointer<JSReferenceExpression> referencePointer = smartPointerManager.createSmartPsiElementPointer(reference);

    FormatFixer.fixAll(formatFixers);

    return new Result(declarationPointer, referencePointer);
  }

  /**
   * Expressions directly under return or yield are taken with their full text, not simplified.
   */
  private static boolean shouldPreserveExpression(JSExpression expression) {
    PsiElement parent = expression == null ? null : expression.getParent();

    return parent instanceof JSReturnStatement
           || parent instanceof JSYieldExpression;
  }

  @NotNull
  private String getInitialText(ContextInfo contextInfo) {
    @Nullable
    Pair<JSExpression, TextRange> expression = contextInfo.myCodeFragment.getExpression();
    if (expression != null && !shouldPreserveExpression(expression.first)) {
      final Pair<JSExpression, TextRange> simplified = JSBaseIntroduceHandler.simplifyExpression(expression);
      if (simplified != expression) {
        String text = simplified.getFirst().getText();
        if (simplified.getSecond() != null) {
          // Shifting by the expression's text offset turns a document range into an index range
          // within the expression's own text.
          TextRange range = simplified.getSecond().shiftLeft(simplified.getFirst().getTextOffset());
          return text.substring(range.getStartOffset(), range.getEndOffset());
        }
        return text;
      }
    }
    return contextInfo.editor.getDocument().getText(contextInfo.possibleRange);
  }

  @NotNull
  private static String buildCallArguments(@NotNull JSExtractFunctionSettings.ParametersInfo parametersInfo) {
    String callArgs = "";
    boolean referencesArguments = false;
    for (JSNamedElement var : getOrderedParameters(parametersInfo)) {
      if (isArgumentsReference(var)) {
        referencesArguments = true;
        continue;
      }
      final JSExtractFunctionSettings.ParameterInfo parameterInfo = parametersInfo.variableOptions.get(var);
      if (parameterInfo != null && !parameterInfo.used) continue;
      if (callArgs.length() > 0) callArgs += ",";
      callArgs += var.getName();
    }

    if (referencesArguments) {
      if (callArgs.length() > 0) {
        callArgs += ",";
      }
      callArgs += "arguments";
    }

    return callArgs;
  }

  /**
   * Expects at least one element and that the extracted elements are contiguous siblings under one
   * parent. The first is replaced by the call and the second through last are deleted as a single
   * range.
   */
  private static PsiElement replaceStatements(@NotNull JSStatement callStatement, @NotNull List<? extends PsiElement> extractedElements) {
    assert !extractedElements.isEmpty();

    PsiElement result = extractedElements.get(0).replace(callStatement);

    if (extractedElements.size() > 1) {
      final PsiElement first = extractedElements.get(1);
      final PsiElement last = extractedElements.get(extractedElements.size() - 1);
      first.getParent().deleteChildRange(first, last);
    }

    return result;
  }

  @Nullable
  private static JSVarStatement.VarKeyword getCommonKeywordForDestructuring(@NotNull List<JSNamedElement> outputDeclarations,
                                                                            @Nullable DialectOptionHolder holder) {
    Set<JSVarStatement.VarKeyword> keywords =
      ContainerUtil.map2Set(outputDeclarations, element -> getKeywordForDeclaration(element, holder));

    if (keywords.size() == 1) {
      return keywords.iterator().next();
    }

    // if any of variables was declared with 'var' declaration
    // we can't use keywords at all
    if (keywords.contains(JSVarStatement.VarKeyword.VAR)) {
      return null;
    }

    // if any of variables was declared with 'let'
    // common keyword will be 'let'
    if (keywords.contains(JSVarStatement.VarKeyword.LET)) {
      return JSVarStatement.VarKeyword.LET;
    }

    // in any other case, common keyword will be 'const'
    return JSVarStatement.VarKeyword.CONST;
  }

  @NotNull
  private static JSVarStatement.VarKeyword getKeywordForDeclaration(@Nullable JSNamedElement variable,
                                                                    @Nullable DialectOptionHolder dialect) {
    if (variable == null) {
      return dialect != null && dialect.hasFeature(JSLanguageFeature.LET_DEFINITIONS)
             ? JSVarStatement.VarKeyword.CONST
             : JSVarStatement.VarKeyword.VAR;
    }

    if (variable instanceof JSVariable) {
      final JSVarStatement statement = ((JSVariable)variable).getStatement();
      if (statement != null) {
        return ObjectUtils.coalesce(statement.getVarKeyword(), JSVarStatement.VarKeyword.VAR);
      }
    }

    return JSVarStatement.VarKeyword.CONST;
  }

  private static boolean extractedRangeContainsDeclaration(@NotNull ContextInfo contextInfo, @NotNull JSNamedElement declaration) {
    return extractedRangeContainsDeclaration(contextInfo.possibleRange, declaration);
  }

  /**
   * Containment is by text range, so a declaration without a range counts as outside.
   */
  private static boolean extractedRangeContainsDeclaration(@NotNull TextRange extractedRange, @NotNull JSNamedElement declaration) {
    TextRange textRange = declaration.getTextRange();
    if (textRange == null) {
      return false;
    }

    return extractedRange.contains(textRange);
  }

  /**
   * Appended to the function body, e.g. "\nreturn total;" with ";" as terminator.
   */
  private static String getReturnText(final String semicolon, final JSNamedElement var) {
    return "\n" +
           "return " + (var.getName()) +
           semicolon;
  }

  /**
   * For example const with outputs a, b gives "const { a, b } = ".
   */
  private String getOutputDestructuringDeclarationPrefix(@NotNull JSVarStatement.VarKeyword commonVarKeyword,
                                                         @NotNull List<JSNamedElement> outputVars) {
    final String variables = StringUtil.join(outputVars, outputVar -> outputVar.getName(), ", ");
    return getVarKeywordText(commonVarKeyword) + "{ " + variables + " } = ";
  }

  @NotNull
  private String getOutputVariablesInitialization(@NotNull ContextInfo contextInfo, @NotNull List<JSNamedElement> outputVars,
                                                  @NotNull String semicolon) {
    String result = "\n" + StringUtil.join(outputVars, outputVar -> {
        String varName = outputVar.getName();
        boolean hasVariableDeclarationInExtractedText = extractedRangeContainsDeclaration(contextInfo, outputVar);

        String varPrefix = hasVariableDeclarationInExtractedText ?
                           getVariableDeclarationPrefix(outputVar, contextInfo.holder) :
                           "";

        return varPrefix + varName + " = " + RET_PREFIX + "." + varName + semicolon;
      }, "\n");

    return result;
  }

  @NotNull
  private static String getReturnLiteralObjectText(@NotNull ContextInfo contextInfo, @NotNull List<JSNamedElement> outputVars,
                                                   @NotNull String semicolon) {
    DialectOptionHolder holder = contextInfo.holder;
    boolean isShorthandPropertyAllow = holder != null && holder.hasFeature(JSLanguageFeature.SHORTHAND_PROPERTY_NAMES);

    final String result = "\n" +
                          "return {" +
                          StringUtil.join(outputVars, outputVar -> {
                            String varName = outputVar.getName();

                            return isShorthandPropertyAllow ? varName : varName + ":" + varName;
                          }, ", ") +
                          "}" +
                          semicolon;

    return result;
  }

  /**
   * For non-ECMA4 classes, the call is "ClassName.m(args)" when static extraction is possible and
   * chosen, otherwise "this.m(args)". Elsewhere it is a plain call, or "m.call(this, args)" when
   * this is used directly in the selection and the function will not be reached through this.
   */
  protected String createMethodCallStringAfterExtractMethod(ContextInfo contextInfo,
                                                            JSExtractFunctionSettings settings,
                                                            String callArgs,
                                                            String callPrefix,
                                                            IntroductionScope scope) {
    String methodName = settings.getMethodName();

    if (scope.isClassContext() && !contextInfo.ecmaL4) {
      final boolean isStaticCallFromInstanceContext = possibleToExtractStaticFromInstance(contextInfo, scope) && settings.makeStatic();
      final String className = ((JSClass)scope.getParent()).getName();
      final String scopePrefix = isStaticCallFromInstanceContext ? className : "this";
      return callPrefix + scopePrefix + "." + methodName + "(" + callArgs + ")";
    }
    else {
      PsiElement parent = scope.parent;
      // Equivalent to NOT (function expression AND (class reference OR object literal)), the exact
      // complement of the "this." prefix test in doRefactoring.
      boolean shouldProvideDirectThis = !settings.makeFunctionExpression() || settings.makeFunctionExpression() && ExtractedFunctionSignatureGenerator.findClassRefForScope(contextInfo.getContextElement(), parent) == null  && !isPropertyContext(parent);

      if (shouldProvideDirectThis && !contextInfo.isActionScript() && contextInfo.hasThisUsage) {        
        return callPrefix + methodName + ".call(this" + (callArgs.isEmpty() ? "" : ", ") + callArgs + ")";
      }
      return callPrefix + methodName + "(" + callArgs + ")";
    }
  }

  @Nullable
  protected PsiElement createFunctionFromText(IntroductionScope introductionScope, String introducedFunctionText) {
    final PsiElement parent = introductionScope.getParent();

    if (introductionScope.isClassContext() && !DialectDetector.isActionScript(parent)) {
      return JSChangeUtil.createClassMemberPsiFromTextWithContext(introducedFunctionText, parent, JSElement.class);
    }
    else if (isPropertyContext(parent)) {
      // make a property from introduced function
      JSObjectLiteralExpression objectLiteralExpression =
        JSPsiElementFactory.createJSExpression("{" + introducedFunctionText + "}", parent, JSObjectLiteralExpression.class);
      return objectLiteralExpression.getFirstProperty();
    } else {
      ASTNode node = JSChangeUtil.createJSTreeFromTextWithContext(introducedFunctionText, parent);
      return node != null ? node.getPsi() : null;
    }
  }

  /**
   * Taken from code style for the context element, so generated statements follow the project's
   * semicolon setting.
   */
  protected String getStatementTerminator(@NotNull final PsiElement contextElement) {
    return JSCodeStyleSettings.getSemicolon(contextElement);
  }

  protected String getReturnStatementPrefix() {
    return "return ";
  }
  
  @NotNull
  protected ExtractedFunctionSignatureGenerator getSignatureGenerator() {
    return new ExtractedFunctionSignatureGenerator();
  }

  @NotNull
  protected String getVariableDeclarationPrefix(@Nullable JSNamedElement declaration, @Nullable DialectOptionHolder dialect) {
    JSVarStatement.VarKeyword keyword = getKeywordForDeclaration(declaration, dialect);
    String varKeywordText = getVarKeywordText(keyword);

    return varKeywordText;
  }

  @NotNull
  protected String getVarKeywordText(@NotNull JSVarStatement.VarKeyword keyword) {
    return keyword.getText() + " ";
  }

  /**
   * For example signature "function f(a)" with body "return a;" gives "function f(a){\nreturn
   * a;\n}".
   */
  protected String addBodyToSignature(final String signature, final String body) {
    return (signature + "{\n" + body) + "\n}";
  }

  @Nullable
  private PsiElement findFunctionAnchor(PsiElement scope, PsiElement startElement) {
    boolean placeAtScopeStart = startElement != null && JSCodeStyleSettings.isLocalDeclarationsAtScopeStart(startElement);
    PsiElement anchor = JSUtils.findFunctionAnchor(scope, startElement, placeAtScopeStart);
    return needInsertAfter(scope, anchor) ? PsiTreeUtil.skipWhitespacesForward(anchor) : JSPsiImplUtils.findLeadingCommentOrSelf(anchor);
  }

  protected boolean needInsertAfter(@NotNull PsiElement parent, @Nullable PsiElement functionAnchor) {
    return parent instanceof JSClass || functionAnchor instanceof JSPackageStatement;
  }

  /**
   * Matches the implicit arguments object, not a parameter that is itself named "arguments".
   */
  static boolean isArgumentsReference(final JSNamedElement var) {
    return "arguments".equals(var.getName()) && !(var instanceof JSParameter);
  }

  /**
   * Uses a function expression's body, collapses runs of newline, carriage return, space and '|'
   * characters into one space, and keeps 30 characters. For example "{\n  a: 1\n}" becomes
   * "starting with { a: 1 }".
   */
  private static String getExpressionElementPresentation(PsiElement element) {
    if (element instanceof JSFunctionExpression) {
      final JSBlockStatement block = ((JSFunctionExpression)element).getBlock();
      if (block != null) element = block;
    }
    String s = element.getText();

    String compactedText = s.replaceAll("[\\n|\\r| ]+", " ");
    return "starting with " + (compactedText.substring(0, Math.min(compactedText.length(), 30)));
  }

  @Nullable
  protected IntroductionScope createPairWithPresentation(PsiElement parent) {
    if (parent == null) return null;
    String presentation = null;
    boolean forceMakeFunExpr = false;
    PsiElement element = parent;
    Class[] classes = ArrayUtil.append(getScopeTypes(), JSFunction.class);
    while (element instanceof JSBlockStatement) {
      element = PsiTreeUtil.getParentOfType(element, classes);
    }

    if (element instanceof JSObjectLiteralExpression) {
      final PsiElement objectParent = element.getParent();

      PsiElement assignedTo = null;
      if (objectParent instanceof JSAssignmentExpression) {
        assignedTo = ((JSAssignmentExpression)objectParent).getLOperand();
      }
      else if (objectParent instanceof JSVariable) {
        assignedTo = ((JSVariable)objectParent).getNameIdentifier();
      }
      presentation = "object " + (assignedTo == null ? getExpressionElementPresentation(element) : ("assigned to " + assignedTo.getText()));
      forceMakeFunExpr = true;
    }
    else if (element instanceof JSFile) {
      presentation = JSBundle.message("javascript.language.term.global");
    }
    else if (element instanceof XmlTagChild) {
      presentation = JSBundle.message(element instanceof JSEmbeddedContent ? "javascript.language.term.global" : "javascript.language.term.xml.tag");
      if (element instanceof XmlTag) {
        presentation += " " + ((XmlTag)element).getName();
      }
    }
    else {
      presentation = new JSNamedElementPresenter(element).describeWithQualifiedName();
    }

    return new IntroductionScope(parent, presentation, forceMakeFunExpr);
  }

  protected Class[] getScopeTypes() {
    return classTypes;
  }

  protected boolean acceptBlockStatementAsScope(JSBlockStatement blockStatement) {
    return false;
  }

  /**
   * Inside a decorator, the search climbs until the scope is no longer a class. In an XML
   * attribute value it uses the script tag content, and embedded expression content is skipped
   * upward. An object literal is a scope only when the position is inside a property whose
   * initializer is a function.
   */
  @Nullable
  public IntroductionScope findBase(PsiElement at, boolean findAll) {
    final PsiElement decorator = PsiTreeUtil.getParentOfType(at, ES6Decorator.class);
    if (decorator != null) {
      IntroductionScope base = findBase(decorator, findAll);

      while (base != null && base.getParent() instanceof JSClass) {
        base = findBase(base.getParent(), findAll);
      }

      return base;
    }
    if (at.getContainingFile() instanceof XmlFile &&
        PsiTreeUtil.getParentOfType(at, XmlAttributeValue.class) != null) {
      final PsiElement scriptTagAnchor = JSUtils.findScriptTagContent((XmlFile)at.getContainingFile());
      if (scriptTagAnchor != null) {
        return createPairWithPresentation(scriptTagAnchor);
      }
    }

    PsiElement parent = PsiTreeUtil.getParentOfType(at, getScopeTypes());
    if (JSPsiImplUtils.isEmbeddedExpressionContent(parent)) {
      return findBase(parent.getParent(), findAll);
    }
    if (parent instanceof JSObjectLiteralExpression) {
      JSProperty containingProp = PsiTreeUtil.getParentOfType(at, JSProperty.class);
      if (containingProp == null || containingProp.tryGetFunctionInitializer() == null) {
        return findBase(parent.getParent(), findAll);
      }
    }

    // Block statements are examined from the inside out. With findAll, any function body is
    // returned at once. A body inside something with a class reference makes the next enclosing
    // scope the result. Anonymous event handlers are skipped, and the body of a function
    // expression that is called at once is returned.
    boolean stopOnNextParent = false;
    while (parent instanceof JSBlockStatement) {
			if (acceptBlockStatementAsScope((JSBlockStatement)parent) || stopOnNextParent) {
        return createPairWithPresentation(parent);
      }
      final PsiElement grandParent = parent.getParent();
      if (grandParent instanceof JSFunction) {
          if (findAll) {
            return createPairWithPresentation(parent);
          }
          final PsiElement ref = ExtractedFunctionSignatureGenerator.findClassRef(parent);
          if (ref != null) {
            stopOnNextParent = true;
            parent = grandParent;
          }
          else if (grandParent instanceof JSFunctionExpression) {
            if (ActionScriptResolveUtil.isAnonymousEventHandler((JSFunctionExpression)grandParent)) {
              parent = PsiTreeUtil.getParentOfType(parent, getScopeTypes());
              continue;
            }
            PsiElement functionExpressionParent = grandParent.getParent();
            if (functionExpressionParent instanceof JSParenthesizedExpression) {
              functionExpressionParent = functionExpressionParent.getParent();
            }
            if (functionExpressionParent instanceof JSCallExpression) {
              return createPairWithPresentation(parent);
            }
          }
      }
      parent = PsiTreeUtil.getParentOfType(parent, getScopeTypes());
    }

    // A file with a context, such as injected code, is replaced by the class its XML context
    // refers to, when there is one.
    if (parent instanceof JSFile && parent.getContext() != null) {
      PsiElement classFromContext = JSResolveUtil.getClassReferenceForXmlFromContext(parent);
      if (classFromContext != null) parent = classFromContext;
    }

    // A null result ends the chain that findBases builds.
    if (at instanceof XmlBackedJSClass) return null;
    return createPairWithPresentation(parent);
  }

  /**
   * Innermost first; the chain ends at the first file or XML tag-level scope, which is included
   * last. For example, a function inside a function in a file gives [inner body, outer body,
   * file].
   */
  public List<IntroductionScope> findBases(final PsiElement at) {
    List<IntroductionScope> scopes = new ArrayList<>();
    IntroductionScope currentScope = findBase(at, true);
    while (currentScope != null && !(currentScope.parent instanceof JSFile) && !(currentScope.parent instanceof XmlTagChild)) {
      scopes.add(currentScope);
      currentScope = findBase(currentScope.parent, true);
    }
    if (currentScope != null) scopes.add(currentScope);
    return scopes;
  }

  @Override
  public void invoke(@NotNull final Project project, final PsiElement @NotNull [] elements, final DataContext dataContext) {
    // Extraction needs an editor selection, so the element-based entry point is unsupported.
    throw new UnsupportedOperationException();
  }

  /**
   * Pointers survive reformatting; the getters return null if an element no longer exists.
   */
  public static class Result {
    @NotNull private final SmartPsiElementPointer<? extends JSNamedElement> declaration;
    @NotNull private final SmartPsiElementPointer<? extends JSReferenceExpression> reference;

    public Result(@NotNull SmartPsiElementPointer<? extends JSNamedElement> declaration,
                  @NotNull SmartPsiElementPointer<? extends JSReferenceExpression> reference) {
      this.declaration = declaration;
      this.reference = reference;
    }

    @Nullable 
    public JSNamedElement getDeclaration() {
      return declaration.getElement();
    }

    @Nullable
    public JSReferenceExpression getReference() {
      return reference.getElement();
    }
  }

  /**
   * usedVars become parameters and outputVars become return values for this scope. Both are
   * insertion-ordered, which fixes the parameter order and the order in the returned object.
   * returnType is set by fillScopeReturnTypes.
   */
  public static class IntroductionScope {
    @NotNull public final PsiElement parent;
    public final String presentation;
    public final boolean forceMakeFunExpr;

    public final Set<JSNamedElement> usedVars = new LinkedHashSet<>();
    public final Set<JSNamedElement> outputVars = new LinkedHashSet<>();
    String returnType;

    public IntroductionScope(@NotNull PsiElement parent, final String presentation) {
      this(parent, presentation, false);
    }

    public IntroductionScope(@NotNull PsiElement parent, final String presentation, boolean forceMakeFunExpr) {
      this.parent = parent;
      this.presentation = presentation;
      this.forceMakeFunExpr = forceMakeFunExpr;
    }

    @Override
    public String toString() {
      return presentation;
    }

    public boolean isClassContext() {
      return parent instanceof JSClass;
    }

    /**
     * Embedded content counts as global, like a whole file.
     */
    public boolean isGlobal() {
      return parent instanceof JSFile || parent instanceof JSEmbeddedContent;
    }

    @NotNull
    public PsiElement getParent() {
      return parent;
    }
  }

  /**
   * The analysis of one selection, built in the constructor. Variable findings go into each
   * IntroductionScope, while flags such as this, super and await usage, and the first problem
   * found, stay here.
   */
  static class ContextInfo implements JSSignatureContext {
    @NotNull public final JSCodeFragment myCodeFragment;
    @NotNull public final TextRange possibleRange;
    private final List<RangeMarker> continueStatementsToReplaceWithReturn;
    /**
     * Range markers follow document edits. Insertion order follows the visitor's traversal, which
     * doRefactoring's offset arithmetic relies on when renaming references.
     */
    private final Map<RangeMarker, JSNamedElement> parameterReferences = new LinkedHashMap<>();
    public final List<IntroductionScope> introductionScopes;
    @NotNull public final Project project;
    @NotNull final PsiFile file;
    public final boolean ecmaL4;
    @NotNull public final Editor editor;
    final boolean isExpression;
    final boolean hasReturnValue;
    boolean hasThisUsage;
    boolean hasSuperUsage;
    public boolean hasAwaitExpressions;
    private String myProblem;
    @Nullable
    public final DialectOptionHolder holder;

    private ContextInfo(@NotNull final Editor editor, @NotNull final PsiFile file,
                        @NotNull final JSCodeFragment selectionCodeFragment,
                        @NotNull final List<IntroductionScope> introductionScopes,
                        @NotNull final Set<JSReturnStatement> returnStatements,
                        @NotNull final Set<JSContinueStatement> continueStatements) {
      this.editor = editor;
      Document document = editor.getDocument();
      possibleRange = selectionCodeFragment.getTextRange();

      this.file = file;
      project = file.getProject();

      myCodeFragment = selectionCodeFragment;


      isExpression = myCodeFragment.getExpression() != null;

      PsiElement contextElement = myCodeFragment.getContextElement();
      holder = DialectDetector.dialectOfElement(contextElement);

      ecmaL4 = holder != null && holder.isECMA4;
      this.introductionScopes = introductionScopes;
      hasReturnValue = ContainerUtil.find(returnStatements, statement -> statement.getExpression() != null) != null;


      // Markers are taken now, before any edit, so doRefactoring can still locate each continue
      // after text changes.
      continueStatementsToReplaceWithReturn = ContainerUtil.map(continueStatements, statement -> document.createRangeMarker(statement.getTextRange()));

      JSRecursiveElementVisitor elementVisitor = new JSRecursiveElementVisitor() {
        // processed stops a declaration from being analysed twice. currentFunction marks when the
        // visitor is inside a nested function, where this, super and await belong to that
        // function, not to the selection.
        final Set<JSNamedElement> processed = new THashSet<>();
        JSFunction currentFunction;

        @Override
        public void visitJSReferenceExpression(final @NotNull JSReferenceExpression node) {
          // References outside the selection are ignored. Only unqualified, non-self references
          // are resolved, since a qualified name needs no parameter.
          if (!(possibleRange.contains(node.getTextRange()))) return;
          super.visitJSReferenceExpression(node);
          if (node.getQualifier() == null && !JSResolveUtil.isSelfReference(node)) {
            handleResolveResult(node);
          }
        }

        @Override
        public void visitJSLiteralExpression(final @NotNull JSLiteralExpression node) {
          super.visitJSLiteralExpression(node);
          // For a JSX literal the first qualifier reference is used, or else the literal's own
          // reference, so a component used as a tag can become a parameter.
          if (node instanceof JSXXmlLiteralExpressionImpl && possibleRange.contains(node.getTextRange())) {
            final JSXmlLiteralExpression xmlLiteral = (JSXXmlLiteralExpressionImpl)node;
            final PsiReference topLevelReference = ObjectUtils.coalesce(JSXResolveUtil.getFirstQualifierReference(xmlLiteral), node.getReference());
            if (topLevelReference == null) return;
            handleResolveResult(topLevelReference);
          }
        }

        @Override
        public void visitJSVariable(final @NotNull JSVariable node) {
          super.visitJSVariable(node);
          handleDeclaration(node);
        }

        @Override
        public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {
          // A nested function expression is analysed with currentFunction set and then restored,
          // so nesting at any depth unwinds correctly.
          if (!(possibleRange.contains(node.getTextRange()))) return;
          JSFunction prevCurrentFunction = currentFunction;
          currentFunction = node;
          super.visitJSFunctionExpression(node);
          currentFunction = prevCurrentFunction;
        }

        @Override
        public void visitJSPrefixExpression(@NotNull JSPrefixExpression node) {
          if (!(possibleRange.contains(node.getTextRange()))) return;
          // Only an await outside any nested function makes the extracted function async.
          if (currentFunction == null && node.getOperationSign() == JSTokenTypes.AWAIT_KEYWORD) {
            hasAwaitExpressions = true;
          }
          super.visitJSPrefixExpression(node);
        }

        @Override
        public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
          handleDeclaration(node);
          JSFunction prevCurrentFunction = currentFunction;
          currentFunction = node;
          super.visitJSFunctionDeclaration(node);
          currentFunction = prevCurrentFunction;
        }

        @Override
        public void visitJSThisExpression(JSThisExpression node) {
          if (!(possibleRange.contains(node.getTextRange()))) return;
          if (currentFunction == null) hasThisUsage = true;
          super.visitJSThisExpression(node);
        }

        @Override
        public void visitJSSuperExpression(JSSuperExpression superExpression) {
          if (!(possibleRange.contains(superExpression.getTextRange()))) return;
          if (currentFunction == null) hasSuperUsage = true;
          super.visitJSSuperExpression(superExpression);
        }

        // Only declarations in this file are tracked. Each resolved reference is recorded with a
        // range marker so doRefactoring can rename it to the chosen parameter name.
        private void handleResolveResult(@NotNull final PsiReference node) {
          PsiElement element = node.resolve();
          if (element instanceof JSNamedElement && element.getContainingFile().equals(file)) {
            final JSNamedElement declaration = (JSNamedElement)element;
            handleReferenced(declaration);
            parameterReferences.put(document.createRangeMarker(node.getElement().getTextRange()), declaration);
          }
        }

        // Class members are reached through this or the class, so they are skipped. A declaration
        // becomes a parameter for each scope it cannot be seen from, unless it is declared inside
        // the selection itself.
        private void handleReferenced(@NotNull final JSNamedElement declaration) {
          final PsiElement classParent = JSResolveUtil.findParent(declaration);
          if (classParent instanceof JSClass) return;
          final PsiElement declarationScope = JSUseScopeProvider.getUseScopeElement(declaration);
          for (IntroductionScope scope : introductionScopes) {
            if (!reachableFromExtractScope(declarationScope, scope) &&
                !extractedRangeContainsDeclaration(possibleRange, declaration)) {
              scope.usedVars.add(declaration);
            }
          }
          handleDeclaration(declaration);
        }

        // Decides whether a declaration must be returned as an output. It needs a write inside the
        // selection that the new function cannot make directly: the declaration moves in, or the
        // scope cannot see it. It also needs a read after the extracted code.
        private void handleDeclaration(@NotNull final JSNamedElement declaration) {
          if (!processed.add(declaration)) return;

          final PsiElement classParent = JSResolveUtil.findParent(declaration);
          if (classParent instanceof JSClass) return;

          boolean hasReadsOutOfBlock = false;
          Set<IntroductionScope> hasWritesInBlock = new THashSet<>();

          if (extractedRangeContainsDeclaration(possibleRange, declaration)) {
            hasWritesInBlock.addAll(introductionScopes);
          }

          final PsiElement declarationScope = JSUseScopeProvider.getUseScopeElement(declaration);

          Set<IntroductionScope> varIsReachableFrom = new THashSet<>();

          for (IntroductionScope scope : introductionScopes) {
            if (reachableFromExtractScope(declarationScope, scope)) {
              varIsReachableFrom.add(scope);
            }
          }

          for (PsiReference ref : ReferencesSearch.search(declaration, new LocalSearchScope(declaration.getContainingFile()))) {
            final TextRange textRange = ref.getElement().getTextRange();

            // A function declared inside the selection but referenced earlier outside it would
            // lose that use once moved, so the analysis stops with a problem.
            if (declaration instanceof JSFunction
                && extractedRangeContainsDeclaration(possibleRange, declaration)
                && !possibleRange.contains(textRange)
                && textRange.getEndOffset() <= declaration.getTextRange().getStartOffset()) {
              myProblem = JSBundle.message("javascript.refactoring.extract.function.function.used.before.declaring");
              return;
            }

            final ReadWriteAccessDetector.Access access = JSReadWriteAccessDetector.ourInstance.getExpressionAccess(ref.getElement());
            // A read counts as outside when it lies outside the selection, or when it lies inside
            // a loop that encloses the selection, since the next iteration reads the value. For
            // example, "x = x + 1" extracted from a loop body needs x returned.
            if ((access != ReadWriteAccessDetector.Access.Write || JSResolveUtil.isSelfReference(ref.getElement())) &&
                (!possibleRange.contains(textRange) || declarationScope != null && isInsideLoop(ref.getElement(), declarationScope))) {
              hasReadsOutOfBlock = true;
            }

            // Scopes that can already see the variable get no output for it; the new function
            // assigns it in place.
            if (access != ReadWriteAccessDetector.Access.Read && possibleRange.contains(textRange)) {
              for (IntroductionScope scope : introductionScopes) {
                if (!varIsReachableFrom.contains(scope)) hasWritesInBlock.add(scope);
              }
            }
          }

          if (hasReadsOutOfBlock) {
            for (IntroductionScope scope : hasWritesInBlock) {
              scope.outputVars.add(declaration);
            }
          }
        }

        // Walks loop ancestors, stopping at the first ancestor of the declaration scope's class.
        // It is true as soon as a loop is not wholly inside the selection.
        private boolean isInsideLoop(final PsiElement element, final PsiElement scope) {
          PsiElement parent = PsiTreeUtil.getParentOfType(element, JSLoopStatement.class, scope.getClass());
          while (parent instanceof JSLoopStatement) {
            if (!possibleRange.contains(parent.getTextRange())) return true;
            parent = PsiTreeUtil.getParentOfType(parent, JSLoopStatement.class, scope.getClass());
          }
          return false;
        }
      };

      // Only the fragment's own elements are visited; return types are computed after all scopes
      // have their output sets.
      if (myCodeFragment.getExpression() != null) {
        myCodeFragment.getExpression().first.accept(elementVisitor);
      }
      else {
        for (PsiElement element : myCodeFragment.getStatementElements()) {
          element.accept(elementVisitor);
        }
      }

      fillScopeReturnTypes(myCodeFragment, returnStatements, introductionScopes);
    }

    /**
     * A declaration with no use-scope element is treated as visible. It is visible when the
     * scope's parent is the declaration scope or a direct child of it, or when the declaration
     * scope is an ancestor. For example, a variable in the file is visible from a function body.
     */
    private boolean reachableFromExtractScope(@Nullable PsiElement declarationScope, @NotNull IntroductionScope scope) {
      if (declarationScope == null) {
        return true;
      }
      PsiElement parent = scope.getParent();
      if (parent != declarationScope && parent.getParent() != declarationScope) {
        return PsiTreeUtil.findCommonParent(parent, declarationScope) == declarationScope;
      }
      else {
        return true;
      }
    }

    public String getProblem() {
      return myProblem;
    }

    @Override
    public boolean isActionScript() {
      return ecmaL4;
    }

    @Override
    public boolean isAsync() {
      return hasAwaitExpressions;
    }

    @Override
    @NotNull
    public JSContext getJSContext() {
      // A static context wins. Otherwise this or super outside nested functions means instance
      // context, and nothing found means unknown.
      if (JSResolveUtil.calculateStaticFromContext(getContextElement())) {
        return JSContext.STATIC;
      }
      if (hasSuperUsage || hasThisUsage) {
        return JSContext.INSTANCE;
      }
      return JSContext.UNKNOWN;
    }

    @Override
    @NotNull
    public PsiElement getContextElement() {
      return myCodeFragment.getContextElement();
    }

    @Override
    @NotNull
    public List<IntroductionScope> getIntroductionScopes() {
      return introductionScopes;
    }
  }
  /**
   * The dialog or template may supply no parameter info; then every used variable of the chosen
   * scope is passed.
   */
  @NotNull
  public static JSExtractFunctionSettings.ParametersInfo getNotNullParametersInfo(JSExtractFunctionSettings settings) {
    JSExtractFunctionSettings.ParametersInfo parametersInfo = settings.getParametersInfo();
    if (parametersInfo != null) {
      return parametersInfo;
    }
    return createDefaultParametersInfo(settings.getIntroductionScope());
  }
  /**
   * Sorting by option index happens only when every variable has an option (equal sizes).
   * Otherwise the insertion order of variables is kept.
   */
  @NotNull
  public static List<JSNamedElement> getOrderedParameters(@NotNull JSExtractFunctionSettings.ParametersInfo parametersInfo) {
    List<JSNamedElement> parameters = new ArrayList<>(parametersInfo.variables);
    if (parametersInfo.variables.size() != parametersInfo.variableOptions.size()) {
      return parameters;
    }
    Collections.sort(parameters, Comparator.comparingInt(o -> parametersInfo.variableOptions.get(o).index));
    return parameters;
  }
  private static String getExpressionTypeText(@Nullable JSExpression expression) {
    if (expression == null) {
      return null;
    }

    // A null expression or an unknown type gives null, which callers turn into void or another
    // fallback.
    final JSType type = JSResolveUtil.getExpressionJSType(expression);
    return type == null ? null : type.getTypeText(JSType.TypeTextFormat.CODE);
  }

  @NotNull
  static String[] suggestNames(@NotNull JSCodeFragment codeFragment) {
    final Pair<JSExpression, TextRange> expressionDescriptor = codeFragment.getExpression();
    if (expressionDescriptor != null) {
      final JSExpression expression = expressionDescriptor.getFirst();
      final PsiElement useScope = PsiTreeUtil.getParentOfType(expression, JSExecutionScope.class);

      if (expression != null && useScope != null) {
        final List<String> candidates =
          JSNameSuggestionsUtil.generateVariableNamesFromExpression(expression, useScope, "get", Collections.emptyList(),
                                                                    JSNamedEntityKind.Accessor);
        if (!candidates.isEmpty()) {
          return ArrayUtilRt.toStringArray(candidates);
        }
      }
    }

    return new String[]{DEFAULT_EXTRACTED_NAME};
  }

  /**
   * toIgnore lets a caller skip the element it is renaming, so that element is not reported as a
   * conflict with itself.
   */
  @Nullable
  static PsiElement findConflictingElementInScope(@NotNull String name,
                                                  PsiElement scope,
                                                  boolean isStatic,
                                                  @Nullable PsiElement toIgnore) {
    final List<PsiElement> conflicts = JSRefactoringUtil.findExistingInScope(name, scope, isStatic);
    return ContainerUtil.find(conflicts, element -> element != toIgnore);
  }

  /**
   * The search stops at the first matching reference in depth-first order, which is the call's own
   * reference to the extracted function.
   */
  @Nullable
  private static JSReferenceExpression findReferenceByName(String name, final JSElement element) {
    final Ref<JSReferenceExpression> result = new Ref<>();
    PsiTreeUtil.processElements(element, t -> {
      if (t instanceof JSReferenceExpression && StringUtil.equals(((JSReferenceExpression)t).getReferenceName(), name)) {
        result.set((JSReferenceExpression)t);
        return false;
      }
      return true;
    });
    return result.get();
  }

  @Nullable
  private static JSNamedElement findExtractedNamedElement(@Nullable PsiElement created) {
    if (created instanceof JSNamedElement) {
      return (JSNamedElement)created;
    }
    else if (created instanceof JSVarStatement) {
      return ((JSVarStatement)created).getVariables()[0];
    }
    else if (created instanceof JSExpressionStatement) {
      JSExpression expression = ((JSExpressionStatement)created).getExpression();
      if (expression instanceof JSAssignmentExpression) {
        return ((JSAssignmentExpression)expression).getDefinitionExpression();
      }
      return ObjectUtils.tryCast(expression, JSNamedElement.class);
    }
    return null;
  }

  static boolean possibleToExtractStaticFromInstance(@NotNull final JSSignatureContext context,
                                                     @NotNull final IntroductionScope introductionScope) {
    // Requires a class scope, since it casts the parent. A static call is written as
    // "ClassName.m()", so the class must have a non-empty name.
    return context.getJSContext().isCompatibleWith(JSContext.STATIC) && !StringUtil.isEmpty(((JSClass)introductionScope.getParent()).getName());
  }

  static boolean getDeclareAsFunctionExpression() {
    return PropertiesComponent.getInstance().getBoolean(DECLARE_AS_FUNCTION_EXPRESSION_PROPERTY_KEY);
  }

  static void saveDeclareAsFunctionExpression(boolean value) {
    PropertiesComponent.getInstance().setValue(DECLARE_AS_FUNCTION_EXPRESSION_PROPERTY_KEY, value);
  }

  static boolean getDeclareStatic() {
    return PropertiesComponent.getInstance().getBoolean(DECLARE_STATIC_PROPERTY_KEY);
  }

  static void saveDeclareStatic(boolean value) {
    PropertiesComponent.getInstance().setValue(DECLARE_STATIC_PROPERTY_KEY, value);
  }

  @Nullable
  static JSAttributeList.AccessType getClassMemberVisibility() {
    // A missing or empty value gives null, and so does a stored value that parseEnum does not
    // recognise.
    String value = PropertiesComponent.getInstance().getValue(CLASS_MEMBER_VISIBILITY_PROPERTY_KEY);
    return StringUtil.isEmpty(value)
           ? null
           : StringUtil.parseEnum(value, null, JSAttributeList.AccessType.class);
  }

  public static void saveClassMemberVisibility(@Nullable JSAttributeList.AccessType accessType) {
    final PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
    // Null clears the stored key, so getClassMemberVisibility then returns null and the inplace
    // settings use PRIVATE.
    if (accessType == null) {
      propertiesComponent.unsetValue(CLASS_MEMBER_VISIBILITY_PROPERTY_KEY);
    }
    else {
      propertiesComponent.setValue(CLASS_MEMBER_VISIBILITY_PROPERTY_KEY, accessType.toString());
    }
  }
  /**
   * Name of the temporary that holds the returned object when several outputs cannot be
   * destructured.
   */
  public static final String RET_PREFIX = "__ret";

  /**
   * Marks a scope with no value to return; doRefactoring then omits the "return " prefix for
   * expression fragments.
   */
  private static final String VOID_TYPE_NAME = "void";
}
