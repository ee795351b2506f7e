/*
 * Builds the live template that creates a missing JavaScript, TypeScript or ActionScript function
 * or method from an unresolved reference, and decides where the new code goes. applyFix picks a
 * scope chooser: a deterministic one in unit-test mode, a popup otherwise.
 * applyFixWithScopeSelection then either calls doApplyFix at once for a qualified reference whose
 * qualifier yields a scope, or filters the candidate introduction scopes and lets the
 * extract-function handler pick one, with a callback that computes the insertion anchor. The
 * overridden template hooks append header, parameter, return-type and body segments. Parameter
 * names come from the call's arguments, and parameter types only in TypeScript or ActionScript.
 * Bodies come from the TypeScript default body or from a code template filled with properties.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.JSInsertThisFix;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.inspections.ES6CreateClassOrInterfaceFix;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler;
import com.intellij.lang.javascript.refactoring.extractMethod.JSScopeSelectionPopup;
import com.intellij.lang.javascript.refactoring.extractMethod.JSScopeSelectionUI;
import com.intellij.lang.javascript.refactoring.extractMethod.JSSignatureContext;
import com.intellij.lang.typescript.refactoring.extractMethod.TypeScriptExtractFunctionHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateJSFunctionIntentionAction extends CreateJSFunctionIntentionActionBase {
  /**
   * Chooses the "create method" label unless module scope is set, restricts scopes to class
   * contexts in ES6-class dialects, enables the assignment/export header form, and triggers the
   * trailing semicolon in buildTemplate.
   */
  private final boolean myIsMethod;
  /**
   * Together with myIsMethod it switches the label to "create function"; it also disables the
   * object-literal member form and forces the export form for dotted names.
   */
  private final boolean myIsModuleScope;
  /**
   * Adds the "async" keyword to class members and to every header written through
   * getFunctionKeywords.
   */
  private final boolean myIsAsync;
  private final String myFunctionName;

  /**
   * Name of the code template that FileTemplateManager looks up to produce non-TypeScript bodies.
   */
  private static final String ourJSImplementedMethodBodyTemplate = "JavaScript Implemented Method Body.js";
  /**
   * Keys of the properties passed to that code template; their values are always the strings
   * "true" or "false".
   */
  private static final String ATTRIBUTE_IS_ASSIGNMENT_TARGET = "IS_ASSIGNMENT_TARGET";
  private static final String ATTRIBUTE_IS_NEW_CALL = "IS_NEW_CALL";
  private static final String ATTRIBUTE_HAS_EXPECTED_TYPE = "HAS_EXPECTED_TYPE";

  public CreateJSFunctionIntentionAction(String functionName, boolean isMethod, boolean isModuleScope) {
    // Delegates with isAsync false, so no async keyword is written.
    this(functionName, isMethod, isModuleScope, false);
  }

  public CreateJSFunctionIntentionAction(String functionName, boolean isMethod, boolean isModuleScope, boolean isAsync) {
    // Only a method that is not at module scope gets the method label; for example isMethod true
    // with isModuleScope true still gets the function label.
    super(functionName, isMethod && !isModuleScope ? "javascript.create.method.intention.name" : "javascript.create.function.intention.name");
    myFunctionName = functionName;
    myIsMethod = isMethod;
    myIsModuleScope = isModuleScope;
    myIsAsync = isAsync;
  }

  @NotNull
  @Override
  public String getName() {
    // The inherited myIsProperty flag swaps in the property wording, which is parameterised by the
    // function name.
    final String name = myIsProperty
                        ? JSBundle.message("javascript.create.function.property.intention.name", myFunctionName)
                        : super.getName();
    return name;
  }

  @Override
  protected void applyFix(Project project, PsiElement anchor, PsiFile anchorFile, Editor editor) {
    // In unit-test mode the callback is invoked synchronously with a scope picked from the
    // presentations, so no popup is shown.
    applyFixWithScopeSelection(
      project, anchor, anchorFile, editor,
      ApplicationManager.getApplication().isUnitTestMode()
      ? (defaultSuggestedScope, scopeList, cb) -> {
          cb.pass(chooseIntroductionScopeForTest(anchor, scopeList));
        }
      : new JSScopeSelectionPopup(editor)
    );
  }

  public void applyFixWithScopeSelection(Project project, PsiElement anchor, PsiFile anchorFile, final Editor editor, JSScopeSelectionUI scopeSelection) {
    // Without an anchor there is nothing to attach the new function to.
    if (anchor == null) return;

    final JSExtractFunctionHandler extractFunctionHandler = DialectDetector.isTypeScript(anchor) ? new TypeScriptExtractFunctionHandler() : new JSExtractFunctionHandler();
    // The first anchor from calculateAnchors is treated as the reference being created; it may be
    // null, and that case is handled below.
    final JSReferenceExpression expression = (JSReferenceExpression)calculateAnchors(anchor).first;
    // A qualified reference whose qualifier resolves to a scope already fixes the target
    // container, so no scope choice is offered.
    if (getScopeFromReferenceExpression(expression) != null) {
      doApplyFix(project, anchor, anchorFile, editor);
      return;
    }
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(expression);

    List<JSExtractFunctionHandler.IntroductionScope> scopes = extractFunctionHandler.findBases(anchor);
    // Only unqualified references are filtered: object-literal scopes are dropped, and in
    // ES6-class dialects a method keeps only class scopes while a function keeps only non-class
    // ones.
    if (expression != null && expression.getQualifier() == null) {
      boolean isES6Class = JSClassUtils.isES6ClassImplementation(dialect);
      scopes = ContainerUtil.filter(scopes, scope -> {
        if (scope.getParent() instanceof JSObjectLiteralExpression) return false;

        if (isES6Class) {
          return scope.isClassContext() == myIsMethod;
        }

        return true;
      });
    }

    // Effectively final copies are needed because the anonymous context class captures them.
    final List<JSExtractFunctionHandler.IntroductionScope> finalScopes = scopes;
    boolean finalIsActionScript = dialect != null && dialect.isECMA4;
    // Signature context handed to the handler: it is never async, uses JSContext.UNKNOWN, and
    // exposes the filtered scopes and the anchor.
    final JSSignatureContext context = new JSSignatureContext() {
      @Override
      public boolean isActionScript() {
        return finalIsActionScript;
      }

      @Override
      public boolean isAsync() {
        return false;
      }

      @Override
      public @NotNull JSContext getJSContext() {
        return JSContext.UNKNOWN;
      }

      @Override
      public PsiElement getContextElement() {
        return anchor;
      }

      @Override
      public @NotNull List<JSExtractFunctionHandler.IntroductionScope> getIntroductionScopes() {
        return finalScopes;
      }
    };
    // Runs once the user or the test chooser has picked a scope; class scopes use doApplyFix's
    // default placement, other scopes get an explicit insertion element and parent.
    Consumer<JSExtractFunctionHandler.IntroductionScope> fixRunner = scope -> {
      if (scope.isClassContext()) {
        doApplyFix(project, anchor, anchorFile, editor);
      }
      else {
        // The code-style setting for local declarations at scope start is passed as the
        // beforeCurrentLine flag when looking up the function anchor.
        boolean beforeCurrentLine = JSCodeStyleSettings.isLocalDeclarationsAtScopeStart(anchor);
        PsiElement firstChild = JSUtils.findFunctionAnchor(scope.getParent(), anchor, beforeCurrentLine);
        // Moving to a leading comment makes the insertion go above the comment attached to that
        // element instead of between the comment and its code.
        firstChild = JSPsiImplUtils.findLeadingCommentOrSelf(firstChild);
        doApplyFix(project, anchor, anchorFile, editor, firstChild, scope.getParent());
      }
    };

    // The handler presents finalScopes through scopeSelection and calls fixRunner with the chosen
    // scope.
    extractFunctionHandler.chooseIntroductionScope(context, fixRunner, scopeSelection, myFunctionName);
  }

  /**
   * Deterministic test chooser: no scopes throws, a single scope is returned, and otherwise a doc
   * comment on the usage statement names the scope, falling back to the last scope.
   */
  private static JSExtractFunctionHandler.IntroductionScope chooseIntroductionScopeForTest(@NotNull final PsiElement anchor, @NotNull final List<? extends JSScopeSelectionUI.ScopePresentation> presentations) {
    final List<JSExtractFunctionHandler.IntroductionScope> scopes = ContainerUtil.map(presentations, JSScopeSelectionUI.ScopePresentation::getScope);

    if (scopes.isEmpty()) {
      throw new RuntimeException("No available scopes");
    }

    if (scopes.size() == 1) {
      return scopes.get(0);
    }

    final JSStatement statement = PsiTreeUtil.getParentOfType(anchor, JSStatement.class, false);
    if (statement == null) {
      throw new RuntimeException("Could not find statement from usage");
    }

    // the scope to pick is named in the doc comment of the usage statement
    final PsiElement element = JSDocumentationUtils.findDocComment(statement);
    if (element instanceof JSDocComment) {
      final String name = element.getText().substring(3, element.getTextLength() - 2).trim();
      for (JSExtractFunctionHandler.IntroductionScope scope : scopes) {
        if (name.equals(scope.toString())) {
          return scope;
        }
      }
      throw new RuntimeException("Scope with name " + name + " not found");
    }

    // Without a doc comment the last presented scope is chosen.
    return scopes.get(scopes.size() - 1);
  }

  @Nullable
  private static PsiElement getScopeFromReferenceExpression(@Nullable JSReferenceExpression referenceExpression) {
    if (referenceExpression == null) {
       return null;
    }
    JSExpression qualifier = referenceExpression.getQualifier();
    return qualifier != null ? getScope(qualifier, referenceExpression.getContainingFile()) : null;
  }

  @Override
  protected void writeFunctionAndName(Template template, String name, @NotNull PsiElement anchorParent, @Nullable PsiElement clazz, JSReferenceExpression expression) {
    // Computed once and appended after the name in each branch, possibly as the empty string.
    final String genericArgumentsString = getGenericArgumentsString(anchorParent, clazz, expression);

    // Object-literal member: only the last segment of a dotted name is kept; for example "a.b.foo"
    // gives "foo: function " without method shorthands and just "foo" with them.
    if (anchorParent instanceof JSObjectLiteralExpression && !myIsModuleScope) {
      name = name.substring(name.lastIndexOf(".") + 1);
      template.addTextSegment(name);
      if (!DialectDetector.hasFeature(anchorParent, JSLanguageFeature.METHOD_DEFINITION_SHORTHANDS)) {
        template.addTextSegment(": ");

        template.addTextSegment(getFunctionKeywords());
        template.addTextSegment(genericArgumentsString);
      }
      else {
        template.addTextSegment(genericArgumentsString);
      }
    } else if (clazz != null) {
      if (name.indexOf('.') != -1) {
        name = name.substring(name.lastIndexOf(".") + 1);
      }

      if (myIsAsync) {
        template.addTextSegment("async ");
      }

      final String funName = JSClassUtils.createClassFunctionName(name, anchorParent);

      template.addTextSegment(funName);
      template.addTextSegment(genericArgumentsString);
    }
    else if (myIsMethod &&
             !isExportWithoutFrom() &&
             !DialectDetector.isActionScript(anchorParent) &&
             (!DialectDetector.isTypeScript(anchorParent) || expression == null || expression.getQualifier() != null)) {
      int i = name.lastIndexOf('.');

      // Export form is used when there is no reference, or when the name is dotted and the
      // reference lives in another file or module scope is set; "m.foo" from another file gives
      // "export function foo".
      if (expression == null || i > 0 && (expression.getContainingFile() != anchorParent.getContainingFile() || myIsModuleScope)) {
        template.addTextSegment(isExportDefault() ? "export default " : "export ");
        template.addTextSegment(getFunctionKeywords());
        template.addTextSegment(name.substring(i + 1));
        template.addTextSegment(genericArgumentsString);
      }
      else {
        // An undotted name becomes a new variable with the dialect's prefix, giving "<prefix> foo
        // = function ", while "obj.foo" is assigned as a property without a prefix.
        if (i == -1) {
          template.addTextSegment(JSChangeUtil.getVariablePrefix(anchorParent) + " ");
        }
        template.addTextSegment(name);
        template.addTextSegment(" = " + getFunctionKeywords());
        template.addTextSegment(genericArgumentsString);
      }
    }
    else {
      // Plain declaration such as "function foo" or "async function foo".
      template.addTextSegment(getFunctionKeywords());
      template.addTextSegment(name);
      template.addTextSegment(genericArgumentsString);
    }
  }

  /**
   * Returns the type argument text only when the dialect supports generics and the reference's
   * parent is a call item; the class's type parameter names are passed along with the type
   * arguments; the result is never null.
   */
  private static String getGenericArgumentsString(@NotNull PsiElement anchorParent, PsiElement clazz, @Nullable JSReferenceExpression expression) {
    String typePart = null;
    if (expression != null && DialectDetector.hasFeature(anchorParent, JSLanguageFeature.GENERICS)) {
      final PsiElement callExpression = expression.getParent();
      if (callExpression instanceof JSCallItem) {
        final JSTypeDeclaration[] typeArgs = ((JSCallItem)callExpression).getTypeArguments();
        typePart = ES6CreateClassOrInterfaceFix.getTypeArgumentsString(
          typeArgs,
          clazz instanceof TypeScriptTypeParameterListOwner ?
          ContainerUtil.map2Set(((TypeScriptTypeParameterListOwner)clazz).getTypeParameters(),
                                typeParameter -> typeParameter.getName()):
                                Collections.emptySet()
        );
      }
    }
    if (typePart == null) typePart = "";
    return typePart;
  }

  protected String getFunctionKeywords() {
    // The trailing space lets the name be appended directly.
    return myIsAsync ? "async function " : "function ";
  }

  @Override
  protected void addParameters(Template template, JSReferenceExpression expression, @NotNull PsiElement anchorParent) {
    PsiElement element = expression.getParent();
    if (element instanceof JSCallLikeExpression) {
      JSExpression[] arguments = ((JSCallLikeExpression)element).getArguments();
      if (element instanceof ES6TaggedTemplateExpression) {
        addParameter(template, "strings", DialectDetector.isTypeScript(expression) ? "TemplateStringsArray" : null, expression, false);
        if (arguments.length > 0) {
          template.addTextSegment(", ");
        }
      }
      addParameters(template, arguments, expression, anchorParent);
    }
  }

  /**
   * Writes one editable parameter per argument, separated by ", ", using the reference name or a
   * name suggested from the expression.
   */
  public static void addParameters(@NotNull Template template,
                                   @NotNull JSExpression[] arguments,
                                   @NotNull PsiElement expression, PsiElement anchor) {
    int count = arguments.length;

    Set<String> usedNames = new THashSet<>();
    boolean hasSpreadParameter = false;
    // The loop stops after the first spread argument, because it becomes the final rest parameter.
    for (int i = 0; i < count && !hasSpreadParameter; i++) {
      JSExpression argument = arguments[i];
      String name;
      if (argument instanceof JSReferenceExpression) {
        name = (((JSReferenceExpression)argument).getReferenceName());
      } else {
        name = JSNameSuggestionsUtil.generateVariableNameFromExpression(argument, expression);
      }

      if (name == null || name.length() == 0) {
        // Position-based fallback: an unnamed first argument gives "param", an unnamed third gives
        // "param3".
        name = "param" + (i != 0 ? Integer.toString(i + 1) : "");
      } else {
        // Repeated names get numeric suffixes starting at 2, so three arguments named x become x,
        // x2 and x3.
        final String suggestedName = name;
        int j = 2;
        while (usedNames.contains(name)) {
          name = suggestedName + j;
          j++;
        }
        usedNames.add(name);
      }

      String type = null;
      final DialectOptionHolder dialect = DialectDetector.dialectOfElement(anchor);
      if (argument instanceof JSSpreadExpression) {
        hasSpreadParameter = true;
        // The rest parameter is typed from the spread's inner expression type only if no later
        // argument is also a spread.
        if (shouldHaveType(dialect)) {
          boolean canHaveType = true;
          for (int j = i + 1; j < count; j++) {
            if (arguments[j] instanceof JSSpreadExpression) {
              canHaveType = false;
              break;
            }
          }
          if (canHaveType) {
            final JSType elType = ((JSSpreadExpression)argument).getInnerExpressionType();
            type = elType == null ? null :getTypeText(elType, anchor);
          }
        }
      } else if (shouldHaveType(dialect)) {
        JSType t = JSResolveUtil.getExpressionJSType(argument);
        type = t == null ? null : getTypeText(t, anchor);
        // In TypeScript a missing or "null" type text leaves the parameter unannotated.
        if (dialect.isTypeScript && (type == null || "null".equals(type))) type = null;
      }

      // Every parameter except the first is preceded by a separator.
      if (i != 0) template.addTextSegment(", ");
      addParameter(template, name, type, expression, hasSpreadParameter);
    }
  }

  private static boolean shouldHaveType(DialectOptionHolder dialect) {
    // Types are written only for TypeScript and for ECMA4 dialects, which the fix treats as
    // ActionScript elsewhere.
    return dialect != null && (dialect.isTypeScript || dialect.isECMA4);
  }
  private static void addParameter(@NotNull Template template,
                                   @NotNull String parameterName,
                                   @Nullable String parameterType,
                                   @NotNull PsiElement usage,
                                   boolean isLast) {
    // isLast is true only for the spread argument, which turns it into a rest parameter.
    if (isLast) template.addTextSegment("...");

    Expression nameExpr = new ConstantNode(parameterName);
    // The name is a template variable whose default and initial value are the same constant, so
    // the user can rename it while the template runs.
    template.addVariable(parameterName, nameExpr, nameExpr, true);
    if (parameterType != null) {
      template.addTextSegment(":");
      addTypeVariable(template, parameterName, usage, parameterType);
    }
  }

  @Override
  protected void addReturnType(Template template, JSReferenceExpression expression, @NotNull PsiElement anchorParent) {
    // The final true argument is passed through to the shared type-guessing helper, which adds the
    // return type as a template variable.
    guessTypeAndAddTemplateVariable(template, expression, anchorParent, true);
  }

  @Override
  protected JSReferenceExpression beforeStartTemplateAction(JSReferenceExpression expression,
                                                            Editor editor,
                                                            @NotNull PsiElement anchor,
                                                            boolean isStaticContext) {

    // A null result from the base step aborts the qualifier insertion and is passed back.
    final JSReferenceExpression result = super.beforeStartTemplateAction(expression, editor, anchor, isStaticContext);
    if (result == null) return null;

    // An unqualified reference inside a class member gets "this" as qualifier, or the class name
    // in a static context; "this" is kept if the class has no name.
    if (shouldInsertQualifier(anchor, result)) {
      final JSClass clazz = JSUtils.getMemberContainingClass(anchor);
      String qualifierText = "this";
      if (clazz != null && isStaticContext) {
        final String className = clazz.getName();
        qualifierText = className != null ? className : qualifierText;
      }
      // The reference returned after insertion replaces the original one for the rest of the
      // template.
      return (JSReferenceExpression)JSInsertThisFix.insertQualifier(result, editor, qualifierText);
    }

    return result;
  }

  private static boolean shouldInsertQualifier(@Nullable final PsiElement anchor, final JSReferenceExpression result) {
    // ActionScript references, already qualified references, a null anchor, and anchors outside
    // class members are all left unqualified.
    return !DialectDetector.isActionScript(result)
           && result.getQualifier() == null
           && anchor != null
           && null != JSUtils.getMemberContainingClass(anchor);
  }

  @Override
  protected void addBody(Template template, JSReferenceExpression expression, @NotNull PsiElement anchorParent) {
    // The body sits between newlines, and the selection spans it so the user can overwrite it; the
    // end variable puts the caret right after it.
    template.addTextSegment("\n");
    template.addSelectionStartVariable();
    appendFunctionBody(template, expression, anchorParent);
    template.addSelectionEndVariable();
    template.addEndVariable();
    template.addTextSegment("\n");
  }

  protected void appendFunctionBody(Template template, JSReferenceExpression expression, PsiElement anchorParent) {
    PsiElement callExpression = expression.getParent();
    // An expected type is looked up only when the reference is the callee of a plain call
    // expression.
    final JSType expectedType =
      callExpression instanceof JSCallExpression ? JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)callExpression) : null;

    String name = expression.getReferenceName();
    assert name != null;
    // TypeScript gets its default method body; other dialects are filled from the code template.
    if (DialectDetector.isTypeScript(anchorParent)) {
      StringBuilder builder = new StringBuilder();
      TypeScriptImplementMemberUtil.appendDefaultMethodBody(expression, expectedType, builder, name);
      template.addTextSegment(builder.toString());
    }
    else {
      // The new-call flag is true when the reference's parent is a new expression.
      buildImplementedFunctionBody(
        template,
        expression.getParent() instanceof JSNewExpression,
        anchorParent.getProject(),
        isAssignmentTarget(callExpression, expectedType),
        expectedType, name);
    }
  }

  private static void buildImplementedFunctionBody(@NotNull Template template,
                                                   boolean isNewCall,
                                                   @NotNull Project project,
                                                   boolean isAssignmentTarget,
                                                   @Nullable JSType expectedType,
                                                   @NotNull String methodName
                                                   ) {
    template.addTextSegment(getImplementedFunctionBodyText(isNewCall, project, isAssignmentTarget, expectedType, methodName));
  }

  @NotNull
  public static String getImplementedFunctionBodyText(final boolean isNewCall,
                                                      @NotNull final Project project,
                                                      boolean isAssignmentTarget,
                                                      @Nullable JSType expectedType,
                                                      @NotNull String methodName
  ) {
    FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(project);
    FileTemplate template = fileTemplateManager.getCodeTemplate(ourJSImplementedMethodBodyTemplate);
    Properties properties = fileTemplateManager.getDefaultProperties();
    // A null or void expected type counts as no expected type.
    properties.setProperty(ATTRIBUTE_HAS_EXPECTED_TYPE, String.valueOf(expectedType != null && !(expectedType instanceof JSVoidType)));
    properties.setProperty(ATTRIBUTE_IS_NEW_CALL, String.valueOf(isNewCall));
    properties.setProperty(ATTRIBUTE_IS_ASSIGNMENT_TARGET, String.valueOf(isAssignmentTarget));
    // Return value the template can use, derived from the expected type.
    properties.setProperty("DEFAULT_RETURN_VALUE", JSTypeUtils.defaultValueOfType(expectedType));
    properties.setProperty("METHOD_NAME", methodName);

    String templateBodyText = TypeScriptImplementMemberUtil.getBodyTextFromTemplate(template, properties);
    return templateBodyText;
  }

  private static boolean isAssignmentTarget(PsiElement parent, JSType expectedType) {
    // True when an expected type exists or when the call is the right side of an assignment, a
    // variable initializer, inside a return statement, or an argument; "x = foo()" is true, while
    // a bare "foo();" statement is false.
    final PsiElement grandParent = parent == null ? null : parent.getParent();
    return expectedType != null
           || (
           (grandParent instanceof JSAssignmentExpression && ((JSAssignmentExpression)grandParent).getROperand() == parent))
           || (grandParent instanceof JSVariable && ((JSVariable)grandParent).getInitializer() == parent)
           || (grandParent instanceof JSReturnStatement)
           || (grandParent instanceof JSArgumentList);
  }

  @Override
  protected void buildTemplate(Template template, JSReferenceExpression expression, boolean static_, @NotNull PsiElement anchorParent) {
    super.buildTemplate(template, expression, static_, anchorParent);
    // Method output placed where classes cannot appear and outside object literals ends as an
    // assignment statement, so a semicolon segment is appended.
    if (myIsMethod &&
        !JSClassUtils.canHaveClasses(anchorParent) &&
        !(anchorParent instanceof JSObjectLiteralExpression)
    ) {
      addSemicolonSegment(template, anchorParent);
    }
  }
}
