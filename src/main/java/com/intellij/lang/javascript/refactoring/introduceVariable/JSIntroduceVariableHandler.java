/*
 * Carries out the introduce-variable refactoring for JavaScript and ActionScript on top of a
 * shared base handler. It supplies the message keys, dialog, in-place introducer and declaration
 * text that the base flow asks for. The keyword choice (var, let or const) is stored per project
 * under one property key and checked against the element's dialect, so a stored keyword the
 * dialect lacks falls back to let or var. invoke first lets registered custom handlers take over
 * when an editor is present. When the selection is a whole expression statement, that statement is
 * replaced by the declaration, and selections containing this outside ActionScript are rejected
 * when their source anchor is a class.
 */
package com.intellij.lang.javascript.refactoring.introduceVariable;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSIntroduceTargetChooser;
import com.intellij.lang.javascript.refactoring.introduce.BaseIntroduceSettings;
import com.intellij.lang.javascript.refactoring.introduce.BasicIntroducedEntityInfoProvider;
import com.intellij.lang.javascript.refactoring.introduce.IntroducedEntityInfoProvider;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseInplaceIntroducer;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceHandler;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSIntroduceVariableHandler extends JSBaseIntroduceHandler<JSSourceElement, Settings, JSIntroduceVariableDialog> {
  /**
   * Project-level property key holding the name of the last chosen IntroducedVarType constant,
   * written by setLastIntroduceType and parsed back by getLastIntroduceType.
   */
  private static final String LAST_INTRODUCE = "js.last.introduce.type";

  public JSIntroduceVariableHandler(@NotNull JSIntroduceTargetChooser<JSExpression> introducedExpressionChooser) {
    super(introducedExpressionChooser);
  }

  public JSIntroduceVariableHandler() {}
  
  /**
   * LET and CONST need a non-null holder that reports the matching language feature. Any other
   * type, such as VAR, is accepted even when the holder is null.
   */
  public static boolean varTypeEnabled(@Nullable final DialectOptionHolder holder, @NotNull Settings.IntroducedVarType type) {
    if (type == Settings.IntroducedVarType.LET) {
      return holder != null && holder.hasFeature(JSLanguageFeature.LET_DEFINITIONS);
    }
    else if (type == Settings.IntroducedVarType.CONST) {
      return holder != null && holder.hasFeature(JSLanguageFeature.CONST_DEFINITIONS);
    }
    
    return true;
  }

  /**
   * The default is LET when the dialect supports let definitions, otherwise VAR; a null holder
   * therefore always gives VAR.
   */
  public static Settings.IntroducedVarType getLastIntroduceType(Project project, final @Nullable DialectOptionHolder holder) {
    final Settings.IntroducedVarType defaultValue = varTypeEnabled(holder, Settings.IntroducedVarType.LET)
                                                    ? Settings.IntroducedVarType.LET
                                                    : Settings.IntroducedVarType.VAR;
    String value = PropertiesComponent.getInstance(project).getValue(LAST_INTRODUCE, defaultValue.name());
    // The stored text is parsed with valueOf, so it must be an exact constant name as written by
    // setLastIntroduceType.
    final Settings.IntroducedVarType storedValue = Settings.IntroducedVarType.valueOf(value);
    // A stored type the current dialect does not support is replaced by the default without
    // overwriting the property. For example, a stored CONST in a dialect with let but no const
    // definitions yields LET.
    return varTypeEnabled(holder, storedValue)?storedValue:defaultValue;
  }

  public static void setLastIntroduceType(Project project, Settings.IntroducedVarType value) {
    // Persists the constant's name for the whole project, so every later introduction starts from
    // this choice.
    PropertiesComponent.getInstance(project).setValue(LAST_INTRODUCE, value.name());
  }

  @Override
  protected String getProductivityFeatureId() {
    return "refactoring.introduceVariable";
  }

  @Override
  protected String getRefactoringName() {
    return JSBundle.message("javascript.introduce.variable.title");
  }

  @Override
  protected String getCannotIntroduceVoidExpressionTypeMessagePropertyKey() {
    return "javascript.introduce.variable.error.expression.has.void.type";
  }

  @Override
  protected String getCannotIntroduceMessagePropertyKey() {
    return "javascript.introduce.variable.error.no.expression.selected";
  }

  @Override
  protected String getDeclText(BaseIntroduceContext<Settings> baseIntroduceContext, JSSourceElement anchor) {
    // The lowercased toString of the chosen type becomes the declaration keyword handed to
    // calcDeclText.
    return calcDeclText(baseIntroduceContext, StringUtil.toLowerCase(baseIntroduceContext.settings.getIntroducedVarType().toString()), anchor);
  }

  @Override
  protected JSElement getElementForContextTypeCheck(BaseIntroduceContext<Settings> baseIntroduceContext, JSSourceElement anchor) {
    // ActionScript keeps the base handler's choice of element; other dialects use the anchor
    // itself for the context type check.
    return DialectDetector.isActionScript(anchor) ? super.getElementForContextTypeCheck(baseIntroduceContext, anchor): anchor;
  }

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, PsiFile file, final DataContext dataContext) {
    // Custom handlers are consulted only when an editor exists. The first one available for this
    // editor and file handles the request alone, and the base flow does not run.
    if (editor != null) {
      for(JSCustomIntroduceVariableHandler handler: JSCustomIntroduceVariableHandler.EP_NAME.getExtensionList()) {
        if (handler.isAvailableOnEditorAndFile(editor, file)) {
          handler.invoke(editor, file);
          return;
        }
      }
    }
    super.invoke(project, editor, file, dataContext);
  }

  @Override
  protected JSBaseInplaceIntroducer<Settings> createInplaceIntroducer(
    BaseIntroduceContext<Settings> context, JSElement scope, Editor editor, Project project,
    JSExpression[] occurrences,
    Runnable callback
  ) {
    // When the selected expression sits directly under an expression statement, its own occurrence
    // (matched by reference) is dropped, so the in-place introducer does not also edit the
    // expression whose statement may become the declaration. Only the first matching entry is
    // removed.
    final JSExpression expressionToRemove = context.expressionDescriptor.first;
    if (expressionToRemove.getParent() instanceof JSExpressionStatement) {
      for (int i = 0; i < occurrences.length; i++) {
        if (occurrences[i] == expressionToRemove) {
          occurrences = ArrayUtil.remove(occurrences, i);
          break;
        }
      }
    }
    return createJSorASInplaceIntroducer(context, scope, editor, project, occurrences, callback);
  }

  protected @NotNull JSBaseInplaceIntroducer<Settings> createJSorASInplaceIntroducer(
    BaseIntroduceContext<Settings> context, JSElement scope, Editor editor,
    Project project, JSExpression[] occurrences,
    Runnable callback
  ) {
    // An ActionScript scope gets the ActionScript introducer, and any other scope the JavaScript
    // one. Both receive this handler, the context and the callback that runs after the
    // introduction.
    final JSVariableInplaceIntroducerBase result = DialectDetector.isActionScript(scope) ?
                        new ASVariableInplaceIntroducer(project, editor, occurrences, this, context, callback)
                        : new JSVariableInplaceIntroducer(project, editor, occurrences, this, context, callback);
    return result;
  }

  @Override
  protected JSIntroduceVariableDialog createDialog(Project project, final JSExpression expression, final JSExpression[] occurrences, PsiElement scope) {
    return new JSIntroduceVariableDialog(
      project, occurrences, expression, scope);
  }

  @Override
  protected InplaceSettings<Settings> getInplaceSettings(
    Pair<JSExpression, TextRange> expr, JSExpression[] occurrences,
    PsiElement scope,
    OccurrencesChooser.ReplaceChoice choice
  ) {
    // Names are suggested from the expression, its occurrences and the scope. The first
    // suggestion, trimmed, becomes the variable name, with "newVar" used when there are none. The
    // suggested-names array itself is returned untrimmed.
    IntroducedEntityInfoProvider entityInfoProvider = new BasicIntroducedEntityInfoProvider(expr.first, occurrences, scope);
    final String[] candidateNames = entityInfoProvider.suggestCandidateNames();
    final String myIntroducedName = candidateNames.length > 0 ? candidateNames[0].trim():"newVar";
    return new InplaceSettings<Settings>() {
      @Override
      public String[] getSuggestedNames() {
        return candidateNames;
      }

      @Override
      public Settings getSettings() {
        return new Settings() {
          @Override
          public boolean isReplaceAllOccurrences() {
            // All occurrences are replaced only when the chooser answered ALL; any other choice
            // replaces just the selected one.
            return choice == OccurrencesChooser.ReplaceChoice.ALL;
          }

          @Override
          public String getVariableName() {
            return myIntroducedName;
          }

          @Override
          public String getVariableType() {
            // No explicit variable type is given for in-place introduction.
            return null;
          }

          @Override
          public IntroducedVarType getIntroducedVarType() {
            // Evaluated on each call, so it reflects the project's stored type and the dialect of
            // the scope at that moment.
            return getDefaultIntroduceType(scope);
          }
        };
      }
    };
  }

  /**
   * Overridable hook for the initial keyword of in-place introductions; by default it is the
   * stored type filtered by the scope's dialect.
   */
  protected Settings.IntroducedVarType getDefaultIntroduceType(PsiElement scope) {
    return getDefaultVariableType(scope);
  }
  
  /**
   * Looks up the dialect of the scope and the last stored type for it, returning VAR instead of
   * LET when a known dialect lacks let definitions.
   */
  static Settings.IntroducedVarType getDefaultVariableType(PsiElement scope) {
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(scope);
    Settings.IntroducedVarType type = getLastIntroduceType(scope.getProject(), holder);
    if (type == Settings.IntroducedVarType.LET && holder != null && !holder.hasFeature(JSLanguageFeature.LET_DEFINITIONS)) {
      return Settings.IntroducedVarType.VAR;
    }
    return type;
  }

  @Override
  protected Pair<JSVarStatement, Boolean> prepareDeclaration(
    String varDeclText,
    BaseIntroduceContext<Settings> introduceContext,
    Project project,
    final @Nullable JSLanguageDialect languageDialect,
    JSSourceElement sourceElement,
    Editor editor
  ) throws IncorrectOperationException {
    // The base handler builds the declaration. The Boolean in the returned pair is passed through
    // unchanged unless the expression-statement case below applies.
    final Pair<JSVarStatement, Boolean> preparedDeclarationStatus = super.prepareDeclaration(
      varDeclText, introduceContext, project, languageDialect, sourceElement, editor
    );

    JSVarStatement declaration = preparedDeclarationStatus.first;
    // In this case the declaration takes the place of the statement node itself instead of being
    // inserted elsewhere. The caret is moved to the end of the new declaration, and TRUE is
    // returned with it.
    if (isForExpressionStatement(introduceContext, sourceElement)) {
      // the whole expression statement is replaced by the declaration
      declaration = (JSVarStatement)sourceElement.replace(declaration);
      editor.getCaretModel().moveToOffset(declaration.getTextRange().getEndOffset());
      return Pair.create(declaration, Boolean.TRUE);
    }
    return preparedDeclarationStatus;
  }

  public static <S extends BaseIntroduceSettings, T extends JSElement> boolean isForExpressionStatement(
    BaseIntroduceContext<S> introduceContext, 
    T sourceElement
  ) {
    // Three conditions must hold: the source element is the expression's direct parent, it is an
    // expression statement, and the selection is not part of an expression. For example, selecting
    // foo() in the statement foo(); satisfies the first two.
    return sourceElement == introduceContext.expressionDescriptor.first.getParent() &&
           sourceElement instanceof JSExpressionStatement &&
           !isIntroducingPartOfExpression(introduceContext.expressionDescriptor);
  }

  @Override
  protected boolean validateSelectedExpression(@NotNull PsiFile file, @NotNull Editor editor, @NotNull Pair<JSExpression, TextRange> expressionDescriptor) {
    if (!super.validateSelectedExpression(file, editor, expressionDescriptor)) {
      return false;
    }

    final JSExpression expression = expressionDescriptor.first;

    // ActionScript expressions skip the this-context check entirely.
    if (DialectDetector.isActionScript(expression)) return true;

    // 'this' inside non-arrow functions refers to another context and is ignored
    if (!skipFunction(expression) &&
        SyntaxTraverser.psiTraverser(expression).forceIgnore(e -> skipFunction(e)).filter(JSThisExpression.class).isNotEmpty()) {
      // A selection using this is rejected with an error hint only when its nearest source anchor
      // is a class; any other anchor lets it through.
      JSSourceElement anchor = JSUtils.findSourceAnchor(expression, false);
      if (anchor instanceof JSClass) {
        showErrorHint(editor, file, JSBundle.message("javascript.introduce.incorrect.context"));
        return false;
      }
    }
    return true;
  }

  private static boolean skipFunction(PsiElement e) {
    // Arrow functions are not skipped because they use the this of their enclosing scope.
    return e instanceof JSFunction && !((JSFunction)e).isArrowFunction();
  }
}
