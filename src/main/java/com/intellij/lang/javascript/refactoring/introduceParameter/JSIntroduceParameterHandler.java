/*
 * Runs the JavaScript "introduce parameter" refactoring: a selected expression becomes a new
 * parameter of an enclosing function that the user picks, and call sites receive the expression as
 * an argument. The flow passes through several steps. Scope selection offers every enclosing
 * function. Preprocessing searches the function's references under a progress dialog. The anchor
 * step stores the settings and builds a parameter inserter. The declaration the base class
 * produces is turned into a parameter. Postprocessing adds a body fallback for optional values and
 * an optional JSDoc tag. Later steps read fields that earlier steps fill: the settings, the
 * inserter, the found usages and the fallback-statement pointer.
 */
package com.intellij.lang.javascript.refactoring.introduceParameter;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.refactoring.JSIntroduceTargetChooser;
import com.intellij.lang.javascript.refactoring.introduce.BasicIntroducedEntityInfoProvider;
import com.intellij.lang.javascript.refactoring.introduce.IntroducedEntityInfoProvider;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseInplaceIntroducer;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceHandler;
import com.intellij.lang.javascript.refactoring.introduceVariable.InplaceSettings;
import com.intellij.lang.javascript.validation.fixes.JSParameterInserter;
import com.intellij.lang.typescript.formatter.TypeScriptCodeStyleSettings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.IntroduceTargetChooser;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.Function;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.NullableConsumer;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSIntroduceParameterHandler extends JSBaseIntroduceHandler<JSElement, JSIntroduceParameterSettings, JSIntroduceParameterDialog> {
  /**
   * Built in findAnchor for the target function and used by addStatementBefore and
   * performIntroduce to add the parameter and patch calls.
   */
  protected JSParameterInserter parameterInserter;
  /**
   * Null until findAnchor runs; getReplacementExpression checks for that and falls back to the
   * base replacement text.
   */
  private JSIntroduceParameterSettings mySettings;
  /**
   * Filled by doPreprocess and read by performIntroduce, so it holds the references found in the
   * most recent preprocessing.
   */
  private Collection<UsageInfo> myFunctionCallUsages;

  private static final String ADD_JSDOC_KEY = "js.introduce.parameter.add.jsdoc";
  private static final String GENERATE_OPTIONAL_KEY = "js.introduce.parameter.generate.optional";
  /**
   * Set only when doPostprocess adds a `name = name || value` statement to the body; read by the
   * removal and reference-lookup methods.
   */
  private SmartPsiElementPointer<PsiElement> myInitializerPointer;
  /**
   * getPossibleScopes lists functions innermost first, so taking the last item selects the
   * outermost enclosing function. For an expression in `g`, nested in `f`, the list is `[g, f]`
   * and `f` is picked.
   */
  public static final JSIntroduceTargetChooser<JSFunction> DEFAULT_SCOPE_CHOOSER = (editor, elements, callback, presenter) -> callback.pass(ContainerUtil.getLastItem(elements));

  private final JSIntroduceTargetChooser<JSFunction> myScopeChooser;

  public JSIntroduceParameterHandler() {
    // In unit-test mode no popup is shown and the outermost function is used; otherwise the user
    // picks from a chooser.
    myScopeChooser = ApplicationManager.getApplication().isUnitTestMode() ? DEFAULT_SCOPE_CHOOSER : JSIntroduceParameterHandler::showScopeChooser;
  }

  public JSIntroduceParameterHandler(@NotNull JSIntroduceTargetChooser<JSExpression> expressionChooser,
                                     @NotNull JSIntroduceTargetChooser<JSFunction> scopeChooser
  ) {
    super(expressionChooser);
    myScopeChooser = scopeChooser;
  }

  @Override
  protected String getRefactoringName() {
    return JSBundle.message("javascript.introduce.parameter.title");
  }

  @Override
  protected String getCannotIntroduceMessagePropertyKey() {
    return "javascript.introduce.parameter.error.no.expression.selected";
  }

  @Override
  protected String getCannotIntroduceVoidExpressionTypeMessagePropertyKey() {
    return "javascript.introduce.parameter.error.expression.has.void.type";
  }

  @Override
  protected void findIntroducedScope(@NotNull Editor editor,
                                     @NotNull Pair<? extends JSExpression, ? extends TextRange> expressionDescriptor,
                                     @NotNull NullableConsumer<? super JSElement> callback) {
    List<JSFunction> candidates = getPossibleScopes(expressionDescriptor);
    // The cast adapts the nullable consumer to the Consumer type chooseElement expects; each
    // candidate is labelled with getScopePresentation.
    chooseElement(myScopeChooser, editor, candidates, (Consumer<JSFunction>)callback::consume, element -> getScopePresentation(element));
  }

  @NotNull
  private static List<JSFunction> getPossibleScopes(@NotNull Pair<? extends JSExpression, ? extends TextRange> expression) {
    List<JSFunction> functions = new SmartList<>();

    // Walks up the PSI tree, adding each enclosing function from the innermost outwards. An
    // expression outside every function gives an empty list.
    for (JSFunction fun = PsiTreeUtil.getParentOfType(expression.first, JSFunction.class);
         fun != null;
         fun = PsiTreeUtil.getParentOfType(fun, JSFunction.class)) {
      functions.add(fun);
    }
    return functions;
  }

  @Override
  protected JSBaseInplaceIntroducer<JSIntroduceParameterSettings> createInplaceIntroducer(
    final BaseIntroduceContext<JSIntroduceParameterSettings> context,
    final JSElement scope,
    final Editor editor,
    Project project,
    JSExpression[] occurences,
    Runnable callback
  ) {
    return new JSParameterInplaceIntroducer(editor, project, occurences, this, context, callback);
  }

  @Override
  protected InplaceSettings<JSIntroduceParameterSettings> getInplaceSettings(final Pair<JSExpression, TextRange> exprDescriptor,
                                                                             final JSExpression[] occurrences,
                                                                             final PsiElement scope,
                                                                             final OccurrencesChooser.ReplaceChoice choice) {
    IntroducedEntityInfoProvider entityInfoProvider = new BasicIntroducedEntityInfoProvider(exprDescriptor.first, occurrences, scope);
    String[] candidateNames = entityInfoProvider.suggestCandidateNames();
    // The first suggestion, trimmed, names the parameter; "newParam" is used only when no name is
    // suggested.
    String myIntroducedName = candidateNames.length > 0 ? candidateNames[0].trim() : "newParam";

    return new InplaceSettings<>() {
      @Override
      public String[] getSuggestedNames() {
        return candidateNames;
      }

      @Override
      public JSIntroduceParameterSettings getSettings() {
        // The optional and JSDoc flags are read from project properties each time they are asked
        // for, not captured here.
        return new JSIntroduceParameterSettings.Base(exprDescriptor) {
          @Override
          public boolean addOptionalParameter() {
            return isGenerateOptional(exprDescriptor.first.getProject());
          }

          @Override
          public boolean addJsDoc() {
            return isAddJSDoc(exprDescriptor.first.getProject());
          }

          @Override
          public String getInitialValue() {
            // Calls the base implementation directly, bypassing this class's override, which would
            // consult mySettings and could recurse into these same settings.
            return JSIntroduceParameterHandler.super.getReplacementExpression(exprDescriptor).getText();
          }

          @Override
          public boolean isReplaceAllOccurrences() {
            // All occurrences are replaced only for the ALL choice; any other choice replaces just
            // the selected one.
            return choice == OccurrencesChooser.ReplaceChoice.ALL;
          }

          @Override
          public String getVariableName() {
            return myIntroducedName;
          }

          @Override
          public String getVariableType() {
            return null;
          }

          @Override
          public JSFunction functionForIntroduceParameter() {
            // A function scope is the target; any other scope defers to the base settings' own
            // lookup.
            if (scope instanceof JSFunction) {
              return (JSFunction)scope;
            }
            return super.functionForIntroduceParameter();
          }
        };
      }
    };
  }

  @Override
  protected boolean doPreprocess(Project project,
                                 Editor editor,
                                 @NotNull Pair<JSExpression, TextRange> expressionDescriptor,
                                 @NotNull JSElement scope) {
    // The cast relies on findIntroducedScope offering only JSFunction candidates.
    JSFunction fun = (JSFunction)scope;
    // A function expression assigned to a named element (as in `var f = function(){}`) is called
    // through that name, so the name's references are searched as well.
    JSQualifiedNamedElement functionParent = fun instanceof JSFunctionExpression ? ((JSFunctionExpression)fun).getElementAssignedTo() : null;
    Collection<UsageInfo> usages = new HashSet<>();
    // The searches run in a read action under a modal, cancellable progress dialog; the result is
    // false when the user cancels.
    boolean completedSuccessfully =
      ProgressManager.getInstance().runProcessWithProgressSynchronously(
        (Runnable)() -> ApplicationManager.getApplication().runReadAction(
          (Runnable)() -> {
            usages.addAll(ContainerUtil.map(
              ReferencesSearch.search(fun, fun.getUseScope()).findAll(),
              ref -> new UsageInfo(ref)
            ));
            if (functionParent != null) {
              usages.addAll(ContainerUtil.map(
                ReferencesSearch.search(functionParent, functionParent.getUseScope()).findAll(),
                ref -> new UsageInfo(ref)
              ));
            }
          }), JSBundle.message("javascript.refactoring.searching.usages"), true, project);
    // A cancelled search aborts the refactoring before any state is changed.
    if (!completedSuccessfully) {
      return false;
    }
    myFunctionCallUsages = usages;
    // When the expression contains `await`, the argument placed at each call site will too. The
    // refactoring is refused if any call lies outside an async function.
    if (containsAwaitExpressions(expressionDescriptor.first) &&
        ContainerUtil.or(myFunctionCallUsages, usage -> !isInAsyncContext(usage.getElement()))) {
      CommonRefactoringUtil.showErrorHint(project, editor, JSBundle.message("javascript.introduce.parameter.error.not.async.context"),
                                          getRefactoringName(), null);
      return false;
    }
    return true;
  }

  private static boolean isInAsyncContext(PsiElement element) {
    return ES6PsiUtil.isAsyncContext(PsiTreeUtil.getParentOfType(element, JSFunction.class));
  }

  @Override
  protected boolean visitInnerFunctions() {
    return true;
  }

  @Override
  protected JSIntroduceParameterDialog createDialog(Project project, JSExpression expression, JSExpression[] occurrences, PsiElement scope) {
    // Falls back to the function enclosing the expression when the scope is not a function.
    return new JSIntroduceParameterDialog(
      project,
      occurrences,
      expression,
      expression.getText(),
      scope instanceof JSFunction ? ((JSFunction)scope) : PsiTreeUtil.getParentOfType(expression, JSFunction.class)
    );
  }

  @Override
  protected JSExpression getReplacementExpression(Pair<JSExpression, TextRange> expressionDescriptor) {
    // After findAnchor has stored the settings, the initial value comes from them (possibly edited
    // in the dialog). Before that, the base replacement text is used.
    String initialValue = mySettings == null ? super.getReplacementExpression(expressionDescriptor).getText() : mySettings.getInitialValue();

    // An empty initial value is turned into the literal `null` so a valid expression can still be
    // parsed.
    if (initialValue.length() == 0) initialValue = "null";
    boolean doUnwrapParenthesized = false;
    // Function, object and array literals are wrapped in parentheses before parsing so the text is
    // read as an expression. For example, `{a: 1}` becomes `({a: 1})`, which parses as a
    // parenthesized expression. Its inner object literal is then returned.
    if (expressionDescriptor.first instanceof JSFunctionExpression ||
        expressionDescriptor.first instanceof JSObjectLiteralExpression ||
        expressionDescriptor.first instanceof JSArrayLiteralExpression) {
      initialValue = "(" + initialValue + ")";
      doUnwrapParenthesized = true;
    }
    JSExpression psi = JSPsiElementFactory.createJSExpression(initialValue, expressionDescriptor.first);
    if (doUnwrapParenthesized) {
      psi = ((JSParenthesizedExpression)psi).getInnerExpression();
    }
    return psi;
  }

  @Override
  protected JSElement findAnchor(BaseIntroduceContext<JSIntroduceParameterSettings> settingsBaseIntroduceContext, boolean replaceAllOccurences) {
    // The settings and inserter must be set here, before the base class calls addStatementBefore
    // and later performIntroduce.
    mySettings = settingsBaseIntroduceContext.settings;
    parameterInserter = JSParameterInserter.build(settingsBaseIntroduceContext.settings.functionForIntroduceParameter());
    return super.findAnchor(settingsBaseIntroduceContext, replaceAllOccurences);
  }

  /**
   * Instead of inserting the variable statement, turns its variable into a parameter of the target
   * function and returns that parameter.
   */
  @Override
  protected JSParameter addStatementBefore(
    JSElement anchor,
    JSVarStatement declaration
  ) throws IncorrectOperationException {

    // Only the first variable of the declaration is used.
    JSVariable var = declaration.getVariables()[0];

    String paramText = var.getName();
    // In dialects with types, the variable's type is appended. A variable `width` of a known type
    // becomes `width:<type text>`.
    if (DialectDetector.hasFeature(anchor, JSLanguageFeature.TYPES)) {
      JSType type = var.getJSType();
      if (type != null) {
        paramText = paramText + ":" + type.getTypeText(JSType.TypeTextFormat.CODE);
      }
    }

    JSExpression initializer = var.getInitializer();
    // For an optional parameter in a dialect with default parameters, the variable's full text is
    // used. An initializer with `await` excludes this. For example, `width = 10` becomes a
    // default-valued parameter. Otherwise doPostprocess adds a body statement instead.
    if (mySettings.addOptionalParameter() && shouldGenerateParameterInitializer(initializer)) {
      paramText = var.getText();
    }

    return parameterInserter.doInsert(
      paramText,
      mySettings.addOptionalParameter(),
      initializer != null ? initializer.getText() : null
    );
  }

  @Override
  protected void doPostprocess(JSVarStatement declaration, JSIntroduceParameterSettings settings, Editor editor) {
    // The target function must be set, since the parameter and any fallback statement are added to
    // it.
    JSFunction fun = settings.functionForIntroduceParameter();
    assert fun != null;

    JSVariable variable = declaration.getVariables()[0];
    Document document = fun.getContainingFile().getViewProvider().getDocument();
    assert document != null;

    JSExpression initializer = variable.getInitializer();
    // This is the complement of the check in addStatementBefore. An optional parameter that could
    // not get a default value in the signature gets a `name = name || value` statement at the top
    // of the body instead.
    if (settings.addOptionalParameter() && !shouldGenerateParameterInitializer(initializer)) {
      String initializerText = initializer != null ? initializer.getText() : null;
      myInitializerPointer = addOptionalParameterInitializer(fun, variable.getName(), initializerText, editor);
    }
    if (settings.addJsDoc()) {
      List<String> create = new ArrayList<>();
      StringBuilder paramTag = new StringBuilder("param ");

      JSType type = JSResolveUtil.getExpressionJSType(initializer);
      // The type goes in the tag only when it is known. In TypeScript it also needs the
      // JSDOC_INCLUDE_TYPES code-style option. An "any" type is written only if its source is
      // strict.
      if (type != null &&
          (!DialectDetector.isTypeScript(declaration) ||
          TypeScriptCodeStyleSettings.getTypeScriptSettings(declaration).JSDOC_INCLUDE_TYPES) &&
          (!(type instanceof JSAnyType) || type.getSource().isStrict())) {
        paramTag.append("{").append(type.getTypeText(JSType.TypeTextFormat.CODE)).append("} ");
      }
      paramTag.append(variable.getName());
      // The tag text has the form `param {type} name`, or `param name` when no type is written.
      create.add(paramTag.toString());

      JSDocumentationUtils.createOrUpdateTagsInDocComment(fun, create, null, null);
    }
  }

  @Override
  public void performIntroduce(@NotNull BaseIntroduceContext<JSIntroduceParameterSettings> introduceContext) {
    JSFunction fun = introduceContext.settings.functionForIntroduceParameter();
    assert fun != null;

    // Only references that are the direct child of a call expression get a new argument.
    // References used as plain values are left unchanged, and usages whose element is gone are
    // skipped.
    for (UsageInfo u : myFunctionCallUsages) {
      PsiElement element = u.getElement();
      if (element == null) continue;
      PsiElement parent = element.getParent();
      if (parent instanceof JSCallExpression) {
        parameterInserter.fixCall((JSCallExpression)parent);
      }
    }

    // An immediately invoked function expression, such as `(function(){...})()`, is called without
    // any reference. That call is patched through the parenthesized parent.
    if (fun instanceof JSFunctionExpression && fun.getParent() instanceof JSParenthesizedExpression) {
      PsiElement grandParent = fun.getParent().getParent();
      if (grandParent instanceof JSCallExpression) {
        parameterInserter.fixCall((JSCallExpression)grandParent);
      }
    }
  }

  /**
   * Inserts the fallback statement after the body's first child and ends it with the code-style
   * semicolon.
   */
  public static SmartPsiElementPointer<PsiElement> addOptionalParameterInitializer(@NotNull JSFunction function,
                                                                                   String variableName,
                                                                                   final String defaultValue,
                                                                                   @Nullable final Editor editor) {
    return addOptionalParameterInitializer(function, variableName, defaultValue, false, true, editor);
  }

  public static SmartPsiElementPointer<PsiElement> addOptionalParameterInitializer(@NotNull JSFunction function,
                                                                            @NotNull String variableName,
                                                                            @NotNull String defaultValue,
                                                                            boolean addBeforeFirstElement,
                                                                            boolean addSemicolon,
                                                                            @Nullable Editor editor) {
    // A function without a body gets no statement, and null is returned instead of a pointer.
    JSSourceElement body = function.getBlock();
    if (body == null) return null;

    Project project = function.getProject();

    // With variable `w` and default `10`, the text is `w=w||10`, followed by the semicolon from
    // code style if one is configured.
    String text = variableName + "=" + variableName + "||" + defaultValue;
    if (addSemicolon) {
      text += JSCodeStyleSettings.getSemicolon(function.getContainingFile());
    }

    JSStatement initializeStatement = JSPsiElementFactory.createJSStatement(text, function);
    final PsiElement element;
    // addBeforeFirstElement puts the statement before the body's first child; otherwise it goes
    // right after that child.
    if (addBeforeFirstElement) {
      element = body.addBefore(initializeStatement, body.getFirstChild());
    } else {
      element = body.addAfter(initializeStatement, body.getFirstChild());
    }

    // A smart pointer is returned because the element can be replaced when the code is reformatted
    // and the document is synchronized.
    final SmartPsiElementPointer<PsiElement> pointer = SmartPointerManager.getInstance(project).createSmartPsiElementPointer(element);
    if (editor != null) {
      // Postponed PSI operations are flushed into the editor's document before reformatting the
      // inserted statement.
      PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
    }
    fixFormat(pointer.getElement());
    return pointer;
  }

  /**
   * Deletes the fallback statement together with the sibling that follows it. Nothing happens if
   * no statement was added or its pointer no longer resolves.
   */
  public void removeOptionalParameterInitializer() {
    PsiElement element = myInitializerPointer != null ? myInitializerPointer.getElement() : null;
    if (element != null) {
      element.getParent().deleteChildRange(element, element.getNextSibling());
    }
  }

  /**
   * Collects references inside the fallback statement whose name matches the introduced parameter
   * name. For `w=w||10` these are both occurrences of `w`. mySettings must already be set.
   */
  public List<JSReferenceExpression> getParameterReferencesFromOptionalInitializer() {
    PsiElement element = myInitializerPointer != null ? myInitializerPointer.getElement() : null;
    ArrayList<JSReferenceExpression> referenceExpressions = new ArrayList<>();
    // The callback returns true so the traversal visits every descendant.
    PsiTreeUtil.processElements(element, child -> {
      if (child instanceof JSReferenceExpression &&
          JSSymbolUtil.isAccurateReferenceExpressionName((JSReferenceExpression)child, mySettings.getVariableName())) {
        referenceExpressions.add((JSReferenceExpression)child);
      }
      return true;
    });
    return referenceExpressions;
  }

  private static void showScopeChooser(@NotNull Editor editor,
                                @NotNull List<? extends JSFunction> functions,
                                @NotNull Pass<? super JSFunction> callback,
                                @NotNull Function<? super JSFunction, String> presenter) {
    IntroduceTargetChooser.showChooser(editor, functions, callback, presenter, "Target Function");
  }

  @NotNull
  private static String getScopePresentation(JSFunction function) {
    return JSFormatUtil.formatMethod(function, 4097, 0);
  }

  /**
   * Project-level flag for adding a JSDoc tag; it is off unless it was set.
   */
  public static boolean isAddJSDoc(@NotNull Project project) {
    return PropertiesComponent.getInstance(project).getBoolean(ADD_JSDOC_KEY, false);
  }

  /**
   * Project-level flag for making the parameter optional; it is on unless it was cleared.
   */
  public static boolean isGenerateOptional(@NotNull Project project) {
    return PropertiesComponent.getInstance(project).getBoolean(GENERATE_OPTIONAL_KEY, true);
  }

  /**
   * The default passed here matches the one in isAddJSDoc, so the setter and getter agree on the
   * unset value.
   */
  public static void setAddJSDoc(@NotNull Project project, boolean value) {
    PropertiesComponent.getInstance(project).setValue(ADD_JSDOC_KEY, value, false);
  }

  /**
   * The default passed here matches the one in isGenerateOptional, so the setter and getter agree
   * on the unset value.
   */
  public static void setGenerateOptional(@NotNull Project project, boolean value) {
    PropertiesComponent.getInstance(project).setValue(GENERATE_OPTIONAL_KEY, value, true);
  }

  /**
   * Default parameter syntax is used only when the dialect supports it. For dialects with
   * async/await, the initializer must also contain no `await`.
   */
  private static boolean shouldGenerateParameterInitializer(@Nullable JSExpression initializerExpression) {
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(initializerExpression);
    return dialectSupportsParameterInitializers(dialect) &&
           (!dialect.hasFeature(JSLanguageFeature.ASYNC_AWAIT) || !containsAwaitExpressions(initializerExpression));
  }

  /**
   * A null dialect counts as unsupported. Only ECMAScript 4, ECMAScript 6 and TypeScript dialects
   * qualify.
   */
  private static boolean dialectSupportsParameterInitializers(@Nullable DialectOptionHolder holder) {
    return holder != null && (holder.isECMA4 || holder.isECMA6 || holder.isTypeScript);
  }
}
