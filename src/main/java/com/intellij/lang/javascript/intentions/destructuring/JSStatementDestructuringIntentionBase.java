/*
 * Turns a contiguous run of statements that read several values from one source (by literal index,
 * by property, or through a prefix expression) into one destructuring statement.
 * checkIndexerListForDestructuring scans the statements of the enclosing statement list or
 * embedded content and collects consecutive assignments and variable declarations whose
 * initializers pass the subclass's checkValidExpressionInValue and share one qualifier text.
 * checkIndexerAndEmitHint then packs the run around the invoked expression into a Data record,
 * rejecting duplicate indices and choosing a shared var, let or const keyword. Inside a write
 * action, initialize splits Data into indices, left-hand sides and property triples, the subclass
 * writes the pattern, and doTransformItems inserts the new statement and removes the originals.
 */
package com.intellij.lang.javascript.intentions.destructuring;

import com.intellij.codeInsight.highlighting.HighlightManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.inspections.NewLineEraser;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCommaExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSQualifiedExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSStatementList;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TDoubleHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import kotlin.Triple;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSStatementDestructuringIntentionBase extends JSDestructuringIntentionBase {

  /**
   * Captured once per instance; in tests it skips the const-to-let dialog and makes the platform
   * start the intention inside a write action.
   */
  private final boolean myUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();
  private static final Logger LOG = Logger.getInstance("#com.intellij.lang.javascript.intentions.destructuring.JSStatementDestructuringIntentionBase");

  protected JSStatementDestructuringIntentionBase() {
  }

  /**
   * Comma expressions nest to the left, so `a = x[0], b = x[1], c = x[2]` is ((a, b), c);
   * recursing on the left and then appending the right operand yields a, b, c in source order.
   */
  protected static void collectExpressions(JSExpression expression, List<PsiElement> allExpressions)
  {
    if(expression instanceof JSCommaExpression)
    {
      collectExpressions(((JSCommaExpression)expression).getLOperand(), allExpressions);
      allExpressions.add(((JSCommaExpression)expression).getROperand());
    }
    else
      allExpressions.add(expression);
  }

  /**
   * Returns the flattened operands of an expression statement or the variables of a var statement;
   * any other statement, including an expression statement without an expression, gives null,
   * which the scanner treats as the end of a run.
   */
  protected static @Nullable Collection<PsiElement> getChildExpressionsOfNeededType(JSStatement javaScriptStatement)
  {
    final JSExpressionStatement expStatement = ObjectUtils.tryCast(javaScriptStatement, JSExpressionStatement.class);
    JSExpression expression = expStatement == null ? null : expStatement.getExpression();

    if (expression != null) {
      List<PsiElement> allExpressions = ContainerUtil.newSmartList();
      collectExpressions(expression, allExpressions);
      return allExpressions;
    }

    final JSVarStatement varDeclStatement = ObjectUtils.tryCast(javaScriptStatement, JSVarStatement.class);
    if (varDeclStatement != null)
    {
      return Arrays.asList(varDeclStatement.getVariables());
    }

    return null;
  }


  /**
   * A variable that has no enclosing var statement counts as neither const nor let, so callers
   * treat it like a var declaration.
   */
  protected static boolean isConst(JSVariable variable)
  {
    final JSVarStatement statement = variable.getStatement();
    return statement != null && statement.getVarKeyword() == JSVarStatement.VarKeyword.CONST;
  }

  protected static boolean isLet(JSVariable variable)
  {
    final JSVarStatement statement = variable.getStatement();
    return statement != null && statement.getVarKeyword() == JSVarStatement.VarKeyword.LET;
  }

  /**
   * Null means there is no such container, and checkIndexerListForDestructuring then offers
   * nothing.
   */
  protected static PsiElement getStatementsOwner(PsiElement element)
  {
    return PsiTreeUtil.getParentOfType(element, JSStatementList.class, JSEmbeddedContent.class);
  }

  /**
   * Only direct child statements are returned, so statements in nested blocks never join a run.
   */
  protected static List<JSStatement> getStatements(PsiElement element)
  {
    return PsiTreeUtil.getChildrenOfTypeAsList(element, JSStatement.class);
  }

  /**
   * For an assignment, the value comes from the initializer of its definition expression; for any
   * other initializer owner it is the own initializer; anything else, or a missing part, gives
   * null.
   */
  protected static JSExpression getInitializer(PsiElement element)
  {
    if(element instanceof JSAssignmentExpression) {
      final JSDefinitionExpression definitionExpression = ((JSAssignmentExpression)element).getDefinitionExpression();
      return definitionExpression != null ? definitionExpression.getInitializer() : null;
    }
    else if(element instanceof JSInitializerOwner)
      return ((JSInitializerOwner)element).getInitializer();
    return null;
  }

  @Override
  protected void doInvoke(final JSExpression reference, final Project project, Editor editor)
  {
    // The check is repeated with the editor, so the const-to-let dialog can appear and be declined
    // before any write happens.
    final Data data = checkIndexerListForDestructuring(editor, project, reference);
    if(data == null) {
      return;
    }

    runInWriteAction(() -> performWriteActivity(data));
  }

  /**
   * Hook for subclasses; the default accepts every run, and only checkAvailable consults it.
   */
  protected boolean validateData(Data data) {
    return true;
  }

  /**
   * IncorrectOperationException thrown by the PSI edits is logged rather than propagated; other
   * exceptions still leave the action.
   */
  protected static void runInWriteAction(final Runnable runnable)
  {
    ApplicationManager.getApplication().runWriteAction((Runnable)() -> {
      try
      {
        runnable.run();
      }
      catch (IncorrectOperationException e)
      {
        LOG.error(e);
      }
    });

  }

  /**
   * The three lists are filled in step by initialize; indices gets one entry per indexed or prefix
   * item, and propertyData gets one triple of name, default text (or null) and qualifier text per
   * property item.
   */
  private void performWriteActivity(Data data)
  {
    TDoubleArrayList indices= new TDoubleArrayList();
    List<String> leftHandSides = new ArrayList<String>();
    List<Triple<String, String, String>> propertyData = new ArrayList<Triple<String, String, String>>();

    initialize(data, indices, leftHandSides, propertyData);

    JSExpression expression = data.myExpression;
    // Data built without an editor carries no expression, so nothing is written for it.
    if (expression == null) return;

    // With property reads, the source is the qualifier text stored in the last triple; otherwise
    // it is derived from the stored initializer.
    String qualifier = propertyData.isEmpty() ? getQualifier(expression) : Objects.requireNonNull(ContainerUtil.getLastItem(propertyData)).getThird();

    StringBuilder destructuringString = new StringBuilder();
    appendDestructuringInitializer(indices, leftHandSides, propertyData, destructuringString);

    // Set only when every item is a declaration of one kind, so for example "var " makes the
    // pattern a declaration.
    if (data.myCommonDeclarationPrefix != null) {
      destructuringString.insert(0, data.myCommonDeclarationPrefix + " ");
    }

    doTransformItems(data, destructuringString, qualifier);
  }

  /**
   * The initializer must be a prefix expression, which is used whole, or a qualified expression
   * with a qualifier, whose text is used; for `arr[2]` this gives `arr`.
   */
  private static String getQualifier(JSExpression expression) {
    return expression instanceof JSPrefixExpression ? expression.getText() : Objects.requireNonNull(((JSQualifiedExpression)expression).getQualifier()).getText();
  }

  /**
   * Subclasses append the pattern text built from the parallel lists that initialize fills;
   * doTransformItems adds the " = source" part and the semicolon.
   */
  protected abstract void appendDestructuringInitializer(TDoubleArrayList indices,
                                                         List<String> leftHandSides,
                                                         List<Triple<String, String, String>> propertyData,
                                                         StringBuilder destructuringString);

  protected static void doTransformItems(Data data, StringBuilder destructuringString, String qualifier) {
    // Pointers are taken before any edit so every item can still be located after the tree changes
    // below.
    List<SmartPsiElementPointer<PsiElement>> elementPointers = ContainerUtil.map(data.myAllItems, SmartPointerManager::createPointer);

    String string = destructuringString.toString();
    // A statement that begins with "{" would parse as a block, so an object pattern without a
    // keyword is wrapped: "{a, b} = obj;" becomes "({a, b} = obj);"; with a keyword prefix the
    // text starts with it and stays unwrapped.
    final String lbrace = string.startsWith("{") ? "(" : "";
    final String rbrace = string.startsWith("{") ? ")" : "";
    JSStatement newStatement = JSPsiElementFactory.createJSStatement(lbrace + string + " = " + qualifier + rbrace + JSCodeStyleSettings.getSemicolon(data.myContext),
                                                                     data.myContext);


    // myContext is the first item; passing false lets a statement itself count, and the new
    // statement goes right before the enclosing one.
    JSStatement parentStatement = Objects.requireNonNull(PsiTreeUtil.getParentOfType(data.myContext, JSStatement.class, false));
    JSStatement addedStatement = parentStatement.addStatementBefore(newStatement);

    // Keyword text of the enclosing var statement, or null when the first item sits in an
    // expression statement.
    String parentPrefix = parentStatement instanceof JSVarStatement ?
                          Objects.requireNonNull(((JSVarStatement) parentStatement).getVarKeyword()).getText() : null;

    // These names are gathered only when there is no common prefix, i.e. for mixed declarations or
    // plain assignments; they get separate declarations so the bare destructuring assigns to
    // declared names.
    List<String> varVarsToDeclare = new ArrayList<>();
    List<String> letVarsToDeclare = new ArrayList<>();
    List<String> constVarsToDeclare = new ArrayList<>();

    boolean first = true;
    for (SmartPsiElementPointer<PsiElement> javaScriptExpression : elementPointers) {
      final JSVariable varDecl = ObjectUtils.tryCast(javaScriptExpression.getElement(), JSVariable.class);
      if (varDecl != null) {
        if (data.myCommonDeclarationPrefix == null) {
          if (isConst(varDecl)) constVarsToDeclare.add(varDecl.getName());
          else if (isLet(varDecl)) letVarsToDeclare.add(varDecl.getName());
          else varVarsToDeclare.add(varDecl.getName());
        }

        // When the new statement's keyword matches the enclosing var statement, the first variable
        // is replaced by the new statement's first declaration, which places the destructuring
        // inside the existing statement; the standalone copy is then deleted with its line break
        // erased.
        if (first && data.myCommonDeclarationPrefix != null && Objects.equals(data.myCommonDeclarationPrefix, parentPrefix)) {
          first = false;

          varDecl.replace(((JSVarStatement) addedStatement).getDeclarations()[0]);

          NewLineEraser eraser = new NewLineEraser(addedStatement);
          addedStatement.delete();
          eraser.process();
        }
        else {
          NewLineEraser eraser = null;

          // Deleting the only variable of a statement removes the whole statement, so only then is
          // its line break erased.
          final JSVarStatement statement = varDecl.getStatement();
          if (statement != null && statement.getVariables().length == 1) {
            eraser = new NewLineEraser(statement);
          }

          varDecl.delete();

          if (eraser != null) eraser.process();
        }
      }

      final JSAssignmentExpression assignment =
        ObjectUtils.tryCast(javaScriptExpression.getElement(), JSAssignmentExpression.class);
      // Items that were assignments are cut out of their expression statement or comma expression.
      if (assignment != null) {
        removeAssignment(assignment);
      }
    }

    // The name lists are non-empty only when myCommonDeclarationPrefix is null, and then
    // addedStatement was never deleted above, so it is still a valid anchor. Each call inserts
    // right before it, so the groups appear in call order ahead of the destructuring.
    if (varVarsToDeclare.size() != 0) {
      appendDeclarationStatement(addedStatement, varVarsToDeclare, "var");
    }

    if (letVarsToDeclare.size() != 0) {
      appendDeclarationStatement(addedStatement, letVarsToDeclare, "let");
    }

    if (constVarsToDeclare.size() != 0) {
      appendDeclarationStatement(addedStatement, constVarsToDeclare, "let");
    }
  }

  /**
   * An assignment that forms a whole statement deletes that statement; inside a comma expression
   * the comma node is replaced by the other operand, so `a = x[0], foo()` becomes `foo()`.
   */
  private static void removeAssignment(JSAssignmentExpression assignment) {
    PsiElement parent = assignment.getParent();
    JSExpressionStatement statement = ObjectUtils.tryCast(parent, JSExpressionStatement.class);
    if (statement != null) {
      NewLineEraser eraser = new NewLineEraser(statement);
      statement.delete();
      eraser.process();
    }

    JSCommaExpression commaExpression = ObjectUtils.tryCast(parent, JSCommaExpression.class);
    if (commaExpression != null) {
      if (commaExpression.getLOperand() == assignment) {
        commaExpression.replace(commaExpression.getROperand());
      }
      else {
        commaExpression.replace(commaExpression.getLOperand());
      }
    }
  }

  /**
   * Builds e.g. "var a, b" for names [a, b] plus the code-style semicolon, and places it
   * immediately before addedStatement.
   */
  protected static void appendDeclarationStatement(JSStatement addedStatement, List<String> varVarsToDeclare, final String keyword) {
    StringBuilder newStatementString = new StringBuilder(keyword);
    newStatementString.append(" ");
    for (int i = 0; i < varVarsToDeclare.size(); i++) {
      newStatementString.append(varVarsToDeclare.get(i));

      if (i != varVarsToDeclare.size() - 1) {
        newStatementString.append(", ");
      }
    }
    newStatementString.append(JSCodeStyleSettings.getSemicolon(addedStatement));

    JSStatement nStatement = JSPsiElementFactory.createJSStatement(newStatementString.toString(), addedStatement);
    addedStatement.addStatementBefore(nStatement);
  }

  protected @Nullable Data checkIndexerListForDestructuring(@Nullable Editor editor,
                                                            final Project project,
                                                            JSExpression expression)
  {
    PsiElement owner = getStatementsOwner(expression);
    // Needs an enclosing statement container and a dialect that supports destructuring assignment.
    if (owner != null && DialectDetector.hasFeature(expression, JSLanguageFeature.DESTRUCTURING_ASSIGNMENT)) {
      JSExpression qualifier = expression instanceof JSQualifiedExpression ? ((JSQualifiedExpression)expression).getQualifier() : null;

      // Apart from prefix expressions, only a qualified expression can name the source object.
      if (qualifier == null && !(expression instanceof JSPrefixExpression)) return null;

      // For a prefix expression the source text stays open until the first matching item fixes it;
      // once set, it never changes during the scan.
      String indexedExpressionString = qualifier != null ? qualifier.getText() : null;

      List<PsiElement> allIndexersInScope = new ArrayList<PsiElement>();
      List<JSStatement> statements = getStatements(owner);

      for (final JSStatement javaScriptStatement : statements) {
        final Collection<PsiElement> allExpressionsForStatement = getChildExpressionsOfNeededType(javaScriptStatement);

        // A statement that is neither an expression statement nor a var statement ends the
        // contiguous run. A run ending before the invoked expression is discarded, and the scan moves on.
        if (allExpressionsForStatement == null) {
          if (allIndexersInScope.size() > 0 && javaScriptStatement.getTextOffset() >= expression.getTextOffset()) {
            return checkIndexerAndEmitHint(allIndexersInScope, project, editor);
          }
          allIndexersInScope.clear();
          continue;
        }

        // An item joins the run when its filtered initializer is a prefix expression, when no
        // source text is fixed yet, or when its text equals the fixed one. A mismatch closes the
        // run: at or after the invoked expression the run is used, otherwise it is discarded and
        // the mismatching item itself is skipped. For `a = x[0]; b = y[0]; c = x[1];` invoked on
        // x[1], a is dropped at b and the run is [c].
        for (PsiElement exp : allExpressionsForStatement) {
          final JSExpression e = checkValidExpressionInValue(getInitializer(exp));

          if (e != null && (e instanceof JSPrefixExpression || indexedExpressionString == null || indexedExpressionString.equals(e.getText()))) {
            allIndexersInScope.add(exp);
            if (indexedExpressionString == null) indexedExpressionString = e.getText();
          }
          else
          {
            if (allIndexersInScope.size() > 0) {
              if (exp != null && exp.getTextOffset() >= expression.getTextOffset()) {
                return checkIndexerAndEmitHint(allIndexersInScope, project, editor);
              }

              allIndexersInScope.clear();
            }
          }
        }
      }

      // Reaching the last statement closes the final run; an empty list yields null.
      return checkIndexerAndEmitHint(allIndexersInScope, project, editor);
    }
    return null;
  }


  /**
   * Subclasses return the value expression to destructure from, or null when the item's
   * initializer is not of the kind they handle.
   */
  protected abstract @Nullable JSExpression checkValidExpressionInValue(@Nullable JSExpression reference);


  /**
   * Clears the caller's list before returning Data or after a rejection, while Data keeps its own
   * copy of the items and the first item as context.
   */
  private @Nullable Data checkIndexerAndEmitHint(List<PsiElement> allIndexersInScope,
                                                 final Project project,
                                                 @Nullable Editor editor)
  {
    if(allIndexersInScope.size() == 0) return null;

    boolean hasAssignments = false;
    boolean hasVarDeclarations = false;
    boolean hasLetDeclarations = false;
    boolean hasConstDeclarations = false;

    TDoubleArrayList indices= new TDoubleArrayList();
    List<PsiElement> allExpressions = new ArrayList<PsiElement>();

    int i = -1;
    List<JSVariable> constVariables = new ArrayList<JSVariable>();
    for (PsiElement assignment : allIndexersInScope) {
      i += 1;
      JSExpression initializer = getInitializer(assignment);

      if(initializer instanceof JSIndexedPropertyAccessExpression) {
        JSIndexedPropertyAccessExpression indexer = (JSIndexedPropertyAccessExpression)initializer;

        // The index is cast to a literal, so items that reach here must have a literal index; a
        // prefix item takes its position in the run instead.
        double number = toDouble((JSLiteralExpression) Objects.requireNonNull(indexer.getIndexExpression()));
        indices.add(number);
      }
      else if(initializer instanceof JSPrefixExpression) {
        indices.add(i);
      }

      allExpressions.add(assignment);

      final JSVariable variableDeclaration = ObjectUtils.tryCast(assignment, JSVariable.class);
      if (variableDeclaration != null) {
        if (isConst(variableDeclaration)) {
          constVariables.add(variableDeclaration);
          hasConstDeclarations = true;
        }
        else if (isLet(variableDeclaration)) {
          hasLetDeclarations = true;
        }
        else {
          hasVarDeclarations = true;
        }
      }
      else {
        hasAssignments = true;
      }
    }

    // Two items reading the same index cannot share a pattern: for `a = x[0]; b = x[0];` the
    // indices [0, 0] form a set of size 1, not 2, so null is returned.
    if(new TDoubleHashSet(indices.toNativeArray()).size() != indices.size())
    {
      allIndexersInScope.clear();
      return null;
    }

    String commonVariablePrefix = null;

    // Any plain assignment leaves the prefix null. Only var gives "var", only let gives "let",
    // const without var gives "let" when let is also present (after the user agrees in an
    // interactive editor) or "const" otherwise, and var mixed with let or const gives null.
    if (!hasAssignments) {
      if (hasVarDeclarations && !hasLetDeclarations && !hasConstDeclarations) {
        commonVariablePrefix = "var";
      }
      else if (!hasVarDeclarations && hasLetDeclarations && !hasConstDeclarations) {
        commonVariablePrefix = "let";
      }
      else if (!hasVarDeclarations) {
        if (hasLetDeclarations && editor != null && !myUnitTestMode) {
          boolean accepted = showConstToLetDialog(project, editor, constVariables);

          if (!accepted) {
            allIndexersInScope.clear();
            return null;
          }
        }

        commonVariablePrefix = hasLetDeclarations ? "let" : "const";
      }
    }

    // The initializer is created only when an editor is present, so availability checks produce
    // Data with a null expression.
    Data result = new Data(
      editor == null ? null : createInitializer(allIndexersInScope),
      allIndexersInScope.get(0),
      allExpressions,
      commonVariablePrefix);

    allIndexersInScope.clear();

    return result;
  }

  /**
   * Overridable; the default uses the first item's initializer, which also feeds getQualifier in
   * the write phase.
   */
  protected @Nullable JSExpression createInitializer(List<PsiElement> allIndexersInScope) {
    return getInitializer(allIndexersInScope.get(0));
  }

  /**
   * Highlights the const variables with search-result colors while the yes/no dialog is open;
   * index 0 is the first button, "Continue". The highlighters are removed whatever the answer.
   */
  private static boolean showConstToLetDialog(Project project, Editor editor, List<JSVariable> constVariables) {
    HighlightManager highlightManager = HighlightManager.getInstance(project);
    final PsiElement[] elements = PsiUtilCore.toPsiElementArray(constVariables);
    final EditorColorsManager manager = EditorColorsManager.getInstance();
    final TextAttributes attributes = manager.getGlobalScheme().getAttributes(EditorColors.SEARCH_RESULT_ATTRIBUTES);
    final List<RangeHighlighter> highlighters = new ArrayList<RangeHighlighter>();
    highlightManager.addOccurrenceHighlights(editor, elements, attributes, true, highlighters);

    boolean accepted = Messages.showYesNoDialog(
      project,
      JSBundle.message("refactoring.destructuring.vars.intention.const.to.var.warning"),
      JSBundle.message("refactoring.destructuring.vars.intention.const.to.var.warning.title"),
      "Continue", "Abort", null) == 0;

    highlighters.forEach(h -> highlightManager.removeSegmentHighlighter(editor, h));
    return accepted;
  }

  /**
   * The condition must be a binary comparison. With != or !== the then branch holds the read
   * property and the else branch the default, otherwise the other way round; `obj.a !== undefined
   * ? obj.a : 5` and `obj.a === undefined ? 5 : obj.a` both give ("a", "5", "obj").
   */
  protected static Triple<String, String, String> extractPropertyNameAndDefaultValue(JSConditionalExpression ternaryExpression) {
    JSBinaryExpression conditionExpression = (JSBinaryExpression)ternaryExpression.getCondition();
    assert conditionExpression != null;
    IElementType sign = conditionExpression.getOperationSign();

    boolean isNegativeCondition = sign == JSTokenTypes.NEQEQ || sign == JSTokenTypes.NE;
    JSExpression defaultValueBranch = isNegativeCondition ? ternaryExpression.getElse() : ternaryExpression.getThen();
    JSReferenceExpression assignedValueBranch = (JSReferenceExpression)(isNegativeCondition ? ternaryExpression.getThen() : ternaryExpression.getElse());

    assert assignedValueBranch != null;
    assert defaultValueBranch != null;
    String qualifier = Objects.requireNonNull(assignedValueBranch.getQualifier()).getText();
    return new Triple<String, String, String>(assignedValueBranch.getReferenceName(), defaultValueBranch.getText(), qualifier);
  }

  /**
   * Computes indices the same way as checkIndexerAndEmitHint, with i counting every item so a
   * prefix item's index is its position. Each item adds one left-hand side: an assignment's left
   * operand text, or otherwise the name of the JSVariable the item must be.
   */
  protected static void initialize(Data data,
                                   TDoubleArrayList indices,
                                   List<String> leftHandSides,
                                   List<Triple<String, String, String>> propertyData)
  {
    if(data.myAllItems != null) {
      int i = -1;
      for (PsiElement owner : data.myAllItems) {
        i += 1;
        JSExpression initializer = getInitializer(owner);

        if(initializer instanceof JSIndexedPropertyAccessExpression) {
          JSIndexedPropertyAccessExpression indexer = (JSIndexedPropertyAccessExpression)initializer;

          JSLiteralExpression expression = (JSLiteralExpression) indexer.getIndexExpression();
          assert expression != null;
          indices.add(toDouble(expression));
        }
        else if(initializer instanceof JSPrefixExpression) {
          indices.add(i);
        }
        else if(initializer instanceof JSConditionalExpression) {
          propertyData.add(extractPropertyNameAndDefaultValue((JSConditionalExpression)initializer));
        }
        else if (initializer instanceof JSReferenceExpression) {
          propertyData.add(new Triple<String, String, String>(((JSReferenceExpression)initializer).getReferenceName(), null, Objects
            .requireNonNull(((JSReferenceExpression)initializer).getQualifier())
            .getText()));
        }

        final JSAssignmentExpression assignment = ObjectUtils.tryCast(owner, JSAssignmentExpression.class);
        if (assignment != null) {
          JSExpression operand = assignment.getLOperand();
          assert operand != null;

          leftHandSides.add(operand.getText());
        }
        else {
          final JSVariable declaration = (JSVariable)owner;
          leftHandSides.add(declaration.getName());
        }
      }
    }
  }

  /**
   * Outside tests doInvoke must run without the write lock so it can show the dialog, and it takes
   * the lock itself through runInWriteAction.
   */
  @Override
  public boolean startInWriteAction(){
    return myUnitTestMode;
  }

  protected boolean checkAvailable(@Nullable JSExpression literal, final Project project) {
    if (literal == null) return false;

    // Without an editor no dialog is shown and no initializer is created, so this check is cheap
    // and has no side effects on the UI.
    Data data = checkIndexerListForDestructuring(null, project, literal);

    return data != null && validateData(data);
  }

  /**
   * The finder is tried on the element first; an expression that fails gives null. Otherwise the
   * parent decides: one variable uses its initializer, several variables must all match and the
   * last match is returned, and a variable parent uses its own initializer. In `var a = x[0], b =
   * x[1]` this returns the match from b.
   */
  protected static @Nullable <T extends JSExpression> T findExpression(@NotNull PsiElement element,
                                                                       @NotNull Function<PsiElement, T> finder) {
    T indexer = finder.apply(element);
    if (indexer != null) return indexer;

    if (element instanceof JSExpression) return null;

    PsiElement parent = element.getParent();

    if (parent instanceof JSVarStatement) {
      JSVariable[] variables = ((JSVarStatement)parent).getVariables();

      if (variables.length == 1) {
        return findExpressionInInitializer(variables[0], finder);
      }

      T index = null;
      for (JSVariable variable : variables) {
        T i = findExpressionInInitializer(variable, finder);
        if (i == null) return null;
        index = i;
      }

      return index;
    }
    else if (parent instanceof JSVariable) {
      return findExpressionInInitializer((JSVariable)parent, finder);
    }

    return null;
  }

  private static <T> @Nullable T findExpressionInInitializer(@NotNull JSVariable variable, @NotNull Function<PsiElement, T> finder) {
    JSExpression initializer = variable.getInitializer();
    // A variable without an initializer has nothing to match.
    return initializer != null ? finder.apply(initializer) : null;
  }

  /**
   * True only when the expression is the direct child of a variable or an assignment, not nested
   * inside a larger expression.
   */
  protected static boolean isTopLevel(@NotNull JSExpression expression) {
    PsiElement parent = expression.getParent();

    return parent instanceof JSVariable || parent instanceof JSAssignmentExpression;
  }

  /**
   * When the nearest reference is the qualifier of another reference, such as `obj` in `obj.a`,
   * the outer reference is used; otherwise the nearest one must itself be a property access.
   * Either way it needs a name and a top-level position.
   */
  protected static JSReferenceExpression findReference(@NotNull PsiElement element) {
    JSReferenceExpression referenceExpression =
      PsiTreeUtil.getParentOfType(element, JSReferenceExpression.class, false);

    if (referenceExpression == null) return null;

    PsiElement parent = referenceExpression.getParent();
    JSReferenceExpression parentRef = ObjectUtils.tryCast(parent, JSReferenceExpression.class);

    if (parentRef != null) {
      return parentRef.getReferenceName() != null && isTopOrInTopConditional(parentRef) ? parentRef : null;
    }

    if (referenceExpression.getReferenceKind() != JSReferenceExpression.Kind.PropertyAccess) return null;

    return referenceExpression.getReferenceName() != null && isTopOrInTopConditional(referenceExpression) ? referenceExpression : null;
  }

  /**
   * Accepts `var v = obj.a` directly, or `var v = obj.a !== undefined ? obj.a : 1` when the
   * nearest enclosing conditional is itself top level.
   */
  private static boolean isTopOrInTopConditional(@NotNull JSReferenceExpression referenceExpression) {
    if (isTopLevel(referenceExpression)) {
      return true;
    }

    JSConditionalExpression expression =
      PsiTreeUtil.getParentOfType(referenceExpression, JSConditionalExpression.class);

    return expression != null && isTopLevel(expression);
  }

  /**
   * Looks at the element or its nearest enclosing indexed access, and accepts it only when
   * isValidIndexer passes and it is the whole value of a variable or assignment.
   */
  protected static @Nullable JSIndexedPropertyAccessExpression findIndexer(@NotNull PsiElement element) {
    final JSIndexedPropertyAccessExpression indexer =
      PsiTreeUtil.getParentOfType(element, JSIndexedPropertyAccessExpression.class, false);

    return indexer != null && isValidIndexer(indexer) && isTopLevel(indexer) ? indexer : null;
  }

  /**
   * Carries one qualifying run from the check phase to the write phase.
   */
  protected static class Data
  {
    /**
     * Initializer of the first item, or null when the run was found without an editor.
     */
    JSExpression myExpression;
    /**
     * First item of the run; the new statement is inserted before its enclosing statement.
     */
    PsiElement myContext;
    /**
     * All items of the run in source order: variables or assignment expressions.
     */
    List<PsiElement> myAllItems;
    /**
     * "var", "let" or "const" when every item is a declaration of that kind, otherwise null.
     */
    String myCommonDeclarationPrefix;

    protected Data(JSExpression expression, PsiElement context, List<PsiElement> allItems,
                   String commonDeclarationPrefix)
    {
      myExpression = expression;
      myContext = context;
      myAllItems = allItems;
      myCommonDeclarationPrefix = commonDeclarationPrefix;
    }
  }
}
