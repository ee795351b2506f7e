package com.intellij.lang.javascript.refactoring.introduce;

import com.intellij.featureStatistics.FeatureUsageTracker;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.JSIntroduceTargetChooser;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.refactoring.introduceField.JSIntroduceFieldSettings;
import com.intellij.lang.javascript.refactoring.introduceVariable.InplaceSettings;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.IntroduceTargetChooser;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.Function;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.NullableConsumer;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common flow of Introduce Variable, Field and Parameter. The selection (or the expressions around
 * the caret, one of them chosen by the user) is checked, the scope to look for other occurrences
 * in is found, and then either a dialog asks for the settings or the value is introduced in place
 * and its name edited in the editor. The introduction itself builds a declaration
 * ({@code <keyword> name = expression}), puts it before an anchor and replaces the occurrences
 * with a reference to it; subclasses take over the single steps.
 *
 * @param <T> the kind of element the declaration is put before
 * @param <S> the settings of the refactoring
 * @param <D> its dialog, which implements {@code S}
 */
public abstract class JSBaseIntroduceHandler<T extends JSElement, S extends BaseIntroduceSettings, D extends JSBaseIntroduceDialog>
  implements RefactoringActionHandler {

  private final JSIntroduceTargetChooser<JSExpression> myExpressionChooser;

  protected JSBaseIntroduceHandler() {
    this(IntroduceTargetChooser::showChooser);
  }

  protected JSBaseIntroduceHandler(@NotNull JSIntroduceTargetChooser<JSExpression> expressionChooser) {
    myExpressionChooser = expressionChooser;
  }

  /**
   * One run of the refactoring: the expression (with the selected part of it, if only a part is
   * introduced), the occurrences found in the scope and the settings chosen.
   */
  public static class BaseIntroduceContext<S extends BaseIntroduceSettings> {
    @NotNull public final Pair<JSExpression, TextRange> expressionDescriptor;
    public final JSExpression @NotNull [] occurrences;
    @NotNull public final S settings;

    public BaseIntroduceContext(@NotNull Pair<JSExpression, TextRange> expressionDescriptor,
                                JSExpression @NotNull [] occurrences,
                                @NotNull S settings) {
      this.expressionDescriptor = expressionDescriptor;
      this.occurrences = occurrences;
      this.settings = settings;
    }
  }

  protected abstract String getRefactoringName();

  protected abstract String getCannotIntroduceMessagePropertyKey();

  protected abstract String getCannotIntroduceVoidExpressionTypeMessagePropertyKey();

  protected abstract D createDialog(Project project, JSExpression expression, JSExpression[] occurrences, PsiElement scope);

  protected abstract InplaceSettings<S> getInplaceSettings(Pair<JSExpression, TextRange> expressionDescriptor,
                                                          JSExpression[] occurrences,
                                                          PsiElement scope,
                                                          OccurrencesChooser.ReplaceChoice choice);

  protected abstract JSBaseInplaceIntroducer<S> createInplaceIntroducer(BaseIntroduceContext<S> context,
                                                                       JSElement scope,
                                                                       Editor editor,
                                                                       Project project,
                                                                       JSExpression[] occurrences,
                                                                       Runnable callback);

  /**
   * The declaration without its initializer, e.g. {@code let name} or {@code private var name:Type}.
   */
  protected String getDeclText(BaseIntroduceContext<S> context, T anchor) {
    return calcDeclText(context, "var", anchor);
  }

  /**
   * The id of the feature counted in the productivity statistics, null for none.
   */
  @Nullable
  protected String getProductivityFeatureId() {
    return null;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    // Without an editor or file there is nothing to take an expression from.
    if (editor == null || file == null) return;
    // The refactoring stops when the file cannot be made writable.
    if (!CommonRefactoringUtil.checkReadOnlyStatus(project, file)) return;
    String featureId = getProductivityFeatureId();
    if (featureId != null) FeatureUsageTracker.getInstance().triggerFeatureUsed(featureId);
    // Documents are committed so the PSI matches the editor text before offsets are resolved
    // against it.
    PsiDocumentManager.getInstance(project).commitAllDocuments();

    SelectionModel selectionModel = editor.getSelectionModel();
    // Without a selection the caret offset stands for an empty range.
    int start = selectionModel.hasSelection() ? selectionModel.getSelectionStart() : editor.getCaretModel().getOffset();
    int end = selectionModel.hasSelection() ? selectionModel.getSelectionEnd() : start;

    List<Pair<JSExpression, TextRange>> candidates = getCandidateExpressions(editor, file, start, end);
    if (candidates == null) return;

    List<JSExpression> expressions = ContainerUtil.map(candidates, candidate -> candidate.first);
    chooseElement(myExpressionChooser, editor, expressions, expression -> {
      // The chosen expression is matched to its descriptor by identity, which keeps the selected
      // range that goes with it.
      Pair<JSExpression, TextRange> descriptor = ContainerUtil.find(candidates, candidate -> candidate.first == expression);
      if (descriptor != null) invokeOnExpression(project, editor, file, descriptor);
    }, JSBaseIntroduceHandler::getExpressionPresentation);
  }

  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext) {
    // an expression to introduce is only ever taken from an editor
    throw new UnsupportedOperationException();
  }

  private void invokeOnExpression(@NotNull Project project,
                                  @NotNull Editor editor,
                                  @NotNull PsiFile file,
                                  @NotNull Pair<JSExpression, TextRange> expressionDescriptor) {
    if (!validateSelectedExpression(file, editor, expressionDescriptor)) return;

    findIntroducedScope(editor, expressionDescriptor, scope -> {
      if (scope == null) {
        showDefaultErrorHint(editor, file);
        return;
      }
      // A false result stops the refactoring before the occurrences are searched.
      if (!doPreprocess(project, editor, expressionDescriptor, scope)) return;

      JSExpression[] occurrences = JSUtils.findExpressionOccurrences(scope, expressionDescriptor, visitInnerFunctions());
      // The array is never empty. If the search finds nothing, the expression itself is the only
      // occurrence.
      if (occurrences.length == 0) occurrences = new JSExpression[]{expressionDescriptor.first};

      if (isInplaceIntroduce(editor, file)) {
        introduceInplace(project, editor, expressionDescriptor, occurrences, scope);
      }
      else {
        introduceWithDialog(project, editor, expressionDescriptor, occurrences, scope);
      }
    });
  }

  private void introduceWithDialog(@NotNull Project project,
                                   @NotNull Editor editor,
                                   @NotNull Pair<JSExpression, TextRange> expressionDescriptor,
                                   JSExpression @NotNull [] occurrences,
                                   @NotNull JSElement scope) {
    D dialog = createDialog(project, expressionDescriptor.first, occurrences, scope);
    // A cancelled dialog changes nothing.
    if (!dialog.showAndGet()) return;
    // The dialog serves as the settings, as D is required to implement S.
    @SuppressWarnings("unchecked") S settings = (S)(BaseIntroduceSettings)dialog;
    BaseIntroduceContext<S> context = new BaseIntroduceContext<>(expressionDescriptor, occurrences, settings);
    // The introduction runs as one undoable write command named after the refactoring.
    WriteCommandAction.runWriteCommandAction(project, getRefactoringName(), null, () -> introduce(context, project, editor));
  }

  private void introduceInplace(@NotNull Project project,
                                @NotNull Editor editor,
                                @NotNull Pair<JSExpression, TextRange> expressionDescriptor,
                                JSExpression @NotNull [] occurrences,
                                @NotNull JSElement scope) {
    OccurrencesChooser.<JSExpression>simpleChooser(editor).showChooser(
      expressionDescriptor.first, Arrays.asList(occurrences), new Pass<OccurrencesChooser.ReplaceChoice>() {
        @Override
        public void pass(OccurrencesChooser.ReplaceChoice choice) {
          InplaceSettings<S> inplaceSettings = getInplaceSettings(expressionDescriptor, occurrences, scope, choice);
          // The settings come from the in-place choice, not from a dialog.
          BaseIntroduceContext<S> context = new BaseIntroduceContext<>(expressionDescriptor, occurrences, inplaceSettings.getSettings());
          // once the name is settled the selection of the introduced expression has no meaning
          Runnable callback = () -> editor.getSelectionModel().removeSelection();
          JSBaseInplaceIntroducer<S> introducer = createInplaceIntroducer(context, scope, editor, project, occurrences, callback);
          introducer.startInplaceIntroduceTemplate();
        }
      });
  }

  /**
   * Introduces the value with the given settings: declares it before the anchor, replaces the
   * occurrences and runs the post-processing. Must run in a write command.
   *
   * @return the introduced variable (a parameter for Introduce Parameter), or null when there is
   * no place for the declaration
   */
  @Nullable
  public JSVariable introduce(@NotNull BaseIntroduceContext<S> context, @NotNull Project project, @Nullable Editor editor) {
    S settings = context.settings;
    JSExpression expression = context.expressionDescriptor.first;
    PsiFile file = expression.getContainingFile();
    // Null anchor means there is no place for the declaration. Nothing has been changed at that
    // point.
    T anchor = findAnchor(context, settings.isReplaceAllOccurrences());
    if (anchor == null) {
      if (editor != null) showDefaultErrorHint(editor, file);
      return null;
    }

    JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(anchor);
    JSIntroducedExpressionUtil.Replacer replacer = JSIntroducedExpressionUtil.createReplacer(context.expressionDescriptor);
    // Without replace-all only the selected expression is replaced, even if more occurrences were
    // found.
    JSExpression[] occurrences = settings.isReplaceAllOccurrences() ? context.occurrences : new JSExpression[]{expression};
    // the reference is built while the expression is still in place, it may be replaced below
    JSExpression refExpr = createRefExpr(expression, settings, dialect);

    String declText = getDeclText(context, anchor);
    Pair<JSVarStatement, Boolean> prepared = prepareDeclaration(declText, context, project, dialect, anchor, editor);
    JSVarStatement declaration = prepared.first;
    JSVariable variable;
    if (prepared.second) {
      // the declaration is already in the tree
      variable = declaration.getVariables()[0];
    }
    else {
      variable = addStatementBefore(anchor, declaration);
      // A parameter has no statement. Otherwise declaration now refers to the statement actually
      // in the tree, which is the one doPostprocess receives.
      if (!(variable instanceof JSParameter)) declaration = variable.getStatement();
      fixFormat(variable instanceof JSParameter ? variable : variable.getStatement());
    }

    PsiElement declarationElement = variable instanceof JSParameter ? variable : variable.getStatement();
    for (JSExpression occurrence : occurrences) {
      // An occurrence is skipped if an earlier replacement already removed it, or if it lies
      // inside the new declaration, where it is the value and must stay.
      if (!occurrence.isValid() || PsiTreeUtil.isAncestor(declarationElement, occurrence, false)) continue;
      replacer.replaceOccurrence(occurrence, refExpr);
    }

    performIntroduce(context);
    doPostprocess(declaration, settings, editor);
    // Null when the variable did not survive performIntroduce or doPostprocess.
    return variable.isValid() ? variable : null;
  }

  /**
   * Rebuilds an introduced declaration for changed settings (e.g. another keyword chosen in the
   * in-place editor), keeping its initializer.
   */
  @Nullable
  JSVarStatement recreateDeclaration(@NotNull BaseIntroduceContext<S> context, @NotNull JSVarStatement oldDeclaration) {
    JSVariable[] variables = oldDeclaration.getVariables();
    JSExpression initializer = variables.length > 0 ? variables[0].getInitializer() : null;
    // The old declaration stands in as anchor, so dialect and type checks in getDeclText are made
    // at its place.
    @SuppressWarnings("unchecked") T anchor = (T)oldDeclaration;
    // The initializer is carried over as text, and the semicolon follows the code style of the old
    // declaration.
    String text = getDeclText(context, anchor) + (initializer != null ? " = " + initializer.getText() : "") +
                  JSCodeStyleSettings.getSemicolon(oldDeclaration);
    JSStatement newDeclaration = JSPsiElementFactory.createJSStatement(text, oldDeclaration);
    // When the new text does not parse as a declaration, the old one is left untouched and null is
    // returned.
    if (!(newDeclaration instanceof JSVarStatement)) return null;
    return (JSVarStatement)oldDeclaration.replace(newDeclaration);
  }

  /**
   * The expressions the selection (or the caret) stands for; a null result means there is nothing
   * to introduce, and the user has been told so.
   */
  @Nullable
  protected List<Pair<JSExpression, TextRange>> getCandidateExpressions(@NotNull Editor editor,
                                                                        @NotNull PsiFile file,
                                                                        int start,
                                                                        int end) {
    List<Pair<JSExpression, TextRange>> expressions = JSIntroducedExpressionUtil.findExpressionsInRange(file, start, end);
    // Nothing found, null or empty, is reported to the user here, so callers just return on null.
    if (expressions == null || expressions.isEmpty()) {
      showDefaultErrorHint(editor, file);
      return null;
    }
    return expressions;
  }

  /**
   * Rejects expressions without a value: a void typed call cannot initialize a variable.
   */
  protected boolean validateSelectedExpression(@NotNull PsiFile file,
                                               @NotNull Editor editor,
                                               @NotNull Pair<JSExpression, TextRange> expressionDescriptor) {
    // Only whole expressions are checked. A part of an expression is not typed on its own.
    if (expressionDescriptor.second == null) {
      JSType type = JSResolveUtil.getExpressionJSType(expressionDescriptor.first);
      if (type instanceof JSVoidType) {
        showErrorHint(editor, file, JSBundle.message(getCannotIntroduceVoidExpressionTypeMessagePropertyKey()));
        return false;
      }
    }
    return true;
  }

  /**
   * Finds the element the occurrences are looked for in and passes it to the callback: by default
   * the function (or file) the expression is in.
   */
  protected void findIntroducedScope(@NotNull Editor editor,
                                     @NotNull Pair<? extends JSExpression, ? extends TextRange> expressionDescriptor,
                                     @NotNull NullableConsumer<? super JSElement> callback) {
    // This is the nearest enclosing function, file or embedded content. Null when there is none,
    // and the caller then shows the default error.
    callback.consume(PsiTreeUtil.getParentOfType(expressionDescriptor.first, JSFunction.class, JSFile.class, JSEmbeddedContent.class));
  }

  /**
   * Lets the user pick one of the candidates; a single candidate is taken without asking.
   */
  protected static <E extends PsiElement> void chooseElement(@NotNull JSIntroduceTargetChooser<E> chooser,
                                                             @NotNull Editor editor,
                                                             @NotNull List<E> candidates,
                                                             @NotNull Consumer<? super E> callback,
                                                             @NotNull Function<? super E, String> presenter) {
    // With no candidates the callback is never called.
    if (candidates.isEmpty()) return;
    // A single candidate skips the popup.
    if (candidates.size() == 1) {
      callback.accept(candidates.get(0));
      return;
    }
    chooser.invoke(editor, candidates, new Pass<E>() {
      @Override
      public void pass(E element) {
        callback.accept(element);
      }
    }, presenter);
  }

  @NotNull
  private static String getExpressionPresentation(@NotNull JSExpression expression) {
    // one line, at most 80 characters: long expressions keep their start
    String text = expression.getText().trim().replaceAll("\\s+", " ");
    // Whitespace runs become single spaces. Text over 80 characters keeps its first 79 plus an
    // ellipsis, 80 in all. Example: 120 characters become 79 plus the ellipsis.
    return text.length() <= 80 ? text : text.substring(0, 79) + "\u2026";
  }

  /**
   * Runs after the scope is known and before anything is changed; false stops the refactoring.
   */
  protected boolean doPreprocess(Project project,
                                 Editor editor,
                                 @NotNull Pair<JSExpression, TextRange> expressionDescriptor,
                                 @NotNull JSElement scope) {
    return true;
  }

  /**
   * Whether occurrences inside nested functions count too.
   */
  protected boolean visitInnerFunctions() {
    return false;
  }

  protected boolean isInplaceIntroduce(Editor editor, PsiFile file) {
    // Tests always take the dialog path, never the in-place template.
    return editor.getSettings().isVariableInplaceRenameEnabled() && !ApplicationManager.getApplication().isUnitTestMode();
  }

  /**
   * Where the declaration goes: before the statement that holds the expression or, when all
   * occurrences are replaced, before the statement of the first occurrence in the block that
   * holds them all.
   */
  @Nullable
  protected T findAnchor(BaseIntroduceContext<S> context, boolean replaceAllOccurrences) {
    JSExpression expression = context.expressionDescriptor.first;
    PsiElement anchor;
    // With a single occurrence the checkbox has no effect, and the declaration goes before the
    // statement of the selected expression.
    if (!replaceAllOccurrences || context.occurrences.length <= 1) {
      anchor = JSUtils.findStatementAnchor(expression, expression.getContainingFile(), true);
    }
    else {
      // The earliest occurrence by start offset is taken, so the declaration comes before every
      // use. Example: occurrences at offsets 120, 40 and 300 give the one at 40. The selected
      // expression is the starting value, so it counts even if it is not in the array.
      JSExpression first = expression;
      for (JSExpression occurrence : context.occurrences) {
        if (occurrence.getTextRange().getStartOffset() < first.getTextRange().getStartOffset()) first = occurrence;
      }
      PsiElement commonParent = PsiTreeUtil.findCommonParent(context.occurrences);
      anchor = JSUtils.findStatementAnchor(first, first.getContainingFile(), true);
      // climb to the statement that is in the block holding every occurrence
      while (anchor != null && commonParent != null && !PsiTreeUtil.isAncestor(anchor.getParent(), commonParent, false)) {
        anchor = PsiTreeUtil.getParentOfType(anchor, JSStatement.class, true);
      }
    }
    // An anchor that is not a JSElement gives null, the same as no anchor.
    @SuppressWarnings("unchecked") T result = anchor instanceof JSElement ? (T)anchor : null;
    return result;
  }

  /**
   * Creates the declaration: {@code declText = <expression>;}. The second value tells whether the
   * declaration has already been put in the tree.
   */
  protected Pair<JSVarStatement, Boolean> prepareDeclaration(String varDeclText,
                                                             BaseIntroduceContext<S> context,
                                                             Project project,
                                                             @Nullable JSLanguageDialect languageDialect,
                                                             T anchor,
                                                             Editor editor) throws IncorrectOperationException {
    JSExpression initializer = getReplacementExpression(context.expressionDescriptor);
    // "0" is parsed as a placeholder and then swapped for the real expression, so its tree is kept
    String text = varDeclText + (initializer != null ? " = 0" : "") + JSCodeStyleSettings.getSemicolon(anchor);
    JSStatement statement = JSPsiElementFactory.createJSStatement(text, anchor);
    // This happens, for example, when the name or type makes the text fail to parse as a
    // declaration. The exception reaches the caller of introduce.
    if (!(statement instanceof JSVarStatement)) {
      throw new IncorrectOperationException("Cannot create a declaration from '" + text + "'");
    }
    JSVarStatement declaration = (JSVarStatement)statement;
    replaceInitializer(initializer, declaration);
    // FALSE means the caller still has to add the declaration before the anchor.
    return Pair.create(declaration, Boolean.FALSE);
  }

  /**
   * Puts the declaration before the anchor and gives the introduced variable.
   */
  protected JSVariable addStatementBefore(T anchor, JSVarStatement declaration) throws IncorrectOperationException {
    PsiElement added = anchor instanceof JSStatement
                       ? ((JSStatement)anchor).addStatementBefore(declaration)
                       : anchor.getParent().addBefore(declaration, anchor);
    // The added statement is the one in the tree. Its first variable is the introduced one.
    return ((JSVarStatement)added).getVariables()[0];
  }

  /**
   * The value of the declaration: the expression, or for a part of an expression (a piece of a
   * string, some operands of a chain), that part on its own.
   */
  protected JSExpression getReplacementExpression(Pair<JSExpression, TextRange> expressionDescriptor) {
    // A part of an expression has no node of its own, so its text is parsed into a new expression.
    if (isIntroducingPartOfExpression(expressionDescriptor)) {
      return JSPsiElementFactory.createJSExpression(getIntroducedExpressionText(expressionDescriptor), expressionDescriptor.first);
    }
    return simplifyExpression(expressionDescriptor).first;
  }

  /**
   * The reference the occurrences are replaced with.
   */
  protected JSExpression createRefExpr(PsiElement context, S settings, JSLanguageDialect languageDialect) {
    return JSPsiElementFactory.createJSExpression(settings.getVariableName(), context);
  }

  /**
   * The element the declared type has to be visible from.
   */
  protected JSElement getElementForContextTypeCheck(BaseIntroduceContext<S> context, T anchor) {
    return context.expressionDescriptor.first;
  }

  /**
   * Called when the occurrences have been replaced, for changes beyond them (e.g. updating calls).
   */
  public void performIntroduce(@NotNull BaseIntroduceContext<S> introduceContext) {
  }

  /**
   * Called at the end of the introduction with the declaration created for it.
   */
  protected void doPostprocess(JSVarStatement declaration, S settings, Editor editor) {
  }

  /**
   * {@code keyword name}, with {@code :Type} for a declared type that can be seen from the
   * context (types are written in ActionScript only, other dialects infer them).
   */
  protected String calcDeclText(BaseIntroduceContext<S> context, String keyword, T anchor) {
    StringBuilder text = new StringBuilder();
    // An empty keyword gives no leading keyword and no space. Example: keyword "var", name "x",
    // type "int" gives "var x:int" in ActionScript when int resolves there, and "var x" everywhere
    // else.
    if (!StringUtil.isEmpty(keyword)) text.append(keyword).append(' ');
    text.append(context.settings.getVariableName());
    String type = context.settings.getVariableType();
    if (!StringUtil.isEmpty(type) && DialectDetector.isActionScript(anchor) &&
        JSRefactoringUtil.isResolvableType(type, getElementForContextTypeCheck(context, anchor), false, false)) {
      text.append(':').append(type);
    }
    return text.toString();
  }

  /**
   * Puts the access modifier (where the dialect has them) and {@code static} (for a static
   * context) in front of a field declaration.
   */
  protected static String prependAccessModifier(@NotNull BaseIntroduceContext<? extends JSIntroduceFieldSettings> context,
                                                @NotNull String declText) {
    JSExpression expression = context.expressionDescriptor.first;
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(expression);
    StringBuilder text = new StringBuilder();
    JSAttributeList.AccessType accessType = context.settings.getAccessType();
    // Access keywords are written only for ECMA4 and TypeScript. A keyword that maps to the empty
    // string adds nothing. Example: private in a static context gives "private static var x".
    if (accessType != null && dialect != null && (dialect.isECMA4 || dialect.isTypeScript)) {
      String keyword = JSVisibilityUtil.accessTypeToKeyword(accessType, dialect);
      if (!keyword.isEmpty()) text.append(keyword).append(' ');
    }
    if (JSResolveUtil.calculateStaticFromContext(expression)) text.append("static ");
    return text.append(declText).toString();
  }

  /**
   * Swaps the placeholder initializer of a created declaration for the real value.
   */
  protected static void replaceInitializer(@Nullable JSExpression initializerReplacementExpression, @NotNull JSVarStatement declaration) {
    // No replacement leaves the declaration as built.
    if (initializerReplacementExpression == null) return;
    JSVariable[] variables = declaration.getVariables();
    // Only the first variable's initializer is swapped.
    JSExpression initializer = variables.length > 0 ? variables[0].getInitializer() : null;
    if (initializer != null) initializer.replace(initializerReplacementExpression);
  }

  protected static String getIntroducedExpressionText(@NotNull Pair<JSExpression, TextRange> expressionDescriptor) {
    return JSIntroducedExpressionUtil.createReplacer(expressionDescriptor).getIntroducedExpressionText();
  }

  protected static boolean isIntroducingPartOfExpression(@NotNull Pair<? extends JSExpression, TextRange> expressionDescriptor) {
    return expressionDescriptor.second != null;
  }

  /**
   * Drops the parentheses around a whole expression: {@code (a + b)} is introduced as
   * {@code a + b}. The same pair is returned when there is nothing to simplify.
   */
  @NotNull
  public static Pair<JSExpression, TextRange> simplifyExpression(@NotNull Pair<JSExpression, TextRange> expressionDescriptor) {
    // A descriptor with a range is returned unchanged, since the range belongs to that very
    // expression.
    if (expressionDescriptor.second != null || !(expressionDescriptor.first instanceof JSParenthesizedExpression)) {
      return expressionDescriptor;
    }
    JSExpression inner = JSUtils.unparenthesize(expressionDescriptor.first);
    // If unwrapping yields nothing, the parenthesized expression is kept.
    return inner != null ? Pair.create(inner, null) : expressionDescriptor;
  }

  /**
   * The selection is the name in a declaration such as {@code var a = f()}: the variable itself is
   * introduced.
   */
  protected static boolean introduceOverVariableNameRef(@Nullable PsiElement element) {
    return element instanceof JSReferenceExpression && element.getParent() instanceof JSVariable;
  }

  /**
   * The class member the expression is in, a new field goes before it; for script without a class
   * (e.g. in markup) the statement of the script.
   */
  @Nullable
  protected static JSElement findClassAnchor(@NotNull PsiElement expression) {
    PsiElement element = expression;
    while (element != null) {
      PsiElement parent = element.getParent();
      // The walk stops at the child of a class, file or embedded content, or at the root when
      // there is none of these.
      if (parent instanceof JSClass || parent instanceof JSFile || parent instanceof JSEmbeddedContent || parent == null) break;
      element = parent;
    }
    return element instanceof JSElement ? (JSElement)element : null;
  }

  /**
   * Adds a field before the class member found by {@link #findClassAnchor}.
   */
  protected static JSVariable addToClassAnchor(@NotNull JSElement anchor, @NotNull JSVarStatement declaration) {
    PsiElement added = anchor.getParent().addBefore(declaration, anchor);
    return ((JSVarStatement)added).getVariables()[0];
  }

  /**
   * Whether the element reads locals of the function it is in (variables, or parameters), so its
   * value cannot be computed anywhere else.
   */
  public static boolean calcDependsOnContext(@NotNull PsiElement element, boolean checkLocalVariables, boolean checkParameters) {
    for (JSReferenceExpression reference : SyntaxTraverser.psiTraverser(element).filter(JSReferenceExpression.class)) {
      // Qualified references such as a.b are skipped. Only an unqualified name can be a local.
      if (reference.getQualifier() != null) continue;
      // Reading arguments counts as using the parameters, without resolving it.
      if (checkParameters && "arguments".equals(reference.getReferenceName())) return true;
      PsiElement resolved = reference.resolve();
      // Unresolved names, and names declared inside the element itself (for example, parameters of
      // a function within it), do not count.
      if (resolved == null || PsiTreeUtil.isAncestor(element, resolved, false)) continue;
      // Parameters take this branch, so with checkParameters false a parameter is never counted as
      // a local variable.
      if (resolved instanceof JSParameter) {
        if (checkParameters) return true;
      }
      else if (resolved instanceof JSVariable && ((JSVariable)resolved).isLocal()) {
        if (checkLocalVariables) return true;
      }
    }
    return false;
  }

  /**
   * Whether the expression awaits something outside of functions nested in it.
   */
  public static boolean containsAwaitExpressions(@Nullable PsiElement expression) {
    if (expression == null) return false;
    return SyntaxTraverser.psiTraverser(expression)
      .forceIgnore(e -> e instanceof JSFunction && e != expression)
      .filter(JSPrefixExpression.class)
      .filter(prefix -> prefix.getOperationSign() == JSTokenTypes.AWAIT_KEYWORD)
      .isNotEmpty();
  }

  public static void fixFormat(@Nullable PsiElement element) {
    // Null or invalidated elements are left alone.
    if (element == null || !element.isValid()) return;
    FormatFixer.create(element, FormatFixer.Mode.Reformat).fixFormat();
  }

  protected void showDefaultErrorHint(@NotNull Editor editor, @NotNull PsiFile file) {
    showErrorHint(editor, file, JSBundle.message(getCannotIntroduceMessagePropertyKey()));
  }

  protected void showErrorHint(@NotNull Editor editor, @NotNull PsiFile file, @NotNull String message) {
    CommonRefactoringUtil.showErrorHint(file.getProject(), editor, message, getRefactoringName(), null);
  }
}
