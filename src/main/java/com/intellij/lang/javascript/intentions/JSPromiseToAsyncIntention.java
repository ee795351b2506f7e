/*
 * Converts a non-async function whose return statements end in promise `.then`/`.catch`/`.finally`
 * chains into an `async` function that uses `await` inside generated try/catch/finally blocks.
 * `isAvailable` and `invoke` locate the function the same way, through `findFunction`. The rewrite
 * marks the function async, and `replacePromiseChain` turns each qualifying return statement into
 * source text: it walks the chain into `Segment` groups, then emits code segment by segment,
 * recursing through `transformElement` and `createCall` for chains nested in handlers. One
 * `introducedVars` set is shared across the whole run. It keeps generated names unique and later
 * limits the inspection-driven cleanup to those names, after which the function is reformatted.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.inspections.ES6RedundantAwaitInspection;
import com.intellij.lang.javascript.inspections.JSJoinVariableDeclarationAndAssignmentInspection;
import com.intellij.lang.javascript.inspections.JSRemoveElementLocalQuickFix;
import com.intellij.lang.javascript.inspections.JSUnnecessarySemicolonInspection;
import com.intellij.lang.javascript.inspections.JSUnusedAssignmentInspection;
import com.intellij.lang.javascript.inspections.JSUnusedLocalSymbolsInspection;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpressionKind;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSThrowStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.ES6ChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSUnknownType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.lang.javascript.validation.fixes.JSJoinDeclarationAndAssignmentFix;
import com.intellij.lang.javascript.validation.fixes.RemoveASTNodeFix;
import com.intellij.lang.javascript.validation.fixes.RemoveUnusedAssignmentFix;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.containers.MultiMap;
import com.ixretro.inspectjs.dataflow.UnnecessaryLocalVariableJSInspection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPromiseToAsyncIntention extends JavaScriptIntention {

  /**
   * Handler names are recognized by method name only. The chain walk stops at the first call with
   * any other name, and `HANDLERS` decides which return statements qualify at all.
   */
  private static final String THEN = "then";
  private static final String CATCH = "catch";
  private static final String FINALLY = "finally";
  private static final Set<String> HANDLERS = ContainerUtil.set(THEN,CATCH,FINALLY);
  // placeholder for a variable type, replaced by the inferred type once the whole chain is built
  private static final String TYPE_MACRO = "TyPeLvL";
  /**
   * Catch variable name used when a catch handler does not declare exactly one plain parameter
   * whose name can be reused.
   */
  private static final String DEFAULT_CATCH_VAR_NAME = "e";

  /**
   * When true, `startInWriteAction` makes the platform run the whole intention in one write
   * action; `invoke` still wraps its own edits.
   */
  private final boolean myHeadlessEnvironment;

  public JSPromiseToAsyncIntention() {
    setText(getFamilyName());
    myHeadlessEnvironment = ApplicationManager.getApplication().isHeadlessEnvironment();
  }

  /**
   * Runs three steps in a required order: rewrite the chains, then run cleanup inspections over
   * the new code, then reformat, so that cleanups and formatting see the generated text.
   */
  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final PsiFile file = element.getContainingFile();
    final JSFunction function = findFunction(element);
    // `isAvailable` has already found this function through the same lookup, so a null here means
    // the caret context changed in between.
    assert function != null;

    // Every name handed out by `createVariableName` lands here; the rewrite uses it for uniqueness
    // and `optimizeCode` uses it to restrict cleanups to generated variables.
    final Set<String> introducedVars = new HashSet<>();
    ApplicationManager.getApplication().runWriteAction(() -> doRefactor(function, introducedVars));

    optimizeCode(project, file, function, introducedVars);
    ApplicationManager.getApplication().runWriteAction(() -> FormatFixer.create(function, FormatFixer.Mode.Reformat).fixFormat());
  }

  /**
   * Applies a fixed sequence of inspection-based cleanups to the function body. Each one only acts
   * on elements its condition accepts.
   */
  private static void optimizeCode(@NotNull Project project, @NotNull PsiFile file, @NotNull JSFunction function,
                                   @NotNull Set<String> introducedVars) {
    // Matches elements whose whole text is one of the generated names, so user-written variables
    // are left alone by the unused-assignment, unused-symbol and unnecessary-local cleanups.
    Condition<PsiElement> condition = e -> introducedVars.contains(e.getText());
    // The order matters: unused assignments and symbols are removed first, then declarations are
    // joined with their assignments, then single-use locals are inlined, and finally stray
    // semicolons and redundant `await`s are dropped anywhere in the body.
    final List<InspectionBasedCodeOptimization> optimizations = Arrays.asList(
      new InspectionBasedCodeOptimization(new JSUnusedAssignmentInspection(),
                                          RemoveUnusedAssignmentFix.class,
                                          condition),
      new InspectionBasedCodeOptimization(new JSUnusedLocalSymbolsInspection(),
                                          JSRemoveElementLocalQuickFix.class,
                                          condition),
      new InspectionBasedCodeOptimization(new JSJoinVariableDeclarationAndAssignmentInspection(true),
                                          JSJoinDeclarationAndAssignmentFix.class,
                                          e -> e instanceof JSVarStatement && ((JSVarStatement)e).getVariables().length > 0 &&
                                               introducedVars.contains(((JSVarStatement)e).getVariables()[0].getName())),
      new InspectionBasedCodeOptimization(new UnnecessaryLocalVariableJSInspection() {
        // Returning false lets this inspection offer its corrections in this batch run as well,
        // not only for on-the-fly highlighting.
        @Override
        protected boolean buildQuickFixesOnlyForOnTheFlyErrors() {
          return false;
        }
      },
                                          UnnecessaryLocalVariableJSInspection.Fix.class,
                                          condition),
      new InspectionBasedCodeOptimization(new JSUnnecessarySemicolonInspection(),
                                          RemoveASTNodeFix.class,
                                          e -> true),
      new InspectionBasedCodeOptimization(new ES6RedundantAwaitInspection(),
                                          ES6RedundantAwaitInspection.SimplifyAwaitFix.class,
                                          e -> true));
    final JSBlockStatement block = function.getBlock();
    // `isAvailable` requires at least one return statement in the function, which only a block
    // body can hold.
    assert block != null;

    // Stops at the first optimization whose `perform` returns false; the later ones are then
    // skipped.
    for (InspectionBasedCodeOptimization optimization : optimizations) {
      if (!optimization.perform(project, file, block)) {
        break;
      }
    }
  }

  /**
   * Tries the lookups of two other intentions first. Otherwise it accepts a field whose
   * initializer is a function, or a caret on the `function` keyword, the name identifier or an
   * arrow token. It returns null for any other position.
   */
  private static JSFunction findFunction(@NotNull PsiElement element) {
    final JSFunction function = ObjectUtils.coalesce(JSNamedToFunctionExpressionIntention.getFunction(element),
                                               JSAnonymousToNamedFunctionIntention.getFunctionExpression(element));
    if (function != null) return function;
    PsiElement parent = element.getParent();
    IElementType type = PsiUtilCore.getElementType(element);
    if (parent instanceof JSFieldVariable) {
      JSExpression initializer = ((JSFieldVariable)parent).getInitializer();
      return ObjectUtils.tryCast(initializer, JSFunction.class);
    }
    // The token's direct parent must itself be the function; for an identifier that means the
    // function's own name, not some name inside its body.
    if (type == JSTokenTypes.FUNCTION_KEYWORD || type == JSTokenTypes.IDENTIFIER || JSTokenTypes.ARROWS.contains(type)) {
      return ObjectUtils.tryCast(parent, JSFunction.class);
    }
    return null;
  }

  /**
   * Adds the `async` modifier before rewriting, so it is present even when no chain can be
   * converted and every return statement is left as it was.
   */
  private static void doRefactor(JSFunction function, Set<String> introducedVars) {
    JSAttributeListWrapper wrapper = new JSAttributeListWrapper(function);
    wrapper.overrideModifier(JSAttributeList.ModifierType.ASYNC, true);
    wrapper.applyTo(function);

    // The traversal skips nested functions, so only returns that belong to this function are
    // rewritten.
    getReturnStatementsWithPromiseHandlers(function).forEach(statement -> transformMethodSequence(statement, introducedVars));
  }

  /**
   * Rewrites one `return <chain>` statement in place. The generated text may hold several
   * statements, and they are spliced into the enclosing statement list.
   */
  private static void transformMethodSequence(JSReturnStatement statement, Set<String> introducedVars) {
    final boolean hasTypes = DialectDetector.hasFeature(statement, JSLanguageFeature.TYPES);

    // `getReturnStatementsWithPromiseHandlers` only yields returns whose expression is a handler
    // call, so this cast holds.
    final JSCallExpression expression = (JSCallExpression)statement.getExpression();
    assert expression != null;

    // Global index 0 gives unsuffixed names and type keys. A null outer variable makes the last
    // segment `return` its value.
    final String replacedPromiseChain = replacePromiseChain(introducedVars, hasTypes, expression, 0, null);
    // A null result means some handler could not be converted, so the original return statement is
    // kept unchanged.
    if (replacedPromiseChain == null) {
      return;
    }
    // A comment on the same line after the return has already been copied into the generated text
    // by `collectComments`, so it is deleted here to avoid duplicating it.
    final PsiElement element = PsiTreeUtil.skipWhitespacesForward(statement);
    if (element instanceof PsiComment && !hasNewline(false, element.getPrevSibling())) {
      element.delete();
    }

    // Wrapping in braces lets the several generated statements parse as a single block statement
    // that can replace the return.
    final JSBlockStatement newStatement =
      (JSBlockStatement)statement.replace(JSPsiElementFactory.createJSStatement("{" + replacedPromiseChain + "}", statement));
    final JSSourceElement[] statements = newStatement.getStatementListItems();
    // The block is then dissolved. The first statement replaces it and each later one is added
    // after the previous anchor, so the declared variables live in the enclosing scope rather than
    // in an extra nested block.
    PsiElement anchor = newStatement.replace(statements[0]);
    for (int i = 1; i < statements.length; i++) {
      JSSourceElement stmt = statements[i];
      anchor = anchor.getParent().addAfter(stmt, anchor);
    }
  }

  /**
   * Builds the replacement source for one promise chain, or returns null when any handler cannot
   * be converted. `globalIndex` counts nesting depth and suffixes names such as `result0_1`.
   * `nextLevelParam` is the outer variable that a nested chain must assign instead of returning.
   */
  @Nullable
  private static String replacePromiseChain(Set<String> introducedVars, boolean hasTypes, JSCallExpression expression, int globalIndex, @Nullable String nextLevelParam) {
    List<Segment> chain = new ArrayList<>();
    JSExpression lastCall = expression;
    Segment currentPart = new Segment();
    // The walk goes from the outermost call inward through qualifiers, so handlers are met in
    // reverse source order. A `then` closes the current segment, so each segment is one `then`
    // plus the `catch`/`finally` calls written after it. For example, `p.then(f).catch(g)` gives a
    // single segment with then `f` and catch `g`.
    while (lastCall instanceof JSCallExpression) {
      final JSCallExpression call = (JSCallExpression)lastCall;
      final JSReferenceExpression methodExpression = ObjectUtils.tryCast(call.getMethodExpression(), JSReferenceExpression.class);
      if (methodExpression == null) {
        break;
      }
      final String referenceName = methodExpression.getReferenceName();
      if (referenceName == null) break;

      if (THEN.equals(referenceName)) {
        final JSExpression[] arguments = call.getArguments();
        if (arguments.length > 0) {
          currentPart.thenExpression = arguments[0];
          collectComments(currentPart, currentPart.thenExpression, methodExpression.getReferenceNameElement(), call);
        }
        // The second `then` argument is a rejection handler for the same step. It is stored as
        // that segment's catch, and `sameBlockThenCatch` later makes `f` run only when `r` did
        // not.
        if (arguments.length > 1) {
          currentPart.catchExpressions.add(arguments[1]);
          collectComments(currentPart, arguments[1], methodExpression.getReferenceNameElement(), call);
          currentPart.sameBlockThenCatch = true;
        }
        chain.add(currentPart);
        currentPart = new Segment();
      }
      else if (CATCH.equals(referenceName)) {
        final JSExpression[] arguments = call.getArguments();
        if (arguments.length > 0) {
          final JSExpression catchExp = arguments[0];
          currentPart.catchExpressions.add(catchExp);
          collectComments(currentPart, catchExp, methodExpression.getReferenceNameElement(), call);
          // A `finally` written directly after this catch in source is the one collected last. For
          // `.catch(g).finally(h1).finally(h2)` the list is `[h2, h1]`, so `g` is paired with `h1`
          // and `h2` stays unpaired.
          if (!currentPart.otherFinallyExpressions.isEmpty()) {
            final JSExpression lastExpr = ContainerUtil.getLastItem(currentPart.otherFinallyExpressions);
            currentPart.finallyExpressions.put(catchExp, lastExpr);
            currentPart.otherFinallyExpressions.remove(currentPart.otherFinallyExpressions.size() - 1);
          }
        }
      } else if (FINALLY.equals(referenceName)) {
        final JSExpression[] arguments = call.getArguments();
        if (arguments.length > 0) {
          collectComments(currentPart, arguments[0], methodExpression.getReferenceNameElement(), call);
          currentPart.otherFinallyExpressions.add(arguments[0]);
        }
      }
      else {
        // Any other method name ends the chain; that call becomes the receiver expression.
        break;
      }
      // Moving to the qualifier steps one call toward the start of the chain; when there is no
      // qualifier the loop ends with null.
      lastCall = methodExpression.getQualifier();
    }

    // Whatever is left after the handlers is the awaited promise expression, such as `fetch(x)` in
    // `fetch(x).then(f)`.
    final JSExpression body = lastCall;
    boolean hadEmptyThen = false;
    // Handlers that come before any `then` in source, as in `p.catch(g).then(f)`, form their own
    // leading segment with no then expression.
    if (currentPart.thenExpression == null && (!currentPart.catchExpressions.isEmpty() || !currentPart.otherFinallyExpressions.isEmpty())) {
      chain.add(currentPart);
      hadEmptyThen = true;
    }
    // A chain called without a receiver, or one with no recognized handler, cannot be converted.
    if (body == null || chain.isEmpty()) {
      return null;
    }

    // With no semicolons in the code style, a newline separates the generated statements instead.
    String semicolon = JSCodeStyleSettings.getSemicolon(expression);
    if (StringUtil.isEmpty(semicolon)) semicolon = "\n";

    String lastPart = null;
    int level = 0;
    final int chainSize = chain.size();
    // Maps a level key (level plus suffix) to the inferred type of that level's variable; it is
    // used at the end to fill the type placeholders.
    final Map<String, JSType> typesByLevel = new HashMap<>();
    // Reversing puts segments back in source order. Each level's text wraps the previous level's
    // text, so later handlers enclose earlier code in their try blocks.
    final List<Segment> reversedChain = ContainerUtil.reverse(chain);
    String prevVar = null;
    for (Segment part : reversedChain) {
      StringBuilder blockBuilder = new StringBuilder();
      // Nested chains get `_<index>` so their default names and type keys do not clash with the
      // outer chain's.
      String postfix = globalIndex == 0 ? "" : "_" + globalIndex;
      // The value fed to this segment's `then` comes from the variable created by the previous
      // level. Only level 0 creates it here, preferably named after the then handler's single
      // parameter, otherwise `result0`.
      String resultVar = prevVar != null ? prevVar :
                         createVariableName(expression, part.thenExpression, "result" + level + postfix, introducedVars);

      // The next segment in source order is needed to name and type the variable that will receive
      // this segment's output.
      Segment nextSegment = reversedChain.size() > level + 1 ? reversedChain.get(level + 1) : null;
      String resultVarNext =
        createVariableName(expression, nextSegment != null ? nextSegment.thenExpression : null, "result" + (level + 1) + postfix,
                           introducedVars);
      boolean addNextResultVar = level + 1 != chainSize && (nextSegment == null || !nextSegment.sameBlockThenCatch);
      // In a nested chain without a new variable, `prevVar` keeps its old value, so the next level
      // reuses the outer variable.
      if (nextLevelParam == null || addNextResultVar) {
        prevVar = resultVarNext;
      }
      // Where this segment's handlers store their result: the outer chain's variable when nested
      // and no new one is declared, else the next level's variable.
      String nextVarName = nextLevelParam != null && !addNextResultVar ? nextLevelParam : resultVarNext;
      List<JSExpression> catchExpressions = part.catchExpressions;

      // Declares the next level's variable up front, or, for a then with a rejection handler, this
      // level's own input variable. That variable is assigned inside the try but read after the
      // catch, so it must be declared outside it.
      if (addNextResultVar || part.sameBlockThenCatch) {
        blockBuilder.append("let ").append(addNextResultVar ? resultVarNext : resultVar);
        // The placeholder key is the level of the declared variable. The annotation is skipped
        // when the next then handler is `null` or `undefined`.
        if (hasTypes && (nextSegment == null || !isNullOrUndefined(nextSegment.thenExpression))) {
          blockBuilder.append(": ").append(TYPE_MACRO).append(addNextResultVar ? level + 1 : level).append(postfix);
        }
        blockBuilder.append(semicolon);
      }

      // In total one try opens per catch plus one per unpaired finally. Each catch and each
      // unpaired finally later closes one of them, innermost first.
      int catchCount = catchExpressions.size();
      appendTryHeader(blockBuilder, catchCount - 1);
      appendTryHeader(blockBuilder, part.otherFinallyExpressions.size());
      String caughtVarName = null;
      if (catchCount >= 1) {
        // For `then(f, r)` a flag records whether `r` ran, so `f` runs only when the awaited
        // promise did not reject. The flag is declared before the innermost try so the later `if`
        // can still see it.
        if (part.sameBlockThenCatch) {
          caughtVarName = createVariableName(expression, null, "caught", introducedVars);
          blockBuilder.append("let ").append(caughtVarName).append(" = false").append(semicolon);
        }
        appendTryHeader(blockBuilder, 1);
      }

      // Only level 0 awaits the receiver; each later level instead embeds the previous level's
      // complete text.
      if (level == 0) {
        appendComments(blockBuilder, body, part.commentsBefore, true);
        if (hadEmptyThen && !part.sameBlockThenCatch) {
          // A chain with only catch/finally handlers at top level returns the receiver directly.
          // Otherwise the awaited value is assigned to the variable the handlers also write.
          if (chain.size() == 1 && nextLevelParam == null) {
            blockBuilder.append("return ");
          }
          else {
            blockBuilder.append(nextVarName).append(" = await ");
          }
        }
        else {
          // With a rejection handler the variable was already declared before the try, so only an
          // assignment is written.
          if (!part.sameBlockThenCatch) blockBuilder.append("let ");
          blockBuilder.append(resultVar).append(" = await ");
        }
        // The receiver may itself hold a convertible chain, which is rewritten with the next
        // variable as its target. A plain expression or a nested chain reports a single expression
        // and needs a terminator.
        Ref<Boolean> isSingleExpression = Ref.create();
        blockBuilder.append(transformElement(body, globalIndex, nextLevelParam == null ? resultVarNext : nextLevelParam, introducedVars,
                                             semicolon,
                                             isSingleExpression));
        if (isSingleExpression.get() == Boolean.TRUE) {
          blockBuilder.append(semicolon);
        }
        appendComments(blockBuilder, body, part.commentsAfter, false);
        // For then-with-rejection the variable holds the awaited receiver value, so its type is
        // the promise's element type, e.g. `Promise<string>` gives `string`. A void type is
        // swapped for the `Holder` marker so the annotation becomes `void`.
        if (part.sameBlockThenCatch) {
          JSType type = fixPromiseType(null, JSResolveUtil.getExpressionJSType(body));
          if (type instanceof JSVoidType) {
            type = Holder.HACKY_VOID;
          }
          typesByLevel.put(level + postfix, type);
        }
      }
      else {
        blockBuilder.append(lastPart);
      }

      // Only the last segment of a top-level chain returns; every other handler result is assigned
      // to the next variable.
      boolean shouldReturn = nextLevelParam == null && level + 1 == chainSize;
      List<JSExpression> reverseCatchExpressions = ContainerUtil.reverse(catchExpressions);
      // The rejection handler closes the innermost try. The list is in source order, so its first
      // entry is the `then`'s second argument.
      if (part.sameBlockThenCatch) {
        JSExpression catchExpression = reverseCatchExpressions.get(0);
        String catchVarName = createVariableName(expression, catchExpression, DEFAULT_CATCH_VAR_NAME, introducedVars);
        blockBuilder.append("} catch (").append(catchVarName).append(") {");
        final String catchCall = createCall(catchExpression, catchVarName, semicolon, shouldReturn, nextVarName, null, true, false, globalIndex,
                                            introducedVars,
                                            expression.getTypeArguments(), false);
        // When the rejection handler is a single `return` or `throw`, control cannot reach the
        // code after the catch, so the flag is neither set nor tested.
        if (allPartsReturn(catchCall, catchExpression)) caughtVarName = null;
        if (caughtVarName != null) {
          blockBuilder.append(caughtVarName).append(" = true").append(semicolon);
        }
        appendComments(blockBuilder, catchExpression, part.commentsBefore, true);
        // One handler that cannot be converted abandons the whole chain.
        if (catchCall == null) return null;
        blockBuilder.append(catchCall);
        appendComments(blockBuilder, catchExpression, part.commentsAfter, false);
        blockBuilder.append("}");
      }

      List<JSType> types = new ArrayList<>();
      if (caughtVarName != null) {
        blockBuilder.append("if (!").append(caughtVarName).append(") {");
      }
      appendComments(blockBuilder, part.thenExpression, part.commentsBefore, true);
      // Then handlers receive the level's input variable. A missing then yields nothing, and a
      // `null`/`undefined` then in a then-with-rejection passes the value through unchanged. The
      // return types it reports go into `types`.
      String thenCall = createCall(part.thenExpression, resultVar, semicolon, shouldReturn, nextVarName,
                                   types, true, true, globalIndex, introducedVars, expression.getTypeArguments(), part.sameBlockThenCatch);
      if (thenCall == null) return null;
      blockBuilder.append(thenCall);
      appendComments(blockBuilder, part.thenExpression, part.commentsAfter, false);
      if (caughtVarName != null) {
        blockBuilder.append("}");
      }

      boolean first = true;
      // Remaining catches are emitted in source order. The earliest closes the innermost open try,
      // matching the promise rule that a later `.catch` also covers errors thrown by earlier
      // catches.
      for (JSExpression catchExpression : reverseCatchExpressions) {
        if (first) {
          first = false;
          // With a rejection handler the first catch was already written above.
          if (part.sameBlockThenCatch) continue;
        }
        String catchVarName = createVariableName(expression, catchExpression, DEFAULT_CATCH_VAR_NAME, introducedVars);
        blockBuilder.append("} catch (").append(catchVarName).append(") {");
        appendComments(blockBuilder, catchExpression, part.commentsBefore, true);
        String catchCall = createCall(catchExpression, catchVarName, semicolon, shouldReturn, nextVarName, types, true, false, globalIndex,
                                      introducedVars,
                                      expression.getTypeArguments(),
                                      false);
        if (catchCall == null) return null;
        blockBuilder.append(catchCall);
        appendComments(blockBuilder, catchExpression, part.commentsAfter, false);
        blockBuilder.append("}");

        // A finally written directly after this catch in source is attached to the same try
        // statement.
        final JSExpression finallyExpr = part.finallyExpressions.get(catchExpression);
        if (finallyExpr != null) {
          blockBuilder.append(" finally {");
          appendComments(blockBuilder, finallyExpr, part.commentsBefore, true);
          final String finallyCall = createCall(finallyExpr, null, semicolon, shouldReturn, nextVarName, null, false, false, globalIndex,
                                                introducedVars, expression.getTypeArguments(), false);
          if (finallyCall == null) return null;
          blockBuilder.append(finallyCall);
          appendComments(blockBuilder, finallyExpr, part.commentsAfter, false);
          blockBuilder.append("}");
        }
      }

      // Unpaired finally handlers are written only for a segment with no catch handlers; each
      // closes one try opened above, innermost first.
      if (catchExpressions.isEmpty()) {
        for (JSExpression finallyExpr : ContainerUtil.reverse(part.otherFinallyExpressions)) {
          blockBuilder.append("}");
          blockBuilder.append(" finally {");

          appendComments(blockBuilder, finallyExpr, part.commentsBefore, true);
          final String finallyCall = createCall(finallyExpr, null, semicolon, shouldReturn, nextVarName, types, false, false, globalIndex,
                                                introducedVars, expression.getTypeArguments(), false);
          if (finallyCall == null) return null;
          blockBuilder.append(finallyCall);
          appendComments(blockBuilder, finallyExpr, part.commentsAfter, false);
          blockBuilder.append("}");
        }
      }

      // A nested chain copies its result into the outer variable it was asked to fill.
      if (nextLevelParam != null && addNextResultVar) {
        blockBuilder.append(nextLevelParam).append(" = ").append(nextVarName).append(semicolon);
      }

      lastPart = blockBuilder.toString();
      level++;

      // The common return type of this segment's handlers types the variable of the next level,
      // which is why it is stored after the level counter is incremented.
      JSType type = JSTypeUtils.getCommonType(ContainerUtil.map(types, t -> (JSTypeUtils.TypeProvider)() -> t), expression, true);
      // A void result feeding a then-with-rejection is kept as the `Holder` marker so the
      // declaration is typed `void` rather than replaced.
      if (nextSegment != null && nextSegment.sameBlockThenCatch && type instanceof JSVoidType) {
        type = Holder.HACKY_VOID;
      }
      typesByLevel.put(level + postfix, type);
    }
    if (lastPart == null) {
      return null;
    }
    // Resolves every placeholder once all levels are known. A void type drops the annotation and
    // initializes the variable to `undefined` with an explanatory comment; the marker becomes
    // `void`, an unknown type becomes `any`, and anything else is written as code text.
    if (hasTypes) {
      for (String key : typesByLevel.keySet()) {
        final JSType type = simplifyType(typesByLevel.get(key));
        if (type instanceof JSVoidType) {
          lastPart = lastPart.replace(": " + TYPE_MACRO + key, " = undefined /*FIXME: there was a mistake in the initial Promise chain*/");
        } else {
          lastPart = lastPart.replace(TYPE_MACRO + key,
                                      type == Holder.HACKY_VOID
                                      ? "void"
                                      : type instanceof JSUnknownType ? "any" : type.getTypeText(JSType.TypeTextFormat.CODE));
        }
      }
    }
    return lastPart;
  }

  /**
   * Parses the generated handler text as a block and reports whether it is exactly one `return` or
   * `throw` statement.
   */
  private static boolean allPartsReturn(String callText, JSExpression catchExpression) {
    @NotNull PsiElement psi = JSPsiElementFactory.createJSStatement("{" + callText + "}", catchExpression);
    if (!(psi instanceof JSBlockStatement)) {
      return false;
    }
    final JSSourceElement[] statements = ((JSBlockStatement)psi).getStatementListItems();
    if (statements.length != 1) {
      return false;
    }
    return statements[0] instanceof JSReturnStatement || statements[0] instanceof JSThrowStatement;
  }

  /**
   * Appends `size` try openers; zero or a negative size (no catches gives `-1`) appends nothing.
   */
  private static void appendTryHeader(StringBuilder blockBuilder, int size) {
    for (int i = 0; i < size; i++) {
      blockBuilder.append("try {").append("\n");
    }
  }

  /**
   * Writes the comments collected for one handler, each on its own line so that line comments
   * cannot swallow the code after them.
   */
  private static void appendComments(StringBuilder blockBuilder, JSExpression expression, MultiMap<JSExpression, LeafPsiElement> comments,
                                     boolean before) {
    if (comments.containsKey(expression)) {
      Collection<LeafPsiElement> elements = comments.get(expression);
      if (before) {
        // Leading comments were collected while walking backward, so reversing them restores
        // source order.
        elements = ContainerUtil.reverse(new ArrayList<>(elements));
      }
      if (before && !elements.isEmpty()) blockBuilder.append("\n");
      for (LeafPsiElement element : elements) {
        blockBuilder.append(element.getText()).append("\n");
      }
    }
  }

  /**
   * Collects comments for one handler argument. It looks backward from the method name, and past
   * the dot before it, for comments above the call. It looks forward after the call, and after an
   * enclosing return, for comments on the same line.
   */
  private static void collectComments(Segment part, JSExpression argument, PsiElement name, JSCallExpression call) {
    if (argument == null) return;
    PsiElement prev = iterateComments(part.commentsBefore, argument, PsiTreeUtil.skipWhitespacesBackward(name), false);
    // Handles a layout such as a comment line followed by `.then(f)`, where the comment sits
    // before the dot rather than directly before the name.
    if (PsiUtilCore.getElementType(prev) == JSTokenTypes.DOT) {
      prev = PsiTreeUtil.skipWhitespacesBackward(prev);
      iterateComments(part.commentsBefore, argument, prev, false);
    }
    iterateComments(part.commentsAfter, argument, PsiTreeUtil.skipWhitespacesForward(call), true);
    final PsiElement parent = call.getParent();
    if (parent instanceof JSReturnStatement) {
      iterateComments(part.commentsAfter, argument, PsiTreeUtil.skipWhitespacesForward(parent), true);
    }
  }

  /**
   * Stores consecutive comments around an element under the handler and returns the first element
   * that is not a stored comment. Backward, a comment is kept only if a line break precedes it,
   * and the walk stops after the first comment followed by a line break. Forward, the walk stops
   * at the first comment that starts a new line; until then every comment is kept.
   */
  private static PsiElement iterateComments(MultiMap<JSExpression, LeafPsiElement> part, JSExpression argument, PsiElement prev, boolean forward) {
    while (prev instanceof PsiComment) {
      boolean hasNewline = hasNewline(forward, forward ? prev.getPrevSibling() : prev.getNextSibling());
      if (!forward && hasNewline(false, prev.getPrevSibling())) {
        part.putValue(argument, (LeafPsiElement)prev);
      }
      if (hasNewline) break;
      if (forward) {
        part.putValue(argument, (LeafPsiElement)prev);
      }
      prev = forward ? PsiTreeUtil.skipWhitespacesForward(prev) : PsiTreeUtil.skipWhitespacesBackward(prev);
    }
    return prev;
  }

  /**
   * Scans a run of adjacent whitespace siblings and reports whether any contains CR or LF. When
   * `forward` is true it steps to previous siblings, otherwise to next ones.
   */
  private static boolean hasNewline(boolean forward, PsiElement sibling) {
    while (sibling instanceof PsiWhiteSpace) {
      final String text = sibling.getText();
      if (StringUtil.containsAnyChar(text, "\r\n")) {
        return true;
      }
      sibling = forward ? sibling.getPrevSibling() : sibling.getNextSibling();
    }
    return false;
  }

  /**
   * Picks a variable name for a handler's value and reserves it. A handler with exactly one plain
   * parameter, such as `user => ...`, lends its name. Otherwise the default is used, and the
   * result is made unique against the scope and every name introduced so far.
   */
  private static @NotNull String createVariableName(PsiElement expression, PsiElement extractedExpression,
                                                    String defaultVarName,
                                                    Set<String> introducedVars) {
    // A reference handler such as `.then(save)` is resolved so that the declared parameter name of
    // `save` can be used.
    JSFunction function = ObjectUtils.tryCast(extractedExpression, JSFunction.class);
    if (function == null) {
      function = JSPsiImplUtils.getPossibleFunction(
        extractedExpression instanceof JSReferenceExpression ? ((JSReferenceExpression)extractedExpression).resolve() : extractedExpression);
    }
    if (function != null) {
      final JSParameterListElement[] parameters = function.getParameters();
      if (parameters.length == 1 && parameters[0] instanceof JSParameter) {
        final String name = parameters[0].getName();
        if (name != null) {
          defaultVarName = name;
        }
      }
    }
    final String name = JSNameSuggestionsUtil.ensureUniqueVariableName(defaultVarName, expression, introducedVars, false, extractedExpression);
    introducedVars.add(name);
    return name;
  }

  /**
   * Normalizes any-like types to a plain `any` and flattens composite types, so placeholders are
   * written in their simplest form.
   */
  private static JSType simplifyType(JSType type) {
    if (type instanceof JSAnyType) return type;
    if (JSTypeUtils.isAnyType(type)) {
      return JSAnyType.get(type.getSource());
    }
    return JSCompositeTypeImpl.optimizeTypeIfComposite(type);
  }

  /**
   * Returns a new mutable map holding just one entry.
   */
  public static Map<String, String> createSingleValueMap(String key, String value) {
    final HashMap<String, String> map = new HashMap<>();
    map.put(key, value);
    return map;
  }

  /**
   * Returns the text of a handler's body with its parameter renamed to `argName`, plus an optional
   * destructuring declaration to prepend. It returns null when the handler has more than one
   * parameter or an unnamed one. `isSingleExpression` tells the caller whether the result still
   * needs an assignment or return prefix.
   */
  private static Pair<String, String> copyReplacingParam(JSFunctionExpression arg,
                                                         PsiElement element,
                                                         String argName,
                                                         int globalIndex,
                                                         String nextVarName,
                                                         Set<String> introducedVars,
                                                         String semicolon,
                                                         Ref<Boolean> isSingleExpression) {
    // Nested chains inside the body are converted first, so the renaming below works on the
    // already rewritten text.
    String body = transformElement(element, globalIndex, nextVarName, introducedVars, semicolon, isSingleExpression);
    // A finally handler gets no value, and a parameterless handler ignores it, so no renaming is
    // needed.
    if (argName == null) {
      return Pair.create(body, null);
    }

    final JSParameterListElement[] parameters = arg.getParameters();
    if (parameters.length == 0) {
      return Pair.create(body, null);
    }
    if (parameters.length != 1) {
      return null;
    }
    JSParameterListElement singleParam = parameters[0];
    String paramName = singleParam.getName();
    if (paramName == null) {
      return null;
    }
    // A destructuring parameter keeps its pattern, but every bound name gets a fresh unique name.
    // A plain parameter is simply mapped to the variable that holds the value.
    final Map<String, String> newNames = singleParam instanceof JSDestructuringParameter
                                         ? ContainerUtil.map2Map(arg.getParameterVariables(),
                                                                 p -> Pair.create(p.getName(),
                                                                                  createVariableName(arg.getParent(), arg, p.getName(),
                                                                                                     introducedVars)))
                                         : createSingleValueMap(paramName, argName);
    body = unwrapBlock(body);
    boolean isExtraReturn = false;
    if (isSingleExpression(body, arg)) {
      isExtraReturn = true;
      body = "return " + body;
    }
    // Reparsing inside a function with the same parameter text makes references resolve to that
    // parameter, so only real uses of it are renamed, not shadowed ones.
    final JSFunctionExpression tempFunction =
      JSPsiElementFactory.createJSExpression("function f(" + singleParam.getText() + ") {" + body + "}", arg, JSFunctionExpression.class);
    final JSBlockStatement bodyStatement = tempFunction.getBlock();
    if (bodyStatement == null) {
      return null;
    }
    final JSSourceElement[] statements = bodyStatement.getStatementListItems();
    // Counts as a single expression only when exactly one statement remains and it is an
    // expression statement or the return added above.
    isSingleExpression.set(statements.length == 1 && (statements[0] instanceof JSExpressionStatement ||
                                                      isExtraReturn && statements[0] instanceof JSReturnStatement));
    JSParameterListElement param = tempFunction.getParameters()[0];
    final HashSet<JSParameter> variables = ContainerUtil.newHashSet(tempFunction.getParameterVariables());
    doReplaceRefs(tempFunction, e -> newNames.containsKey(e.getReferenceName()) && variables.contains(e.resolve()),
                  r -> doReplaceSingleRef(r, newNames.get(r.getReferenceName()), arg));

    // Named declarations in the body, such as local functions, are renamed if their names collide
    // in the target scope, since the body is inlined there.
    for (JSSourceElement statement : statements) {
      if (statement instanceof JSNamedElement) {
        final String originalName = ((JSNamedElement)statement).getName();
        if (originalName != null && JSRefactoringUtil.isValidIdentifier(originalName, arg.getProject())) {
          final String name = JSNameSuggestionsUtil.ensureUniqueVariableName(originalName, arg.getParent(), introducedVars, false, arg);
          if (!name.equals(originalName)) {
            doReplaceRefs(tempFunction, e -> originalName.equals(e.getReferenceName()) && e.resolve() == statement,
                          r -> doReplaceSingleRef(r, name, statement));
            ((JSNamedElement)statement).setName(name);
          }
        }
      }
    }
    // The text is read after the reference replacements, so it reflects all the renames.
    String text = bodyStatement.getText();

    String bodyText = unwrapBlock(text);
    if (isExtraReturn) {
      bodyText = trimReturn(bodyText);
    }
    // For `({a, b}) => ...` the value is first destructured, e.g. `const {a: a1, b: b1} =
    // result0;`, using the fresh names.
    if (param instanceof JSDestructuringParameter) {
      return Pair.create(bodyText, "const " + replaceNamesInDestructuring(param, newNames, false) + " = " + argName + semicolon);
    }
    return Pair.create(bodyText, null);
  }

  /**
   * Replaces one reference with `newName`. A shorthand property `{x}` is expanded to `{x:
   * newName}` instead, because replacing the reference would also change the property key; when
   * the name is unchanged it is left alone.
   */
  public static void doReplaceSingleRef(@NotNull JSReferenceExpression expression, @NotNull String newName, @NotNull PsiElement context) {
    final PsiElement parent = expression.getParent();
    if (parent instanceof ES6Property && ((ES6Property)parent).isShorthanded()) {
      if (!newName.equals(((ES6Property)parent).getName())) {
        ES6ChangeUtil.expandShorthandPropertyWithValue((ES6Property)parent, newName);
      }
    } else {
      expression.replace(JSPsiElementFactory.createJSExpression(newName, context));
    }
  }

  /**
   * Only unqualified references are considered, so a property access such as `obj.x` is never
   * renamed.
   */
  private static void doReplaceRefs(JSFunctionExpression tempFunction, Condition<JSReferenceExpression> acceptsRef,
                                    Consumer<JSReferenceExpression> doReplaceRef) {
    SyntaxTraverser.psiTraverser(tempFunction).filter(JSReferenceExpression.class)
      .filter(e -> e.getQualifier() == null && acceptsRef.value(e))
      .forEach(doReplaceRef);
  }

  /**
   * Drops everything up to and including the first `return `; text without one is returned
   * unchanged.
   */
  @NotNull
  private static String trimReturn(@NotNull String bodyText) {
    int retIndex = bodyText.indexOf("return ");
    if (retIndex != -1) {
      return bodyText.substring(retIndex + "return ".length());
    }
    return bodyText;
  }

  /**
   * Wraps the text as `{ return body }` and accepts only one return with a value. For example, `a
   * + b` passes, while `foo(); bar()` parses as two statements and fails.
   */
  private static boolean isSingleExpression(@NotNull String body, JSFunctionExpression arg) {
    @NotNull PsiElement statement = JSPsiElementFactory.createJSStatement("{ return " + body + "}", arg);
    if (!(statement instanceof JSBlockStatement)) {
      return false;
    }
    JSSourceElement[] allStatements = ((JSBlockStatement)statement).getStatementListItems();
    if (allStatements.length != 1) {
      return false;
    }
    JSSourceElement singleStatement = allStatements[0];
    return singleStatement instanceof JSReturnStatement && ((JSReturnStatement)singleStatement).getExpression() != null;
  }

  /**
   * Strips one outer brace pair, e.g. `{x}` gives `x`; empty text and text without surrounding
   * braces are returned unchanged.
   */
  @NotNull
  private static String unwrapBlock(@NotNull String body) {
    if (body.length() > 0 && body.charAt(0) == '{' && body.charAt(body.length() - 1) == '}') {
      return body.substring(1, body.length() - 1);
    }
    return body;
  }

  /**
   * Rebuilds a destructuring pattern as text with its bound names replaced, e.g. `{a, b: [c]}`
   * with a→a1 and c→c1 gives `{a: a1, b: [c1]}`.
   */
  public static String replaceNamesInDestructuring(JSElement parameter, Map<String, String> newNames, boolean expandSingleVar) {
    final StringBuilder builder = new StringBuilder();

    appendDestructuringItem(builder, parameter, newNames, expandSingleVar);

    return builder.toString();
  }

  private static void appendDestructuringItem(StringBuilder builder, JSElement item, Map<String, String> names, boolean expandSingleVar) {
    // A rest element writes `...` and then continues with its bound variable.
    if (item instanceof JSDestructuringArrayRestElement) {
      builder.append("...");
      item = ((JSDestructuringArrayRestElement)item).getVariable();
    }
    if (item instanceof JSVariable) {
      String ownName = item.getName();
      String newName = names.get(ownName);
      if (expandSingleVar) {//replacing {a} with {a: b}
        final JSDestructuringProperty parentProp = ObjectUtils.tryCast(item.getParent(), JSDestructuringProperty.class);
        String propName = parentProp == null ? ownName : JSPsiImplUtils.getNameOrComputedPropertyName(parentProp, false);
        if (propName == null && parentProp != null) {
          final ES6ComputedName computedName = parentProp.getComputedPropertyName();
          if (computedName != null) {
            propName = computedName.getText();
          }
        }
        builder.append(propName);
        if (!Objects.equals(propName, newName)) {
          builder.append(": ").append(newName);
        }
      }
      else {
        // Without expansion a variable is written under its mapped name alone.
        builder.append(names.get(ownName));
      }
    }
    else if (item instanceof JSDestructuringElement) {
      final JSDestructuringContainer target = ((JSDestructuringElement)item).getTarget();
      if (target instanceof JSDestructuringObject) {
        builder.append("{");
        final JSDestructuringProperty[] properties = ((JSDestructuringObject)target).getProperties();
        for (int i = 0; i < properties.length; i++) {
          JSDestructuringProperty property = properties[i];
          // A shorthand property whose name changes must be expanded to `name: newName`, or the
          // key would change along with the variable.
          if (property instanceof JSDestructuringShorthandedProperty) {
            final String name = property.getName();
            String newName = names.get(name);
            if (!Objects.equals(name, newName)) {
              builder.append(name).append(": ").append(newName);
            }
            else {
              builder.append(name);
            }
          }
          else {
            // A rest property gets `...` instead of a key; either way the value pattern is written
            // recursively.
            if (property.isRest()) {
              builder.append("...");
            }
            else {
              builder.append(property.getName()).append(": ");
            }
            appendDestructuringItem(builder, property.getDestructuringElement(), names, false);
          }
          if (i != properties.length - 1) {
            builder.append(", ");
          }
        }
        builder.append("}");
      }
      else if (target instanceof JSDestructuringArray) {
        builder.append("[");
        final JSElement[] elements = ((JSDestructuringArray)target).getElementsWithRest();
        for (int i = 0; i < elements.length; i++) {
          JSElement element = elements[i];
          appendDestructuringItem(builder, element, names, false);
          if (i != elements.length - 1) {
            builder.append(", ");
          }
        }
        builder.append("]");
      }
    }
  }

  /**
   * Returns source text for a receiver or handler body, with convertible inner chains already
   * rewritten. A call is tried as a nested chain. For statements and blocks, chains in `return`
   * and `await` positions are converted and substituted into the text. `isSingleExpression` is set
   * for a converted call and for plain expressions.
   */
  private static String transformElement(PsiElement element,
                                         int globalIndex, String nextVarName,
                                         Set<String> introducedVars, String semicolon, Ref<Boolean> isSingleExpression) {
    final boolean hasTypes = DialectDetector.hasFeature(element, JSLanguageFeature.TYPES);
    // A call that turns out not to be a chain skips the statement scan and is returned as plain
    // text.
    if (element instanceof JSCallExpression) {
      String chain = replacePromiseChain(introducedVars, hasTypes, (JSCallExpression)element, globalIndex + 1, nextVarName);
      if (chain != null) {
        isSingleExpression.set(true);
        return chain;
      }
    }
    else if (element instanceof JSSourceElement) {
      final Map<PsiElement, String> chains = new HashMap<>();
      // Nested functions are skipped, because their returns and awaits belong to another function.
      SyntaxTraverser.psiTraverser(element).forceIgnore(e -> e instanceof JSFunction)
        .filter(e -> e instanceof JSReturnStatement ||
                     e instanceof JSPrefixExpression && ((JSPrefixExpression)e).getOperationSign() == JSTokenTypes.AWAIT_KEYWORD)
        .forEach(s -> {
          final JSExpression expression = s instanceof JSReturnStatement ? ((JSReturnStatement)s).getExpression()
                                                                         : ((JSPrefixExpression)s).getExpression();
          if (expression instanceof JSCallExpression) {
            chains.put(s, replacePromiseChain(introducedVars, hasTypes, (JSCallExpression)expression, globalIndex + 1, nextVarName));
          }
        });
      String text = element.getText();
      for (Map.Entry<PsiElement, String> entry : chains.entrySet()) {
        String value = entry.getValue();
        if (value == null) continue;
        String returnText = entry.getKey().getText();
        boolean replaced = false;
        // `createCall` may already have rewritten `return x` into `next = x;`, so that whole
        // assignment is replaced first; otherwise the first occurrence of the statement text is
        // replaced.
        if (nextVarName != null) {
          String possibleAssignment = nextVarName + " = " + returnText + semicolon;
          int i = text.indexOf(possibleAssignment);
          if (i >= 0) {
            text = StringUtil.replaceSubstring(text, new TextRange(i, i + possibleAssignment.length()), value);
            replaced = true;
          }
        }
        if (!replaced) {
          int i = text.indexOf(returnText);
          if (i >= 0) {
            text = StringUtil.replaceSubstring(text, new TextRange(i, i + returnText.length()), value);
          }
        }
      }
      return text;
    }
    // Plain expressions are returned as written; callers use the flag to add a terminator.
    isSingleExpression.set(true);
    return element.getText();
  }

  /**
   * Produces the statement text that runs one handler on `argName` and either returns its result
   * or assigns it to `nextLevelVar`, adding `await` when the handler may yield a promise. Its
   * result type goes into `types`. Null means the handler cannot be inlined.
   */
  private static String createCall(JSExpression arg,
                                   String argName,
                                   String semicolon,
                                   boolean shouldReturn,
                                   String nextLevelVar,
                                   @Nullable List<JSType> types,
                                   boolean allowUndefined,
                                   boolean allowEmpty,
                                   int globalIndex,
                                   @NotNull Set<String> introducedVars,
                                   @NotNull JSTypeDeclaration[] typeArguments,
                                   boolean shouldReturnForUndefined) {
    // A segment without a then handler contributes no code.
    if (allowEmpty && arg == null) {
      return "";
    }
    // A `null` or `undefined` handler passes the value on only when asked to; otherwise it
    // contributes nothing.
    if (allowUndefined && isNullOrUndefined(arg)) {
      if (shouldReturnForUndefined) {
        return shouldReturn ? "return " + argName + semicolon : nextLevelVar + " = " + argName + semicolon;
      }
      return "";
    }
    // For example, a non-final step with an async handler produces `result2 = await ...`, while
    // the final top-level step produces `return await ...`.
    String returnStatementStart = shouldReturn ? "return " : nextLevelVar + " = ";
    if (arg instanceof JSFunctionExpression) {
      JSType returnType = ((JSFunctionExpression)arg).getReturnType();
      // An async handler, or one typed as a promise or any, must be awaited so that the stored
      // value matches what the chain would pass on.
      boolean shouldAwait = isAsync((JSFunction)arg) || isPromiseOrAny(returnType);
      if (shouldAwait) {
        returnStatementStart += "await ";
      }
      // For an arrow with an expression body the expression is inlined directly, e.g. `.then(x =>
      // x.id)` becomes `result1 = result0.id;`.
      if (((JSFunctionExpression)arg).isShorthandArrowFunction()) {
        PsiElement exp = JSPsiImplUtils.tryGetArrowFunctionReturnExpression((JSFunction)arg);
        if (exp == null) {
          return null;
        }
        Ref<Boolean> isSingleExpression = Ref.create();
        Pair<String, String> copy = copyReplacingParam((JSFunctionExpression)arg, exp, argName, globalIndex, shouldReturn ? null : nextLevelVar,
                                                       introducedVars, semicolon,
                                                       isSingleExpression);
        if (copy == null) {
          return null;
        }

        if (types != null) {
          types.add(shouldAwait ? fixPromiseType(arg, returnType) : returnType);
        }
        String prefix = copy.second == null ? "" : copy.second;
        if (isSingleExpression.get() == Boolean.TRUE) {
          return prefix + returnStatementStart + copy.first + semicolon;
        }
        return prefix + copy.first;
      }
      // Block-bodied handlers are inlined statement by statement.
      final StringBuilder allStatements = new StringBuilder();
      final JSBlockStatement element = ((JSFunctionExpression)arg).getBlock();
      if (element == null) {
        return null;
      }
      PsiElement copy = element;
      // For a non-final step each `return expr` is turned into an assignment to the next variable;
      // the block is copied first so the user's code is not changed. A final step keeps its
      // returns, which then return from the enclosing function.
      if (!shouldReturn) {
        copy = element.copy();
        final String start = returnStatementStart;
        SyntaxTraverser.psiTraverser(copy).forceIgnore(e -> e instanceof JSFunction)
          .filter(JSReturnStatement.class)
          .filter(s -> s.getExpression() != null)
          .forEach(s -> s.replace(
            JSPsiElementFactory.createJSStatement(start + Objects.requireNonNull(s.getExpression()).getText() + semicolon, element)));
      }

      // The outer variable is passed down only when not returning, so nested chains inside the
      // handler assign to it.
      Ref<Boolean> isSingleExpression = Ref.create();
      Pair<String, String> copyOf = copyReplacingParam((JSFunctionExpression)arg, copy, argName, globalIndex,
                                                       shouldReturn ? null : nextLevelVar, introducedVars, semicolon,
                                                       isSingleExpression);

      if (copyOf == null) {
        return null;
      }
      String textOfElement = copyOf == null ? null : copyOf.first;
      if (textOfElement != null && isSingleExpression.get() == Boolean.TRUE && !StringUtil.isEmpty(semicolon) &&
          !StringUtil.endsWith(textOfElement, semicolon)) {
        textOfElement += semicolon;
      }
      if (!StringUtil.isEmptyOrSpaces(textOfElement)) {
        if (copyOf.second != null) {
          allStatements.append(copyOf.second);
        }
        allStatements.append(unwrapBlock(textOfElement));
      }
      if (types != null) {
        types.add(shouldAwait ? fixPromiseType(arg, returnType) : returnType);
      }
      return allStatements.toString();
    }

    // Handlers that are not function literals are called as they are. The return type comes from
    // the resolved function, else from the expression's function type, else `any`.
    final JSFunction possibleFunction = JSPsiImplUtils.getPossibleFunction(arg instanceof JSReferenceExpression
                                                                           ? ((JSReferenceExpression)arg).resolve()
                                                                           : arg);

    JSType type;
    if (possibleFunction != null) {
      type = possibleFunction.getReturnType();
    }
    else {
      JSType funcType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(JSResolveUtil.getExpressionJSType(arg));
      if (funcType instanceof JSFunctionTypeImpl) {
        type = ((JSFunctionTypeImpl)funcType).getReturnType();
      }
      else {
        type = JSAnyType.get(arg, false);
      }
    }
    boolean shouldAwait = isAsync(possibleFunction) || isPromiseOrAny(type);
    if (shouldAwait) {
      returnStatementStart += "await ";
    }
    // Expressions other than references and calls are parenthesized so that the call applies to
    // the whole handler, e.g. `(a || b)(result0)`.
    String callText = arg instanceof JSReferenceExpression || arg instanceof JSCallExpression ? arg.getText() : "(" + arg.getText() + ")";
    // Type arguments written on the chain's outer call are repeated only when the handler is a
    // TypeScript function with the same number of type parameters. A finally handler is called
    // with no argument.
    final String callPart = getGenericText(typeArguments, possibleFunction) + "(" + (argName == null ? "" : argName) + ")";
    if (types != null) {
      types.add(shouldAwait ? fixPromiseType(possibleFunction, type) : type);
    }
    // Without a known return type the handler is only called, and nothing is returned or assigned.
    return (type == null ? "" : returnStatementStart) + callText + callPart + semicolon;
  }

  /**
   * True for an unqualified `undefined` reference or a `null` literal.
   */
  private static boolean isNullOrUndefined(JSExpression arg) {
    if (arg instanceof JSReferenceExpression) {
      return (((JSReferenceExpression)arg).getQualifier() == null && "undefined".equals(((JSReferenceExpression)arg).getReferenceName()));
    }
    if (arg instanceof JSLiteralExpression) {
      return ((JSLiteralExpression)arg).getExpressionKind(false) == JSLiteralExpressionKind.NULL;
    }
    return false;
  }

  private static String getGenericText(JSTypeDeclaration[] arguments, JSFunction function) {
    if (function instanceof TypeScriptFunction) {
      final TypeScriptTypeParameter[] parameters = ((TypeScriptFunction)function).getTypeParameters();
      if (parameters.length == arguments.length && parameters.length > 0) {
        return "<" + StringUtil.join(arguments, a -> a.getText(), ", ") + ">";
      }
    }
    return "";
  }

  /**
   * Unwraps a promise type to its element type, e.g. `Promise<User>` gives `User`. Anything else
   * becomes `any`, sourced from the handler when one is given.
   */
  private static @NotNull JSType fixPromiseType(PsiElement possibleFunction, JSType type) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type instanceof JSGenericTypeImpl && JSTypeUtils.isExactlyPromiseLikeType((((JSGenericTypeImpl)type).getType()))) {
      final List<JSType> arguments = ((JSGenericTypeImpl)type).getArguments();
      if (arguments.size() == 1) {
        return arguments.get(0);
      }
    }
    return possibleFunction == null ? JSAnyType.get(type.getSource()) : JSAnyType.get(possibleFunction, true);
  }

  /**
   * Offered only on a non-async function whose return type is promise-like in TypeScript, or
   * promise-like or any in JavaScript, and which has at least one return ending in a handler call.
   */
  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    final JSFunction function = findFunction(element);
    if (function == null || isAsync(function)) {
      return false;
    }
    // Aliases and unions are expanded first so that a promise hidden behind a type alias is still
    // recognized.
    JSType returnType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(function.getReturnType());
    if (
      DialectDetector.isTypeScript(element) && !JSTypeUtils.isPromiseLikeType(returnType) ||
      DialectDetector.isJavaScript(element) && !isPromiseOrAny(returnType)) {
      return false;
    }
    return getReturnStatementsWithPromiseHandlers(function).isNotEmpty();
  }

  private static boolean isAsync(JSFunction function) {
    return JSPsiImplUtils.hasModifier(function, JSAttributeList.ModifierType.ASYNC);
  }

  /**
   * Lazily lists the function's own return statements, skipping nested functions, whose expression
   * is a handler call.
   */
  @NotNull
  private static JBIterable<JSReturnStatement> getReturnStatementsWithPromiseHandlers(JSFunction function) {
    return SyntaxTraverser.psiTraverser(function).forceIgnore(f -> f instanceof JSFunction)
      .filter(JSReturnStatement.class)
      .filter(s -> containsPromiseHandler(s.getExpression()));
  }

  /**
   * Only the outermost call's name is checked, so `p.then(f).map(g)` does not qualify.
   */
  private static boolean containsPromiseHandler(JSExpression expression) {
    if (!(expression instanceof JSCallExpression)) {
      return false;
    }
    final JSExpression methodExpression = ((JSCallExpression)expression).getMethodExpression();
    if (!(methodExpression instanceof JSReferenceExpression) ||
        !HANDLERS.contains(((JSReferenceExpression)methodExpression).getReferenceName())) {
      return false;
    }
    final JSExpression[] arguments = ((JSCallExpression)expression).getArguments();
    // The first argument must be a function, a reference or `null`, the handler forms the
    // conversion can turn into a call or skip.
    return arguments.length > 0 && (arguments[0] instanceof JSFunction ||
                                    arguments[0] instanceof JSReferenceExpression ||
                                    arguments[0] instanceof JSLiteralExpression &&
                                    ((JSLiteralExpression)arguments[0]).getExpressionKind(false) == JSLiteralExpressionKind.NULL);
  }

  /**
   * Decides whether a value of this type may be a promise and so needs `await`. Promise-like
   * types, any-like types, types derived from code, and generic instances of a promise-like type
   * all count; null does not.
   */
  private static boolean isPromiseOrAny(@Nullable JSType type) {
    if (type == null) {
      return false;
    }
    type = type.substitute();
    if (JSTypeUtils.isExactlyPromiseLikeType(type)) {
      return true;
    }
    if (JSTypeUtils.isAnyType(type)) {
      return true;
    }
    if (type instanceof JSCodeBasedType) {
      return true;
    }
    return type instanceof JSGenericTypeImpl && JSTypeUtils.isExactlyPromiseLikeType((((JSGenericTypeImpl)type).getType()));
  }

  @NotNull
  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) String getFamilyName() {
    return JSBundle.message("javascript.intention.promise.to.async.name");
  }

  /**
   * See `myHeadlessEnvironment`: headless runs start inside a write action, interactive runs do
   * not.
   */
  @Override
  public boolean startInWriteAction() {
    return myHeadlessEnvironment;
  }

  /**
   * One step of the chain: a then handler together with the catch and finally handlers written
   * after it in source.
   */
  private static class Segment {
    /**
     * The then's first argument; null for a leading group of catch/finally handlers.
     */
    JSExpression thenExpression;
    /**
     * Catch handlers in reverse source order; a rejection handler passed to `then` is the last
     * entry.
     */
    List<JSExpression> catchExpressions = new ArrayList<>();
    /**
     * Maps a catch handler to the finally handler written directly after it, which shares its try
     * statement.
     */
    Map<JSExpression, JSExpression> finallyExpressions = new HashMap<>();
    /**
     * Finally handlers not paired with a catch, in reverse source order.
     */
    List<JSExpression> otherFinallyExpressions = new ArrayList<>();
    /**
     * Comments around each handler, replayed before and after its generated code; the map after
     * this one holds the trailing ones.
     */
    MultiMap<JSExpression, LeafPsiElement> commentsBefore = MultiMap.create();
    MultiMap<JSExpression, LeafPsiElement> commentsAfter = MultiMap.create();
    /**
     * True when the `then` call also supplied a rejection handler.
     */
    boolean sameBlockThenCatch = false;
  }

  /**
   * The nested holder creates the marker type only on first use. The marker stands for `void` in
   * places where a void type would otherwise turn the declaration into an `undefined` initializer.
   */
  private static class Holder {
    private static final JSType HACKY_VOID = JSNamedTypeFactory.createType("_$_$_VOID", JSTypeSource.EMPTY_TS, JSTypeContext.INSTANCE);
  }
}
