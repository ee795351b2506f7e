/*
 * Reports three kinds of local-variable data-flow findings: reads that may happen before any value
 * was written, written values that are never read, and values or declaration initializers that are
 * overwritten while still unread. The visitor hands each function, embedded script block and
 * context-free file to processDataFlow. That method runs SimpleControlFlowProcessor over the
 * scope's control flow to fill five shared collections, then filters the findings and registers
 * problems. The processor keeps a stack of per-branch maps of written values, flagging each write
 * as unread (null) or read (TRUE), and merges branch maps back when a branching ends. Writes
 * through destructuring patterns are collected first and reported element by element.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.frameworks.react.references.JSXResolveUtil;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSConditionOwner;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpressionKind;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.controlflow.JSControlFlowProcessor;
import com.intellij.lang.javascript.psi.controlflow.JSControlFlowUtils;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionBaseImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSUnusedAssignmentInspection extends JSInspection {
  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.unused.assignment.inspection.name");
  }

  @Override
  @NotNull
  protected JSElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    // Each visited scope is analysed on its own; all result collections are local to one
    // processDataFlow call, so nothing carries over between scopes.
    final JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSFunctionExpression(final JSFunctionExpression node) {
        visitJSFunctionDeclaration(node);
      }

      @Override
      public void visitJSFunctionDeclaration(final JSFunction node) {
        processDataFlow(node);
      }

      @Override
      public void visitJSEmbeddedContent(JSEmbeddedContent embeddedContent) {
        processDataFlow(embeddedContent);
      }

      @Override
      public void visitJSFile(JSFile file) {
        // A file with a non-null PSI context is not analysed as a scope of its own.
        if (file.getContext() == null) processDataFlow(file);
      }

      private void processDataFlow(final JSExecutionScope scope) {
        // Maps a read expression to the variable it reads when no write of that variable was
        // visible on the path; filled by SimpleControlFlowProcessor.valueRead.
        final Map<JSExpression, JSVariable> variablesReadWithoutInitialization = new THashMap<JSExpression, JSVariable>(2);
        // Each pair is a written value and its variable, where a later write replaced the value
        // while it was still unread.
        final List<Pair<JSExpression,JSVariable>> valuesOverwritten = new ArrayList<Pair<JSExpression,JSVariable>>();
        // Maps each variable to every value written into it; a null flag means no read was seen
        // after that write, TRUE means it was read.
        final Map<JSVariable, Map<JSExpression,Boolean>> variablesWritten = new THashMap<JSVariable, Map<JSExpression,Boolean>>();
        // Holds names, not variables, that nested functions reference from outside themselves; any
        // variable with such a name is exempt from the unused and overwritten reports below.
        final Set<String> variablesReferencedInInners = new THashSet<String>(2);
        // Holds every variable read anywhere in the scope; used to decide whether an unread
        // declaration initializer is skipped.
        final Set<JSVariable> readAtLeastOnce = new THashSet<JSVariable>();
        // The processor mutates the five collections above; all reports below run only after the
        // whole control flow has been processed.
        JSControlFlowUtils.processControlFlowFor(
          scope,
          new SimpleControlFlowProcessor(variablesWritten, variablesReadWithoutInitialization, readAtLeastOnce,
                                         variablesReferencedInInners, valuesOverwritten)
        );

        for (Map.Entry<JSExpression, JSVariable> e : variablesReadWithoutInitialization.entrySet()) {
          // Uninitialized reads are reported only for variables declared directly in this scope
          // and not belonging to a class.
          if (!isElementFromProperScope(e.getValue(), scope)) continue;
          JSExpression key = e.getKey();
          holder.registerProblem(
            key,
            JSBundle.message("js.variable.might.not.been.initialized"),
            ProblemHighlightType.LIKE_UNUSED_SYMBOL
          );
        }

        // Holds destructuring writes keyed by the assigned expression, gathered by both report
        // loops below and reported together at the end.
        final HashMap<JSExpression, List<JSVariable>> destructuringPatterns = new HashMap<JSExpression, List<JSVariable>>();

        for (JSVariable v : variablesWritten.keySet()) {
          // Files and embedded blocks never get never-read-value reports; for them only
          // uninitialized reads and overwrites are reported.
          if (scope instanceof JSFile || scope instanceof JSEmbeddedContent) continue;

          if (!isElementFromProperScope(v, scope)) {
            continue;
          }

          Map<JSExpression, Boolean> values = variablesWritten.get(v);
          for (JSExpression e : values.keySet()) {
            // Only writes still flagged null, meaning never read after they were made, are
            // candidates.
            if (values.get(e) != null) continue;

            String name = v.getName();
            // Matching is by name, so a same-named variable referenced by any nested function
            // suppresses the report.
            if (variablesReferencedInInners.contains(name)) continue;
            // Assigning the null literal is never reported as unused.
            if (e instanceof JSLiteralExpression && ((JSLiteralExpression)e).getExpressionKind(false) == JSLiteralExpressionKind.NULL) continue;
            if (isPlaceWeNotWorkingReliablyIn(e, scope)) continue;
            PsiElement eParent = e.getParent();
            // When e is the variable's own initializer (its parent is v, or v sits under e's
            // parent, e.g. let x = 5) and x is never read at all, the write is skipped; it is
            // reported only if x is read somewhere but not after this value.
            if ((eParent == v || PsiTreeUtil.findCommonParent(e, v) == eParent) &&
                !readAtLeastOnce.contains(v)) {
              // local var declaration with assignment in initializer
              continue;
            }

            // Destructuring writes are deferred so that a whole pattern can be reported at once.
            if (postponeDestructuring(destructuringPatterns, e, v)) {
              continue;
            }
            reportUnusedValueProblem(e, true, false);
          }
        }

        // Overwritten values are reported as redundant initializers or unused assignments; unlike
        // the loop above, this one also runs for file and embedded scopes.
        for (Pair<JSExpression, JSVariable> e : valuesOverwritten) {
          JSVariable variable = e.getSecond();
          JSExpression expression = e.getFirst();
          // By operator precedence, a pair is skipped when the variable is from another scope and
          // this scope is not an IIFE, when its name is used by a nested function, when the place
          // is unreliable, or when it is a destructuring write; postponeDestructuring runs, and
          // records the pair, only if all earlier conditions are false.
          if (!isElementFromProperScope(variable, scope) && !isIIFE(scope) ||
              variablesReferencedInInners.contains(variable.getName()) ||
              isPlaceWeNotWorkingReliablyIn(expression, scope) ||
              postponeDestructuring(destructuringPatterns, expression, variable)) {
            continue;
          }

          reportUnusedValueProblem(expression, false, false);
        }

        // Each deferred destructuring write is reported once per pattern element whose name
        // belongs to a problem variable.
        for (Map.Entry<JSExpression, List<JSVariable>> entry : destructuringPatterns.entrySet()) {
          List<JSVariable> problems = entry.getValue();
          JSElement pattern = getDestructuringAssignmentTarget(entry.getKey());
          if (pattern == null || problems.isEmpty()) continue;

          List<JSElement> reported = new ArrayList<JSElement>();
          Set<String> problemVarNames = ContainerUtil.map2Set(problems, variable -> variable.getName());
          collectReportedElements(pattern, problemVarNames, reported);
          // Names actually found in the pattern are removed; whatever remains is a problem
          // variable with no matching element.
          problemVarNames.removeAll(
            ContainerUtil.map2Set(reported,
                                  element -> element instanceof JSReferenceExpression ? ((JSReferenceExpression) element).getReferenceName()
                                                                                      : element.getName()));
          // True only when every problem variable was located in the pattern; it is passed on to
          // the removal fix. Example: for [a, b] = f() with only a unread, the problems are {a}
          // and the reported elements are [a], so the flag is true.
          boolean allInDestructuring = problemVarNames.isEmpty();

          for (JSElement element : reported) {
            reportUnusedValueProblem(element, true, allInDestructuring);
          }

        }
      }

      // Walks a pattern recursively and appends, in source order, every variable or reference
      // whose name is in variableNames; the object and array literal cases cover assignment
      // patterns such as [a, b] = ... . Other element kinds add nothing.
      private void collectReportedElements(@NotNull JSElement destructuringPart, @NotNull Set<String> variableNames, @NotNull List<JSElement> reported) {
        if (destructuringPart instanceof JSDestructuringObject) {
          for (JSDestructuringProperty property : ((JSDestructuringObject)destructuringPart).getProperties()) {
            addFromDestructuringElement(variableNames, reported, property.getDestructuringElement());
          }
        }
        else if (destructuringPart instanceof JSDestructuringArray) {
          for (JSInitializerOwner element : ((JSDestructuringArray)destructuringPart).getElements()) {
            addFromDestructuringElement(variableNames, reported, element);
          }
        }
        else if (destructuringPart instanceof JSObjectLiteralExpression) {
          for (JSProperty property : ((JSObjectLiteralExpression)destructuringPart).getProperties()) {
            JSExpression expression = property.getValue();
            if (expression != null) {
              addFromExpression(variableNames, reported, expression);
            }
          }
        }
        else if (destructuringPart instanceof JSArrayLiteralExpression) {
          for (JSExpression expression : ((JSArrayLiteralExpression)destructuringPart).getExpressions()) {
            if (expression != null) {
              addFromExpression(variableNames, reported, expression);
            }
          }
        }
        else if (destructuringPart instanceof JSReferenceExpression) {
          if (variableNames.contains(((JSReferenceExpression)destructuringPart).getReferenceName())) {
            reported.add(destructuringPart);
          }
        }
      }

      // A declared variable is matched by name, a nested destructuring element recurses into its
      // target, any other non-null owner is walked as a pattern itself, and null elements are
      // ignored.
      private void addFromDestructuringElement(@NotNull Set<String> variableNames,
                                               @NotNull List<JSElement> reported,
                                               JSInitializerOwner element) {
        if (element instanceof JSVariable) {
          if (variableNames.contains(element.getName())) {
            reported.add(element);
          }
        }
        else if (element instanceof JSDestructuringElement) {
          JSDestructuringContainer target = ((JSDestructuringElement)element).getTarget();
          if (target != null) {
            collectReportedElements(target, variableNames, reported);
          }
        }
        else if (element != null) {
          collectReportedElements(element, variableNames, reported);
        }
      }

      // A reference is matched by its reference name; any other expression, such as a nested
      // literal, is walked recursively.
      private void addFromExpression(@NotNull Set<String> variableNames,
                                     @NotNull List<JSElement> reported,
                                     @NotNull JSExpression expression) {
        if (!(expression instanceof JSReferenceExpression)) {
          collectReportedElements(expression, variableNames, reported);
        }
        else {
          if (variableNames.contains(((JSReferenceExpression)expression).getReferenceName())) {
            reported.add(expression);
          }
        }
      }

      // True for a function that JSPsiImplUtils recognises as immediately invoked.
      private boolean isIIFE(final JSExecutionScope scope) {
        return scope instanceof JSFunction && JSPsiImplUtils.isIIFE((JSFunction)scope);
      }

      /**
       * Registers destructuring assignment to report expression by expression.
       */
      private boolean postponeDestructuring(@NotNull final HashMap<JSExpression, List<JSVariable>> destructuringAssignments,
                                            @NotNull final JSExpression expression,
                                            @NotNull final JSVariable variable) {
        // Returns false and records nothing when the value is not written through a pattern;
        // otherwise it appends the variable under that expression and returns true, so the caller
        // skips its own report.
        JSElement pattern = getDestructuringAssignmentTarget(expression);
        if (pattern == null) return false;

        ContainerUtil.getOrCreate(destructuringAssignments, expression, () -> new ArrayList<JSVariable>()).add(variable);

        return true;
      }

      // Finds the nearest strict ancestor of key that is a loop, a switch, or an element of the
      // same class as scope; if that ancestor is scope itself, nothing unreliable lies between
      // them.
      private boolean isPlaceWeNotWorkingReliablyIn(JSExpression key, JSExecutionScope scope) {
        PsiElement place = PsiTreeUtil.getParentOfType(
          key, JSLoopStatement.class, JSSwitchStatement.class, scope.getClass()
        );

        if (place != null && place != scope) {
          // Inside a for-in, only the statement's own collection expression is accepted; anything
          // else in it counts as unreliable.
          if (place instanceof JSForInStatement) {
            return ((JSForInStatement)place).getCollectionExpression() != key;
          }

          // Any other loop, switch or nested same-class scope makes the place unreliable, so
          // callers skip the report.
          return true;
        }
        return false;
      }

      private boolean isElementFromProperScope(JSVariable v, JSExecutionScope scope) {
        // The variable's nearest execution scope, found by PSI context, must be the analysed scope
        // itself, which excludes variables of enclosing or nested functions.
        if (PsiTreeUtil.getContextOfType(v, JSExecutionScope.class) != scope) return false;
        // Class members are excluded.
        if (JSResolveUtil.findParent(v) instanceof JSClass) return false;
        return true;
      }

      // The unused flag tells a never-read value (true) from an overwritten one (false); only an
      // overwritten declaration initializer gets the redundant-initializer message.
      private void reportUnusedValueProblem(@NotNull final JSElement assignedExpression,
                                            final boolean unused,
                                            boolean allInDestructuring) {
        PsiElement declarationOrAssignmentExpression = assignedExpression.getParent();
        final PsiElement toHighlight = getHighlightTarget(assignedExpression);

        final String description;
        LocalQuickFix quickFix;
        final JSFixFactory fixFactory = JSFixFactory.getInstance();

        // Example: in let x = 1; x = 2; the value 1 is overwritten while unread, and its parent is
        // the variable x, so removing the initializer is offered.
        if (!unused && declarationOrAssignmentExpression instanceof JSVariable) {
          description = JSBundle.message("js.variable.initializer.is.redundant");
          quickFix = fixFactory.removeInitializerFix();
        }
        else {
          description = JSBundle.message("js.value.assigned.is.never.used");
          quickFix = fixFactory.removeUnusedAssignmentFix(declarationOrAssignmentExpression, allInDestructuring);
        }
        // If the factory returns no fix, the problem is registered with an empty fix array.
        holder.registerProblem(
          toHighlight,
          description,
          ProblemHighlightType.LIKE_UNUSED_SYMBOL,
          quickFix != null ? new LocalQuickFix[]{quickFix} : LocalQuickFix.EMPTY_ARRAY
        );
      }
    };
    return visitor;
  }

  /**
   * Picks the element to highlight for a written value: the left side of its assignment (unwrapped
   * from a definition expression), the name of a declared variable, the target of a destructuring
   * element, or a for-in's loop variable. Otherwise, or when that lookup yields null, it picks the
   * value itself.
   */
  @NotNull
  private static PsiElement getHighlightTarget(@NotNull JSElement e) {
    final PsiElement parent = e.getParent();
    PsiElement messageTarget = null;
    if (parent instanceof JSAssignmentExpression) {
      JSExpression lOperand = ((JSAssignmentExpression)parent).getLOperand();
      if (lOperand instanceof JSDefinitionExpression) lOperand = ((JSDefinitionExpression)lOperand).getExpression();
      messageTarget = lOperand;
    }
    else if (parent instanceof JSVariable) {
      messageTarget = ((JSVariable)parent).getNameIdentifier();
    }
    else if (parent instanceof JSDestructuringElement) {
      messageTarget = ((JSDestructuringElement)parent).getTarget();
    }
    else if (parent instanceof JSForInStatement) {
      messageTarget = ((JSForInStatement)parent).getVariableExpression();
    }
    return messageTarget != null ? messageTarget : e;
  }

  /**
   * Returns the pattern a value is destructured into, or null when the write does not go through
   * one. The nearest enclosing destructuring element or assignment is checked first; an assignment
   * whose left side is not an array or object literal falls through to the for-in check. Example:
   * for ({a, b} = obj) the literal {a, b} is returned.
   */
  @Nullable
  private static JSElement getDestructuringAssignmentTarget(@NotNull final JSExpression assigned) {
    JSElement assignment = PsiTreeUtil.getParentOfType(assigned, JSDestructuringElement.class, JSAssignmentExpression.class);

    if (assignment instanceof JSDestructuringElement) return ((JSDestructuringElement)assignment).getTarget();
    if (assignment instanceof JSAssignmentExpression) {
      final JSDefinitionExpression definitionExpression = ((JSAssignmentExpression)assignment).getDefinitionExpression();
      JSExpression lOperand = definitionExpression != null? definitionExpression.getExpression() : null;
      if (lOperand instanceof JSArrayLiteralExpression || lOperand instanceof JSObjectLiteralExpression) {
        return lOperand;
      }
    }

    // A value whose direct parent is a for-in counts as destructured when the loop's variable
    // expression is an array or object literal.
    PsiElement assignedParent = assigned.getParent();
    if (assignedParent instanceof JSForInStatement) {
      JSExpression variableExpression = ((JSForInStatement)assignedParent).getVariableExpression();
      if (variableExpression instanceof JSArrayLiteralExpression || variableExpression instanceof JSObjectLiteralExpression) {
        return variableExpression;
      }
    }
    return null;
  }

  /**
   * Control-flow callback that records writes and reads of variables as the flow is walked. Its
   * stack livesValues holds one DefinedValuesInfo per open branch. Start and finish callbacks must
   * arrive in balanced pairs, because the finish callbacks pop the stacks that the start callbacks
   * push.
   */
  private static class SimpleControlFlowProcessor extends JSControlFlowProcessor {
    /**
     * Holds the values written within one branch level, plus the variables that a condition read
     * just before the branch started.
     */
    private static class DefinedValuesInfo {
      final Map<JSVariable, Map<JSExpression,Boolean>> variablesWritten;
      /**
       * Variables seen in a conditional read right before this branch began; reading them inside
       * the branch is not an uninitialized read.
       */
      Set<JSVariable> conditionalVariables;

      DefinedValuesInfo(Map<JSVariable, Map<JSExpression, Boolean>> written) {
        variablesWritten = written;
      }

      DefinedValuesInfo() {
        this(new THashMap<JSVariable, Map<JSExpression,Boolean>>(2));
      }
    }

    private final Map<JSVariable,Map<JSExpression, Boolean>> myVariablesWritten;
    private final Map<JSExpression, JSVariable> myVariablesReadWithoutInitialization;
    private final List<? super Pair<JSExpression, JSVariable>> myValuesOverwritten;
    /**
     * Stack of enclosing BasicBlockInfo objects, saved by branchingStarted and restored by
     * branchingFinished.
     */
    final List<BasicBlockInfo> basicBlockInfos;
    /**
     * Stack of enclosing branch nodes; currentBranch is the innermost one.
     */
    final List<PsiElement> branches;
    /**
     * The last entry is always liveValuesForBranch, the level new writes go into.
     */
    final List<DefinedValuesInfo> livesValues;
    private final Set<? super JSVariable> myReadAtLeastOnce;
    private final Set<String> myVariablesReferencedInInners;
    PsiElement currentBranch;
    DefinedValuesInfo liveValuesForBranch;
    /**
     * Variables read in a conditional context in the current statement; cleared at statement end
     * and when a branch finishes, or handed to the next branch when one starts.
     */
    Set<JSVariable> conditionalVariablesForCurrentStatement;

    /**
     * Collects the finished branch levels of one branching so that branchingFinished can merge
     * them.
     */
    private static class BasicBlockInfo {
      final List<DefinedValuesInfo> branchesToMerge = new ArrayList<DefinedValuesInfo>(2);
    }

    BasicBlockInfo currentBlockInfo;

    SimpleControlFlowProcessor(Map<JSVariable,Map<JSExpression,Boolean>> variablesWritten,
                               Map<JSExpression, JSVariable> variablesReadWithoutInitialization,
                               Set<? super JSVariable> readAtLeastOnce,
                               Set<String> variablesReferencedInInners,
                               List<? super Pair<JSExpression,JSVariable>> valuesOverwritten) {
      myVariablesWritten = variablesWritten;
      myVariablesReadWithoutInitialization = variablesReadWithoutInitialization;
      myReadAtLeastOnce = readAtLeastOnce;
      myVariablesReferencedInInners = variablesReferencedInInners;
      myValuesOverwritten = valuesOverwritten;
      basicBlockInfos = new ArrayList<BasicBlockInfo>(2);
      branches = new ArrayList<PsiElement>(2);
      livesValues = new ArrayList<DefinedValuesInfo>(2);
      // The bottom level writes straight into the caller's map, so writes outside any branch, and
      // merged branch results, end up visible to processDataFlow.
      liveValuesForBranch = new DefinedValuesInfo(myVariablesWritten);
      livesValues.add(liveValuesForBranch);
      currentBlockInfo = new BasicBlockInfo();
      basicBlockInfos.add(currentBlockInfo);
    }

    /**
     * Only unqualified references and JSX literals with a top-level reference are tracked; a
     * qualified reference such as a.b reads no local here.
     */
    @Override
    public void valueRead(final JSExpression expression) {
      if (expression instanceof JSReferenceExpression && ((JSReferenceExpression) expression).getQualifier() == null) {
        valueRead(expression, ((JSReferenceExpression)expression).resolve());
      }
      if (expression instanceof JSXXmlLiteralExpressionImpl) {
        PsiPolyVariantReference reference = JSXResolveUtil.getTopLevelReference((JSXmlLiteralExpression)expression);
        if (reference != null) {
          valueRead(expression, reference.resolve());
        }
      }
    }

    /**
     * Walks from the innermost live level to the bottom and marks every value of the variable
     * found there as read. A read that finds nothing is recorded as uninitialized unless the
     * variable is a parameter or ambient declaration, or the read is conditional. Example: let x;
     * f(x); finds no value for x, so the read is recorded, whereas if (x) is not recorded.
     */
    public void valueRead(JSExpression expression, PsiElement resolve) {
      if (resolve instanceof JSVariable && !(resolve instanceof ImplicitJSVariableImpl)) {
        JSVariable var = (JSVariable)resolve;
        int i = livesValues.size() - 1;
        boolean readSomething = resolve instanceof JSParameter || TypeScriptPsiUtil.isAmbientDeclaration(var);

        for(;i >= 0; i--) {
          DefinedValuesInfo info = livesValues.get(i);
          final Map<JSExpression, Boolean> usedValues = info.variablesWritten.get(var);

          if (usedValues != null) {
            // Every value of the variable in that level is marked read, since values merged from
            // several branches may all reach this point.
            for(JSExpression e:usedValues.keySet()) {
              usedValues.put(e, Boolean.TRUE);
              readSomething = true;
            }
          }

          // A variable read conditionally just before this branch started counts as initialized
          // inside it.
          if (info.conditionalVariables != null && info.conditionalVariables.contains(var)) {
            readSomething = true;
          }
        }

        // The first conditional read in a statement, e.g. if (x) or x && y, is accepted and
        // remembered, so later reads in the same statement, or in the branch it opens, are
        // accepted too.
        if (!readSomething && isReadInConditional(expression)) {
          if (conditionalVariablesForCurrentStatement == null) conditionalVariablesForCurrentStatement = new THashSet<JSVariable>(1);
          conditionalVariablesForCurrentStatement.add(var);
          readSomething = true;
        }

        if (!readSomething && conditionalVariablesForCurrentStatement != null && conditionalVariablesForCurrentStatement.contains(var)) {
          readSomething = true;
        }

        if (!readSomething) {
          myVariablesReadWithoutInitialization.put(expression, var);
        }
        // Recorded for every read, whether or not a value was found.
        myReadAtLeastOnce.add(var);
      }
    }

    /**
     * True for x in !x, in typeof x, as a statement's condition, as either operand of &&, or in an
     * equality comparison whose other side JSSymbolUtil accepts as an undefined expression.
     * Parentheses around x are looked through.
     */
    private static boolean isReadInConditional(JSExpression key) {
      PsiElement parent = JSPsiImplUtils.getNonParenthesizeParent(key);

      if (parent instanceof JSPrefixExpression) {
        IElementType sign = ((JSPrefixExpression)parent).getOperationSign();

        if (sign == JSTokenTypes.EXCL || sign == JSTokenTypes.TYPEOF_KEYWORD) return true;
      }

      if (isConditionOfBlock(key, parent)) return true;

      if (parent instanceof JSBinaryExpression) {
        JSBinaryExpression binaryExpression = (JSBinaryExpression)parent;
        IElementType sign = binaryExpression.getOperationSign();
        if (sign == JSTokenTypes.ANDAND) return true;
        if (JSTokenTypes.EQUALITY_OPERATIONS.contains(sign)) {
          if (key == binaryExpression.getROperand() && JSSymbolUtil.isUndefinedExpression(binaryExpression.getLOperand()) ||
              (key == binaryExpression.getLOperand() && JSSymbolUtil.isUndefinedExpression(binaryExpression.getROperand()))) {
            return true;
          }
        }
      }

      return false;
    }

    /**
     * Conditional reads carry over only within one statement.
     */
    @Override
    public void finishStatement(JSElement node) {
      conditionalVariablesForCurrentStatement = null;
    }

    private static boolean isConditionOfBlock(JSExpression key, PsiElement parent) {
      return (parent instanceof JSConditionOwner) && key == ((JSConditionOwner)parent).getCondition();
    }

    /**
     * Opens a new, empty live level. Conditional reads from the statement that started the branch
     * move into that level, and the enclosing branch node is pushed.
     */
    @Override
    public void branchStarted(@Nullable JSExpression condition, JSElement node, JSExpression... arguments) {
      liveValuesForBranch = new DefinedValuesInfo();
      if (conditionalVariablesForCurrentStatement != null) {
        liveValuesForBranch.conditionalVariables = conditionalVariablesForCurrentStatement;
        conditionalVariablesForCurrentStatement = null;
      }
      livesValues.add(liveValuesForBranch);
      if (currentBranch != null) {
        branches.add(currentBranch);
      }
      currentBranch = node;
    }

    /**
     * Closes the innermost branch: its level is queued on the current block for merging and
     * popped, and liveValuesForBranch returns to the enclosing level. This needs a matching
     * branchStarted, because popping the bottom level would leave livesValues empty and make the
     * following get throw.
     */
    @Override
    public void branchFinished(JSElement branchId) {
      currentBranch = null;
      if (branches.size() > 0) {
        currentBranch = branches.remove(branches.size() - 1);
      }
      currentBlockInfo.branchesToMerge.add(liveValuesForBranch);
      livesValues.remove(livesValues.size() - 1);
      liveValuesForBranch = livesValues.get(livesValues.size() - 1);
      conditionalVariablesForCurrentStatement = null;
    }

    /**
     * Saves the current block info and starts collecting branches for a new branching.
     */
    @Override
    public void branchingStarted(@Nullable JSElement node) {
      basicBlockInfos.add(currentBlockInfo);
      currentBlockInfo = new BasicBlockInfo();
    }

    /**
     * Adds the names a nested function references from outside itself to the shared suppression
     * set; the cast requires every function passed here to be a JSFunctionBaseImpl.
     */
    @Override
    public void functionEncountered(final JSFunction function) {
      ((JSFunctionBaseImpl)function).addReferencedExternalNames(myVariablesReferencedInInners);
    }

    /**
     * Merges every finished branch level into the enclosing live level, keeping the earlier values
     * there alongside the branch values. Example: for x = 1; if (c) x = 2; the write of 2 lands in
     * the branch's empty map, so 1 is not marked overwritten; after the merge the level holds both
     * values unread, and a later read of x marks both.
     */
    @Override
    public void branchingFinished(@Nullable JSElement condition) {
      for(DefinedValuesInfo m:currentBlockInfo.branchesToMerge) {
        for(Map.Entry<JSVariable,Map<JSExpression,Boolean>> e:m.variablesWritten.entrySet()) {
          Map<JSExpression,Boolean> map = liveValuesForBranch.variablesWritten.get(e.getKey());
          // When the enclosing level has no entry for the variable, the branch's own map object is
          // reused directly.
          if (map == null) {
            map = e.getValue();
            liveValuesForBranch.variablesWritten.put(e.getKey(), map);
          } else {
            map.putAll(e.getValue());
          }
        }
      }
      // Restores the block info that was current when branchingStarted ran.
      currentBlockInfo = basicBlockInfos.remove(basicBlockInfos.size() - 1);
    }

    /**
     * Records a write to an unqualified local reference or a declared variable; writes without a
     * value (rOperand null) are ignored.
     */
    @Override
    public void valueWritten(JSElement element, JSExpression rOperand) {
      JSVariable var = null;
      if (element instanceof JSReferenceExpression && ((JSReferenceExpression)element).getQualifier() == null) {
        PsiElement resolve = ((JSReferenceExpression)element).resolve();
        if (resolve instanceof JSVariable) var = (JSVariable)resolve;
      }
      else if (element instanceof JSVariable) {
        var = (JSVariable)element;
      }

      if (var != null && rOperand != null) {
        Map<JSExpression,Boolean> valuesMap = liveValuesForBranch.variablesWritten.get(var);
        if (valuesMap == null) {
          valuesMap = new THashMap<JSExpression, Boolean>(1);
          liveValuesForBranch.variablesWritten.put(var, valuesMap);
        }
        // Values of the variable in this level that are still unread move to the overwritten list,
        // while values already read stay. Only the current level is checked, so a write inside a
        // branch never overwrites values from enclosing levels. Example: x = 1; x = 2; moves (1,
        // x) to the list.
        for(Iterator<JSExpression> iterator = valuesMap.keySet().iterator(); iterator.hasNext();) {
          JSExpression e = iterator.next();
          if (valuesMap.get(e) == null) {
            myValuesOverwritten.add(Pair.create(e, var));
            iterator.remove();
          }
        }
        // The new value starts unread.
        valuesMap.put(rOperand, null);
      }
    }
  }
}
