/*
 * Builds the control-flow graph of one JavaScript or TypeScript scope by walking its syntax tree
 * with a recursive visitor and emitting instructions into an IntelliJ ControlFlowBuilder. The
 * constructor runs the whole walk through visitFor, and getControlFlow then hands out the finished
 * graph. Three pieces of state are shared between the visit methods: condition targets for
 * short-circuit and negated conditions, try parts that route throw, return, break and continue
 * into catch and finally blocks, and break/continue targets keyed by statement. Each construct
 * pushes its context before visiting its children and pops it afterwards, and the constructor
 * asserts that all three are empty at the end. Branch and condition instructions are often created
 * detached so edges can reach them before they are placed in the instruction list.
 */
package com.intellij.lang.javascript.psi.controlflow;

import com.intellij.codeInsight.controlflow.ControlFlow;
import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.codeInsight.controlflow.TransparentInstruction;
import com.intellij.codeInsight.controlflow.impl.DetachedInstructionImpl;
import com.intellij.codeInsight.controlflow.impl.InstructionImpl;
import com.intellij.codeInsight.controlflow.impl.TransparentInstructionImpl;
import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSCatchBlock;
import com.intellij.lang.javascript.psi.JSConditionOwner;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDoWhileStatement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLabeledStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSThrowExpression;
import com.intellij.lang.javascript.psi.JSThrowStatement;
import com.intellij.lang.javascript.psi.JSTryStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSWhileStatement;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSArrayModificationInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSBranchInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSCallInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSCaseBlockEndInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSCaseBlockInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSCatchEntryInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSCloseInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSConditionInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSEntryPointInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSFinallyEndInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSFinallyEntryInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSIndexedModificationInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSLoopJunctionInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSReadWriteInstruction;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.types.guard.JSControlFlowTypeGuard;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.util.ExpressionUtil;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Stack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each visit method either emits instructions for its element or deliberately stops descending, so
 * the order of accept calls inside a method is the order of instructions in the graph.
 */
public final class JSControlFlowBuilder extends JSRecursiveElementVisitor {
  @NotNull
  private final ControlFlowBuilder myBuilder = new ControlFlowBuilder() {
    @Override
    protected void addEntryPointNode(PsiElement startElement) {
      // Precondition: the scope must be a JSElement that JSControlFlowService accepts as a
      // control-flow scope; with assertions off, a non-JSElement scope fails at the cast below.
      assert startElement instanceof JSElement &&
             (JSControlFlowService.isControlFlowScope(startElement));
      JSEntryPointInstruction entryPointInstruction =
        new JSEntryPointInstruction(this, null, (JSElement)startElement);
      // addNodeAndCheckPending both appends the entry and lets any pending edges reach it, so it
      // becomes the node that instruction 0 refers to in visitJSFunctionDeclaration.
      addNodeAndCheckPending(entryPointInstruction);
    }
  };

  @NotNull
  private final Stack<ConditionFlow> myConditionTargets = new Stack<>();
  @NotNull
  private final Deque<TryPartFlow> myTryTargets = new ArrayDeque<>();
  @NotNull
  private final Map<PsiElement, BreakContinueFlow> myJumpTargets = new HashMap<>();

  /**
   * Pair of jump targets for the outcomes of the condition currently being visited.
   */
  private static final class ConditionFlow {
    @NotNull
    private final Instruction myTrueInstruction;
    @NotNull
    private final Instruction myFalseInstruction;

    private ConditionFlow(@NotNull Instruction trueInstruction,
                          @NotNull Instruction falseInstruction) {
      myTrueInstruction = trueInstruction;
      myFalseInstruction = falseInstruction;
    }
  }

  /**
   * continueInstruction is null for switch statements and labeled non-loop statements, so a
   * continue that resolves to them adds no edge.
   */
  private static final class BreakContinueFlow {
    @Nullable
    private final Instruction continueInstruction;
    @NotNull
    private final Instruction endInstruction;

    /**
     * The parameter named breakInstruction is what break statements later jump to, stored as
     * endInstruction.
     */
    private BreakContinueFlow(@Nullable Instruction continueInstruction, @NotNull Instruction breakInstruction) {
      this.continueInstruction = continueInstruction;
      endInstruction = breakInstruction;
    }
  }

  /**
   * One active try region; join routes an abrupt instruction such as a throw or return into the
   * handler this part stands for.
   */
  private abstract static class TryPartFlow {
    @NotNull
    protected final JSTryStatement myTryStatement;

    private TryPartFlow(@NotNull JSTryStatement node) {
      myTryStatement = node;
    }

    protected abstract void join(@NotNull Instruction fromInstruction, @NotNull ControlFlowBuilder builder);
  }

  /**
   * Try part for a finally block: abrupt exits enter through the entry instruction, and the end
   * instruction is where return and break pick the flow up again after the block.
   */
  private static final class TryFinallyFlow extends TryPartFlow {
    @NotNull
    private final JSFinallyEntryInstruction myFinallyEntryInstruction;
    @NotNull
    private final JSFinallyEndInstruction myFinallyEndInstruction;

    private TryFinallyFlow(@NotNull JSTryStatement node,
                           @NotNull JSFinallyEntryInstruction finallyEntryInstruction,
                           @NotNull JSFinallyEndInstruction finallyBlockEndInstruction) {
      super(node);
      myFinallyEntryInstruction = finallyEntryInstruction;
      myFinallyEndInstruction = finallyBlockEndInstruction;
    }

    @Override
    protected void join(@NotNull Instruction fromInstruction,
                        @NotNull ControlFlowBuilder builder) {
      builder.addEdge(fromInstruction, myFinallyEntryInstruction);
    }
  }

  /**
   * Try part for the catch blocks of one try statement; any of the catches may receive an
   * exception, so join adds an edge to each entry.
   */
  private static final class TryCatchFlow extends TryPartFlow {
    @NotNull
    private final List<JSCatchEntryInstruction> myCatchEntries;

    private TryCatchFlow(@NotNull JSTryStatement node, @NotNull List<JSCatchEntryInstruction> entries) {
      super(node);
      myCatchEntries = entries;
    }

    @Override
    protected void join(@NotNull Instruction fromInstruction,
                        @NotNull ControlFlowBuilder builder) {
      for (JSCatchEntryInstruction catchEntryInstruction : myCatchEntries) {
        builder.addEdge(fromInstruction, catchEntryInstruction);
      }
    }
  }

  /**
   * The entire graph is built here; by the time the constructor returns, every push of condition,
   * try and jump context must have been matched by its pop, as the asserts below check.
   */
  public JSControlFlowBuilder(@NotNull JSElement scope) {
    myBuilder.visitFor(this, scope);

    assert myConditionTargets.isEmpty();
    assert myTryTargets.isEmpty();
    assert myJumpTargets.isEmpty();
  }

  @NotNull
  public ControlFlow getControlFlow() {
    return myBuilder.getCompleteControlFlow();
  }

  @NotNull
  public ControlFlowBuilder getControlFlowBuilder() {
    return myBuilder;
  }

  private void pushConditionTargets(@NotNull Instruction trueTarget, @NotNull Instruction falseTarget) {
    myConditionTargets.push(new ConditionFlow(trueTarget, falseTarget));
  }

  private void popConditionTargets() {
    // A pop without a matching push means a visit method broke the pairing that processCondition
    // and visitJSPrefixExpression keep.
    assert !myConditionTargets.isEmpty();
    myConditionTargets.pop();
  }

  private void pushBreakContinueFlow(@NotNull PsiElement breakContinueTarget,
                                     @Nullable Instruction continueInstruction,
                                     @NotNull Instruction endInstruction) {
    // Nested constructs on distinct statements coexist as separate keys; the entry is looked up by
    // identity of the PSI statement in visitJSBreakStatement and visitJSContinueStatement.
    myJumpTargets.put(breakContinueTarget, new BreakContinueFlow(continueInstruction, endInstruction));
  }

  private void popBreakContinueFlow(@NotNull PsiElement breakContinueTarget) {
    myJumpTargets.remove(breakContinueTarget);
  }

  /**
   * Adds an unconditional edge from the current end of flow to the target, lets pending edges
   * reach the target too, then ends the current flow so the next instruction is not linked from
   * here; when prevInstruction is null the code is already unreachable and only pending edges are
   * joined.
   */
  private void jump(@NotNull Instruction toInstruction) {
    Instruction prev = myBuilder.prevInstruction;
    if (prev != null) myBuilder.addEdge(prev, toInstruction);
    myBuilder.checkPending(toInstruction);
    myBuilder.flowAbrupted();
  }

  @Override
  public void visitJSParameterList(final JSParameterList node) {
    myBuilder.startNode(node);
    super.visitJSParameterList(node);
  }

  @Override
  public void visitJSFunctionExpression(@NotNull final JSFunctionExpression node) {
    myBuilder.startNode(node);
  }

  public void visitTypeScriptFunctionSignature(final TypeScriptFunctionSignature functionSignature) {
    // A TypeScript signature is modelled exactly like a function declaration.
    visitJSFunctionDeclaration(functionSignature);
  }

  @Override
  public void visitJSFunctionDeclaration(@NotNull final JSFunction node) {
    // The instruction is appended without an edge from prevInstruction and is linked only from
    // instruction 0, the entry point, so a declared function is reachable from the start of the
    // scope as JavaScript hoisting requires; prevInstruction is left unchanged and the body is not
    // visited.
    final InstructionImpl functionDeclaration = new InstructionImpl(myBuilder, node);
    myBuilder.instructions.add(functionDeclaration);
    myBuilder.addEdge(myBuilder.instructions.get(0), functionDeclaration);
  }

  @Override
  public void visitJSClass(@NotNull final JSClass aClass) {
    myBuilder.startNode(aClass);
    JSReferenceList extendsList = aClass.getExtendsList();
    if (extendsList != null) extendsList.accept(this);
    JSReferenceList implementsList = aClass.getImplementsList();
    if (implementsList != null) implementsList.accept(this);
    myBuilder.addNodeAndCheckPending(new JSCloseInstruction(myBuilder, aClass));
  }

  public void visitTypeScriptModule(@NotNull final TypeScriptModule module) {
    // Only the module node is emitted; its contents are not visited.
    myBuilder.startNode(module);
  }

  @Override
  public void visitJSIfStatement(@NotNull final JSIfStatement node) {
    myBuilder.startNode(node);

    JSExpression condition = node.getCondition();

    JSStatement thenStatement = node.getThen();
    JSStatement elseStatement = node.getElse();
    // The if statement and the conditional expression share processBranching, differing only in
    // the branch owner kind stored on the branch instructions.
    processBranching(node, condition, thenStatement, elseStatement, JSBranchInstruction.BranchOwner.IF);
  }

  @Override
  public void visitJSConditionalExpression(@NotNull JSConditionalExpression node) {
    myBuilder.startNode(node);

    JSExpression condition = node.getCondition();

    JSExpression thenStatement = node.getThen();
    JSExpression elseStatement = node.getElse();
    processBranching(node, condition, thenStatement, elseStatement, JSBranchInstruction.BranchOwner.CONDITIONAL_EXPRESSION);
  }

  /**
   * Wires condition, then-branch and else-branch: the condition edges reach two detached branch
   * instructions, each branch is visited after its instruction, and the ends of both branches are
   * left pending under owner so they join whatever instruction follows the whole construct. For if
   * (true) a(); else b(); the state is CONDITION_ALWAYS_TRUE, so the else branch is marked never
   * available.
   */
  private void processBranching(@NotNull final PsiElement owner,
                                @Nullable JSExpression condition,
                                @Nullable PsiElement thenBranch,
                                @Nullable PsiElement elseBranch,
                                @NotNull JSBranchInstruction.BranchOwner branchOwner) {

    // evaluateCondition only recognises boolean literals, possibly parenthesised, so a condition
    // like x > 0 gives UNKNOWN here.
    JSConditionInstruction.ConditionState state = evaluateCondition(condition);

    DetachedInstructionImpl ifThen = new JSBranchInstruction(owner, branchOwner, true, state);
    DetachedInstructionImpl ifElse = new JSBranchInstruction(owner, branchOwner, false, state);

    processCondition(condition, ifThen, ifElse);

    // The then instruction already received its incoming edges from processCondition; setting
    // prevInstruction before placing it makes the branch body continue from it.
    myBuilder.prevInstruction = ifThen;
    ifThen.addToInstructions(myBuilder);
    if (thenBranch != null) {
      thenBranch.accept(this);
      // The then branch can never run when the condition is a constant false.
      reapplyPendingScopesAndUpdateNeverAvailable(owner, thenBranch,
                                                  state == JSConditionInstruction.ConditionState.CONDITION_ALWAYS_FALSE);
    }
    // The end of the then branch is parked with owner as scope, so it is connected to the first
    // later instruction outside owner instead of falling into the else instruction placed next.
    myBuilder.addPendingEdge(owner, myBuilder.prevInstruction);

    ifElse.addToInstructions(myBuilder);
    myBuilder.prevInstruction = ifElse;
    if (elseBranch != null) {
      elseBranch.accept(this);
      reapplyPendingScopesAndUpdateNeverAvailable(owner, elseBranch,
                                                  state == JSConditionInstruction.ConditionState.CONDITION_ALWAYS_TRUE);
    }
    else {
      // With no else branch the false outcome itself becomes a pending exit of the construct.
      myBuilder.addPendingEdge(owner, ifElse);
    }
  }

  /**
   * Pending edges created inside the branch are re-scoped to owner, or to null when the branch can
   * never execute; in that case the current flow is ended, and a last instruction inside the
   * branch that has no successors is parked with a null scope, which checkPending skips for real
   * elements, so it waits for the scope exit rather than joining the code after the construct.
   */
  private void reapplyPendingScopesAndUpdateNeverAvailable(@NotNull final PsiElement owner,
                                                           @NotNull final PsiElement branch,
                                                           final boolean isNeverAvailable) {
    myBuilder.updatePendingElementScope(branch, isNeverAvailable ? null : owner);
    if (isNeverAvailable) {
      final Instruction prev = myBuilder.prevInstruction;
      if (prev != null) {
        myBuilder.flowAbrupted();
        final PsiElement element = prev.getElement();
        if (element != null && prev.allSucc().isEmpty() && PsiTreeUtil.isAncestor(branch, element, false)) {
          myBuilder.addPendingEdge(null, prev);
        }
      }
    }
  }

  @Override
  public void visitJSReferenceExpression(@NotNull final JSReferenceExpression node) {
    final JSExpression qualifier = node.getQualifier();
    if (qualifier != null && !JSTypeGuardChecker.isNarrowableReference(node)) {
      super.visitJSReferenceExpression(node);
      return;
    }

    final PsiElement parent = JSUtils.getParentSkipParentheses(node);
    // A reference that is the target of a definition gets its write from
    // visitJSAssignmentExpression, so recording one here would duplicate it.
    if (parent instanceof JSDefinitionExpression) {
      super.visitJSReferenceExpression(node);
      return;
    }

    // For a narrowable qualified reference the qualifier is walked first, so its reads come before
    // the access to the member.
    if (qualifier != null) super.visitJSReferenceExpression(node);

    final String name = node.getReferenceName();
    // A reference without a name records nothing.
    if (name == null) return;

    Instruction instruction = getReferenceExpressionInstruction(node, parent, name);
    myBuilder.addNodeAndCheckPending(instruction);
  }

  @NotNull
  private Instruction getReferenceExpressionInstruction(@NotNull JSReferenceExpression node, @Nullable PsiElement parent, @NotNull String name) {
    final JSExpression source = JSDestructuringUtil.getDestructuringAssignmentSource(node);

    if (source != null) {
      return writeAccess(node, name);
    }

    return isForEachVariableExpression(node, parent) ? writeAccess(parent, name) : readAccess(node, name);
  }

  /**
   * Compares by identity after removing parentheses, so for (x in o) and for ((x) in o) both match
   * x.
   */
  public static boolean isForEachVariableExpression(@NotNull PsiElement node, @Nullable PsiElement parent) {
    return parent instanceof JSForInStatement && JSUtils.unparenthesize(((JSForInStatement)parent).getVariableExpression()) == node;
  }

  @Override
  public void visitJSStatement(JSStatement node) {
    addNode(node);
    super.visitJSStatement(node);
  }

  @Override
  public void visitJSPrefixExpression(JSPrefixExpression node) {
    final IElementType sign = node.getOperationSign();
    if (sign == JSTokenTypes.EXCL && !myConditionTargets.isEmpty()) {
      final ConditionFlow flow = myConditionTargets.peek();
      pushConditionTargets(flow.myFalseInstruction, flow.myTrueInstruction);
      super.visitJSPrefixExpression(node);
      popConditionTargets();
      return;
    }
    super.visitJSPrefixExpression(node);
    // The operand has already produced its read; for ++ or -- on a narrowable reference a
    // read-write access is added with the whole prefix expression as its element.
    if (sign == JSTokenTypes.PLUSPLUS || sign == JSTokenTypes.MINUSMINUS) {
      final JSExpression expression = node.getExpression();
      if (expression instanceof JSReferenceExpression && JSTypeGuardChecker.isNarrowableReference(expression)) {
        myBuilder.addNodeAndCheckPending(readWriteAccess(node, ((JSReferenceExpression)expression).getReferenceName()));
      }
    }
  }

  @Override
  public void visitJSLabeledStatement(JSLabeledStatement node) {
    final JSStatement statement = node.getStatement();
    if (statement == null) {
      return;
    }

    // Loops and switch statements register break/continue targets under their own statement, and
    // unwrapLabelStatement resolves a labeled break to that inner statement, so no extra target is
    // needed here.
    if (statement instanceof JSLoopStatement || statement instanceof JSSwitchStatement) {
      // processed in visit[statement] itself
      super.visitJSLabeledStatement(node);
      return;
    }

    // Any other labeled statement can only be left with break, so it gets an exit point and no
    // continue target.
    final TransparentInstructionImpl loopOutInstruction = new TransparentInstructionImpl(myBuilder, node, "labeled-out");

    pushBreakContinueFlow(statement, null, loopOutInstruction);
    statement.accept(this);
    popBreakContinueFlow(statement);

    // Placed after the statement so breaks that jumped to it and the normal end of the statement
    // meet at the same node.
    myBuilder.addNodeAndCheckPending(loopOutInstruction);
  }

  @Override
  public void visitJSPostfixExpression(JSPostfixExpression node) {
    super.visitJSPostfixExpression(node);
    final IElementType sign = node.getOperationSign();
    if (sign == JSTokenTypes.PLUSPLUS || sign == JSTokenTypes.MINUSMINUS) {
      final JSExpression expression = node.getExpression();
      if (expression instanceof JSReferenceExpression && JSTypeGuardChecker.isNarrowableReference(expression)) {
        myBuilder.addNodeAndCheckPending(readWriteAccess(node, ((JSReferenceExpression)expression).getReferenceName()));
      }
    }
  }

  @Override
  public void visitJSBinaryExpression(@NotNull JSBinaryExpression node) {
    final IElementType sign = node.getOperationSign();
    final JSExpression lOperand = node.getLOperand();
    final JSExpression rOperand = node.getROperand();

    boolean isOrOr = sign == JSTokenTypes.OROR || sign == JSTokenTypes.QUEST_QUEST;
    boolean isAndAnd = sign == JSTokenTypes.ANDAND;

    // Other binary operators just visit their operands left then right; no node is emitted for the
    // operator itself.
    if (!isOrOr && !isAndAnd) {
      if (lOperand != null) lOperand.accept(this);
      if (rOperand != null) rOperand.accept(this);
      return;
    }

    // A logical expression used as a value, such as x = a && b, has no enclosing condition
    // targets, so both outcomes join a detached exit node that is placed afterwards and becomes
    // the end of flow.
    if (isTopLevelBinaryExpression(node)) {
      final DetachedInstructionImpl exitCondition = new DetachedInstructionImpl(node);
      processLogicalExpression(node, exitCondition, exitCondition, isAndAnd);
      exitCondition.addToInstructions(myBuilder);
      myBuilder.prevInstruction = exitCondition;
      return;
    }

    // Here the expression sits in a statement condition or inside another logical expression, so
    // an enclosing processCondition has already pushed the targets it must feed.
    final ConditionFlow elements = myConditionTargets.peek();
    Instruction trueTarget = elements.myTrueInstruction;
    Instruction falseTarget = elements.myFalseInstruction;

    processLogicalExpression(node, trueTarget, falseTarget, isAndAnd);
  }

  /**
   * For a && b the left operand goes to the branch instruction when true and straight to
   * falseTarget when false; for a || b it goes straight to trueTarget when true and to the branch
   * when false. The right operand is then evaluated from the branch and decides both targets.
   */
  private void processLogicalExpression(@NotNull JSBinaryExpression expression, @NotNull Instruction trueTarget,
                                        @NotNull Instruction falseTarget, boolean isAndAnd) {
    final JSExpression left = expression.getLOperand();

    JSBranchInstruction branch;
    if (isAndAnd) {
      branch = new JSBranchInstruction(expression, JSBranchInstruction.BranchOwner.LOGICAL_EXPRESSION, true, JSConditionInstruction.ConditionState.UNKNOWN);
      processCondition(left, branch, falseTarget);
    }
    else {
      branch = new JSBranchInstruction(expression, JSBranchInstruction.BranchOwner.LOGICAL_EXPRESSION, false, JSConditionInstruction.ConditionState.UNKNOWN);
      processCondition(left, trueTarget, branch);
    }

    // The branch instruction is placed only after the left operand's edges to it exist, and
    // becomes the start of the right operand's flow.
    branch.addToInstructions(myBuilder);
    myBuilder.prevInstruction = branch;

    processCondition(expression.getROperand(), trueTarget, falseTarget);
  }

  /**
   * Each pending edge is taken out and either connected to both given nodes, when its scope lies
   * inside scope, or put back unchanged; this lets exits left open while evaluating a condition
   * reach both of its outcomes.
   */
  public void connectPendingToNodes(@NotNull final PsiElement scope,
                                    @NotNull final Instruction firstNode,
                                    @NotNull final Instruction secondNode) {
    myBuilder.processPending((pendingScope, pendingInstruction) -> {
      if (pendingScope != null && PsiTreeUtil.isAncestor(scope, pendingScope, false)) {
        myBuilder.addEdge(pendingInstruction, firstNode);
        myBuilder.addEdge(pendingInstruction, secondNode);
      }
      else {
        myBuilder.addPendingEdge(pendingScope, pendingInstruction);
      }
    });
  }

  /**
   * Visits a condition expression with its targets pushed, then connects its result to trueTarget
   * and falseTarget.
   */
  private void processCondition(@Nullable JSExpression expression,
                                @NotNull Instruction trueTarget,
                                @NotNull Instruction falseTarget) {
    pushConditionTargets(trueTarget, falseTarget);
    if (expression != null) expression.accept(this);
    popConditionTargets();

    // A missing condition, as in for (;;), is treated as always true: flow goes only to trueTarget
    // and falseTarget gets no edge from here.
    if (expression == null) {
      Instruction prevInstruction = myBuilder.prevInstruction;
      if (prevInstruction != null) myBuilder.addEdge(prevInstruction, trueTarget);
      myBuilder.checkPending(trueTarget);
      return;
    }

    // Logical expressions already wired their operands to the targets through
    // processLogicalExpression, so no extra condition instructions are needed.
    if (isLogicalExpression(expression)) return;

    // Constant folding is tried only for literals and binary expressions; 1 < 2 folds to true and
    // gives CONDITION_ALWAYS_TRUE, while a fold to a number or null gives UNKNOWN.
    Object value = expression instanceof JSLiteralExpression || expression instanceof JSBinaryExpression
                   ? ExpressionUtil.computeConstantExpression(expression)
                   : null;
    JSConditionInstruction.ConditionState state = value instanceof Boolean
                                                  ? (boolean)(Boolean)value
                                                    ? JSConditionInstruction.ConditionState.CONDITION_ALWAYS_TRUE
                                                    : JSConditionInstruction.ConditionState.CONDITION_ALWAYS_FALSE
                                                  : JSConditionInstruction.ConditionState.UNKNOWN;
    JSConditionInstruction trueCondition = new JSConditionInstruction(expression, true, state);
    JSConditionInstruction falseCondition = new JSConditionInstruction(expression, false, state);

    // Exits left pending inside the expression, for example from a nested conditional expression,
    // must reach both outcomes of the condition.
    connectPendingToNodes(expression, trueCondition, falseCondition);

    // prevInstruction is null when the condition is unreachable; the condition instructions are
    // still placed but get no incoming edge.
    Instruction prevInstruction = myBuilder.prevInstruction;
    if (prevInstruction != null) {
      myBuilder.addEdge(prevInstruction, trueCondition);
      myBuilder.addEdge(prevInstruction, falseCondition);
    }

    trueCondition.addToInstructions(myBuilder);
    falseCondition.addToInstructions(myBuilder);

    myBuilder.addEdge(trueCondition, trueTarget);
    myBuilder.addEdge(falseCondition, falseTarget);
  }


  /**
   * Climbs past parentheses and '!' wrappers; for if (!(a || b)) it stops at the if statement
   * whose condition is the negation, so the expression is not top level, while in x = a || b the
   * assignment parent makes it top level.
   */
  private static boolean isTopLevelBinaryExpression(@NotNull JSExpression expression) {
    PsiElement parent = expression.getParent();
    PsiElement currentExpression = expression;
    while (parent instanceof JSParenthesizedExpression || isExclExpression(parent)) {
      currentExpression = parent;
      parent = parent.getParent();
    }

    return !isStatementCondition(parent, currentExpression) && !isLogicalExpression(parent);
  }

  /**
   * True only when currentElement is exactly the condition of a condition owner such as an if or
   * loop; a null parent is never a statement condition.
   */
  private static boolean isStatementCondition(@Nullable PsiElement parent, @Nullable PsiElement currentElement) {
    if (parent == null) return false;

    PsiElement parentCondition = null;
    if (parent instanceof JSConditionOwner) {
      parentCondition = ((JSConditionOwner)parent).getCondition();
    }
    return parentCondition == currentElement;
  }

  /**
   * Unwraps parentheses and '!' repeatedly and decides on the first other element: only '||', '??'
   * and '&&' binary expressions count, and a null inner expression ends the loop with false.
   */
  private static boolean isLogicalExpression(@NotNull PsiElement expression) {
    while (expression != null) {
      if (expression instanceof JSParenthesizedExpression) {
        expression = ((JSParenthesizedExpression)expression).getInnerExpression();
        continue;
      }

      final boolean exclExpression = isExclExpression(expression);

      if (exclExpression) {
        expression = ((JSPrefixExpression)expression).getExpression();
        continue;
      }


      if (!(expression instanceof JSBinaryExpression)) break;

      final JSBinaryExpression binaryExpression = (JSBinaryExpression)expression;
      final IElementType sign = binaryExpression.getOperationSign();

      return sign == JSTokenTypes.OROR || sign == JSTokenTypes.QUEST_QUEST || sign == JSTokenTypes.ANDAND;
    }

    return false;
  }

  private static boolean isExclExpression(@NotNull PsiElement expression) {
    return expression instanceof JSPrefixExpression && ((JSPrefixExpression)expression).getOperationSign() == JSTokenTypes.EXCL;
  }

  @Override
  public void visitJSVariable(final JSVariable node) {
    String variableName = node.getName();
    if (variableName != null) {
      Instruction instruction = writeAccess(node, variableName);
      myBuilder.addNodeAndCheckPending(instruction);
    }
    super.visitJSVariable(node);
  }

  /**
   * Type annotations produce no instructions, and their children are not visited.
   */
  public void visitJSTypeDeclaration(JSTypeDeclaration type) {
  }

  @Override
  public void visitJSForStatement(@NotNull JSForStatement forStatement) {
    myBuilder.startNode(forStatement);

    JSExpression initialization = forStatement.getInitialization();
    JSElement varDeclaration = forStatement.getVarDeclaration();
    if (initialization != null) {
      initialization.accept(this);
    }
    else if (varDeclaration != null) {
      varDeclaration.accept(this);
    }

    JSExpression condition = forStatement.getCondition();

    final JSConditionInstruction.ConditionState state = evaluateCondition(condition);

    final JSLoopJunctionInstruction loopBeginInstruction = new JSLoopJunctionInstruction(forStatement);
    final TransparentInstructionImpl loopContinueInstruction = new TransparentInstructionImpl(myBuilder, forStatement, "for-continue");
    final TransparentInstructionImpl loopOutInstruction = new TransparentInstructionImpl(myBuilder, forStatement, "for-out");

    pushBreakContinueFlow(forStatement, loopContinueInstruction, loopOutInstruction);
    // The junction is reached first from the initialization; the back edge to it is added later by
    // jump.
    loopBeginInstruction.addNodeAndMarkRegularPred(myBuilder);
    DetachedInstructionImpl conditionTrue = new JSBranchInstruction(forStatement, JSBranchInstruction.BranchOwner.FOR, true, state);
    DetachedInstructionImpl conditionFalse = null;
    if (condition != null) {
      conditionFalse = new JSBranchInstruction(forStatement, JSBranchInstruction.BranchOwner.FOR, false, state);
      processCondition(condition, conditionTrue, conditionFalse);
      myBuilder.prevInstruction = conditionTrue;
      conditionTrue.addToInstructions(myBuilder);
    } else {
      conditionTrue.addNode(myBuilder);
    }
    final JSStatement body = forStatement.getBody();
    if (body != null) {
      body.accept(this);
    }
    // The break/continue target is removed before the update is visited, since the update is
    // outside the body.
    popBreakContinueFlow(forStatement);

    myBuilder.addNodeAndCheckPending(loopContinueInstruction);
    JSExpression update = forStatement.getUpdate();
    if (update != null) update.accept(this);
    jump(loopBeginInstruction);

    // The false branch is placed after the back jump, and flow restarts from it toward the exit.
    if (conditionFalse != null) {
      myBuilder.prevInstruction = conditionFalse;
      conditionFalse.addToInstructions(myBuilder);
    }
    myBuilder.addNodeAndCheckPending(loopOutInstruction);
  }

  @Override
  public void visitJSForInStatement(@NotNull JSForInStatement forInStatement) {
    myBuilder.startNode(forInStatement);

    final JSLoopJunctionInstruction loopStartInstruction = new JSLoopJunctionInstruction(forInStatement);
    final TransparentInstructionImpl loopOutInstruction = new TransparentInstructionImpl(myBuilder, forInStatement, "for-of(in)-exit-point");

    pushBreakContinueFlow(forInStatement, loopStartInstruction, loopOutInstruction);

    final JSExpression expression = forInStatement.getCollectionExpression();
    if (expression != null) {
      expression.accept(this);
    }

    loopStartInstruction.addNodeAndMarkRegularPred(myBuilder);
    jump(loopOutInstruction);

    // Resets flow to the junction because the jump to the exit ended the current flow.
    myBuilder.prevInstruction = loopStartInstruction;
    final JSVarStatement statement = forInStatement.getDeclarationStatement();
    if (statement != null) {
      statement.accept(this);
    }
    else {
      JSExpression variableExpression = forInStatement.getVariableExpression();
      if (variableExpression != null) {
        variableExpression.accept(this);
      }
    }

    final JSStatement body = forInStatement.getBody();
    if (body != null) {
      body.accept(this);
    }
    jump(loopStartInstruction);
    myBuilder.addNodeAndCheckPending(loopOutInstruction);
    popBreakContinueFlow(forInStatement);
  }

  @Override
  public void visitJSWhileStatement(@NotNull JSWhileStatement whileStatement) {
    final JSLoopJunctionInstruction loopStartInstruction = new JSLoopJunctionInstruction(whileStatement);
    loopStartInstruction.addNodeAndMarkRegularPred(myBuilder);

    final TransparentInstructionImpl loopOutInstruction = new TransparentInstructionImpl(myBuilder, whileStatement, "while-exit-point");

    pushBreakContinueFlow(whileStatement, loopStartInstruction, loopOutInstruction);

    final JSExpression condition = whileStatement.getCondition();

    final JSConditionInstruction.ConditionState state = evaluateCondition(condition);

    DetachedInstructionImpl conditionTrue = new JSBranchInstruction(whileStatement, JSBranchInstruction.BranchOwner.WHILE, true, state);
    DetachedInstructionImpl conditionFalse = new JSBranchInstruction(whileStatement, JSBranchInstruction.BranchOwner.WHILE, false, state);

    processCondition(condition, conditionTrue, conditionFalse);
    conditionTrue.addToInstructions(myBuilder);
    myBuilder.prevInstruction = conditionTrue;

    final JSStatement body = whileStatement.getBody();
    if (body != null) {
      body.accept(this);
    }
    jump(loopStartInstruction);

    // The false branch is placed after the back jump and leads to the exit, where breaks also
    // arrive.
    conditionFalse.addToInstructions(myBuilder);
    myBuilder.prevInstruction = conditionFalse;
    myBuilder.addNodeAndCheckPending(loopOutInstruction);

    popBreakContinueFlow(whileStatement);
  }

  @Override
  public void visitJSDoWhileStatement(final JSDoWhileStatement doWhileStatement) {
    final JSLoopJunctionInstruction conditionCheckInstruction = new JSLoopJunctionInstruction(doWhileStatement);

    final TransparentInstructionImpl loopOutInstruction = new TransparentInstructionImpl(myBuilder, doWhileStatement, "do-while-exit-point");

    pushBreakContinueFlow(doWhileStatement, conditionCheckInstruction, loopOutInstruction);

    Instruction startLoopInstruction = addNode(doWhileStatement);
    JSStatement body = doWhileStatement.getBody();
    if (body != null) {
      body.accept(this);
    }

    conditionCheckInstruction.addNodeAndMarkRegularPred(myBuilder);

    JSExpression condition = doWhileStatement.getCondition();
    final JSConditionInstruction.ConditionState state = evaluateCondition(condition);

    DetachedInstructionImpl conditionTrue = new JSBranchInstruction(doWhileStatement, JSBranchInstruction.BranchOwner.WHILE, true, state);
    DetachedInstructionImpl conditionFalse = new JSBranchInstruction(doWhileStatement, JSBranchInstruction.BranchOwner.WHILE, false, state);

    processCondition(condition, conditionTrue, conditionFalse);

    // Exits still pending inside the loop are joined to both outcomes of the condition.
    connectPendingToNodes(doWhileStatement, conditionTrue, conditionFalse);

    myBuilder.prevInstruction = conditionTrue;
    conditionTrue.addToInstructions(myBuilder);
    // The true outcome jumps back to the statement node, so the body runs again.
    jump(startLoopInstruction);

    myBuilder.prevInstruction = conditionFalse;
    conditionFalse.addToInstructions(myBuilder);

    myBuilder.addNodeAndCheckPending(loopOutInstruction);

    popBreakContinueFlow(doWhileStatement);
  }

  @Override
  public void visitJSReturnStatement(JSReturnStatement node) {
    addNode(node);
    final JSExpression expression = node.getExpression();
    if (expression != null) {
      expression.accept(this);
    }
    final TransparentInstruction returnInstruction = myBuilder.startTransparentNode(node, "return");
    final TryFinallyFlow nearestTryWithFinally = findNearestTryWithFinally();
    if (nearestTryWithFinally != null) {
      nearestTryWithFinally.join(returnInstruction, myBuilder);

      // The reversed copy lists try parts outermost first, so the first TryFinallyFlow found is
      // the outermost one.
      final List<TryPartFlow> reverse = ContainerUtil.reverse(new ArrayList<>(myTryTargets));
      for (TryPartFlow flow : reverse) {
        if (flow instanceof TryFinallyFlow) {
          JSFinallyEndInstruction topFinallyEndInstruction = ((TryFinallyFlow)flow).myFinallyEndInstruction;
          boolean hasEdgeToExitPoint = false;
          // Checks for an existing null-scope pending edge so a second return does not park the
          // same finally end twice.
          for (Pair<PsiElement, Instruction> pair : myBuilder.pending) {
            if (pair.first == null && pair.second == topFinallyEndInstruction) {
              hasEdgeToExitPoint = true;
              break;
            }
          }
          if (!hasEdgeToExitPoint) {
            myBuilder.addPendingEdge(null, topFinallyEndInstruction);
          }
          break;
        }
      }
    }
    else {
      // Without a finally block a return leaves the scope directly; catch-only try statements do
      // not intercept it.
      myBuilder.addPendingEdge(null, returnInstruction);
    }
    // Code after a return is unreachable from it.
    myBuilder.flowAbrupted();
  }

  public void visitJSBreakStatement(@NotNull JSBreakStatement node) {
    // The break node is emitted first, so it is the instruction that later edges leave from.
    Instruction instruction = addNode(node);

    // A labeled break resolves to the labeled statement, which is unwrapped once to match the key
    // that loops and switches registered.
    JSStatement statementToBreak = unwrapLabelStatement(node.getStatementToBreak());
    if (statementToBreak != null) {
      BreakContinueFlow flow = myJumpTargets.get(statementToBreak);
      if (flow != null) {
        jumpBreakOrContinue(statementToBreak, instruction, flow.endInstruction);
      }
    }
  }

  public void visitJSContinueStatement(@NotNull JSContinueStatement node) {
    Instruction instruction = addNode(node);

    JSStatement statement = unwrapLabelStatement(node.getStatementToContinue());
    if (statement != null) {
      BreakContinueFlow flow = myJumpTargets.get(statement);
      // Continue adds an edge only for targets with a continue instruction, which excludes switch
      // and labeled non-loop statements.
      if (flow != null && flow.continueInstruction != null) {
        jumpBreakOrContinue(statement, instruction, flow.continueInstruction);
      }
    }
  }

  @Nullable
  private static JSStatement unwrapLabelStatement(@Nullable JSStatement statementToBreak) {
    if (statementToBreak instanceof JSLabeledStatement) {
      statementToBreak = ((JSLabeledStatement)statementToBreak).getStatement();
    }
    return statementToBreak;
  }

  @Override
  public void visitJSThrowExpression(JSThrowExpression node) {
    if (PsiTreeUtil.getParentOfType(node, JSParameter.class, true, JSFunction.class) != null) {
      super.visitJSThrowExpression(node);
      return;
    }
    addNode(node);
    addThrowVertex(node, node.getExpression());
  }

  @Override
  public void visitJSThrowStatement(JSThrowStatement node) {
    addNode(node);
    addThrowVertex(node, node.getExpression());
  }

  /**
   * The innermost try part receives the throw: if it holds catches, every catch entry; if it is a
   * finally, the finally entry. With no try around, the throw is parked for the scope exit, and
   * the current flow ends in every case.
   */
  private void addThrowVertex(@NotNull PsiElement node, @Nullable JSExpression expression) {
    if (expression != null) {
      expression.accept(this);
    }
    final TransparentInstruction throwInstruction = myBuilder.startTransparentNode(node, "return");
    if (myTryTargets.isEmpty()) {
      myBuilder.addPendingEdge(null, throwInstruction);
    }
    else {
      final TryPartFlow target = myTryTargets.peek();
      target.join(throwInstruction, myBuilder);
    }
    myBuilder.flowAbrupted();
  }

  /**
   * The jump goes through finally only when the nearest finally belongs to a try statement inside
   * owner; for for (;;) { try { break; } finally { F } } the break enters F and the end of the
   * outermost such finally is linked to the loop exit. When the try lies outside owner, the jump
   * is a direct edge.
   */
  private void jumpBreakOrContinue(@NotNull PsiElement owner, @NotNull Instruction currentInstruction, @NotNull Instruction endInstruction) {
    final TryFinallyFlow withFinally = findNearestTryWithFinally();
    if (withFinally != null && PsiTreeUtil.isAncestor(owner, withFinally.myTryStatement, true)) {
      final JSFinallyEntryInstruction finallyEntryInstruction = withFinally.myFinallyEntryInstruction;
      myBuilder.addEdge(currentInstruction, finallyEntryInstruction);

      final ArrayList<TryPartFlow> targets = new ArrayList<>(myTryTargets);
      final List<TryPartFlow> reversedTargets = ContainerUtil.reverse(targets);
      // Reversed order is outermost first, so the finally end linked here is the last finally run
      // before leaving owner.
      for (TryPartFlow flow : reversedTargets) {
        if (flow instanceof TryFinallyFlow && PsiTreeUtil.isAncestor(owner, flow.myTryStatement, true)) {
          myBuilder.addEdge(((TryFinallyFlow)flow).myFinallyEndInstruction, endInstruction);
          break;
        }
      }
    }
    else {
      myBuilder.addEdge(currentInstruction, endInstruction);
    }
    myBuilder.flowAbrupted();
  }

  @Override
  public void visitJSSwitchStatement(@NotNull JSSwitchStatement switchStatement) {
    addNode(switchStatement);

    TransparentInstructionImpl switchOutInstruction = new TransparentInstructionImpl(myBuilder, switchStatement, "switch-exit-point");

    pushBreakContinueFlow(switchStatement, null, switchOutInstruction);

    JSExpression expression = switchStatement.getSwitchExpression();
    JSCaseClause[] clauses = switchStatement.getCaseClauses();
    if (expression != null) {
      expression.accept(this);
    }

    // The transparent switch-start node follows the switch expression and is where the first case
    // condition begins.
    myBuilder.startTransparentNode(switchStatement, "switch-start");

    Instruction prevCaseStatements = null;
    Instruction prevCaseCondition = null;

    for (int i = 0; i < clauses.length; i++) {
      JSCaseClause clause = clauses[i];
      // Resets flow to the previous case condition, since the previous clause's statements left
      // prevInstruction at the end of its block.
      if (prevCaseCondition != null) myBuilder.prevInstruction = prevCaseCondition;
      addNode(clause);

      JSExpression caseExpression = clause.getCaseExpression();
      if (caseExpression != null) {
        caseExpression.accept(this);
      }

      Instruction currentCaseCondition = myBuilder.startTransparentNode(clause, "after-case-condition");

      // before statements
      JSCaseBlockInstruction startStatements = new JSCaseBlockInstruction(clause, i);
      startStatements.addToInstructions(myBuilder);

      if (prevCaseStatements != null) myBuilder.addEdge(prevCaseStatements, startStatements);
      myBuilder.addEdge(currentCaseCondition, startStatements);
      myBuilder.prevInstruction = startStatements;

      // visit statements
      JSSourceElement[] statements = clause.getStatementListItems();
      for (JSSourceElement statement : statements) {
        statement.accept(this);
      }

      // after statements
      if (myBuilder.prevInstruction == null) {
        prevCaseStatements = null;
      }
      else {
        JSCaseBlockEndInstruction caseEnd = new JSCaseBlockEndInstruction(myBuilder, startStatements);
        myBuilder.addNode(caseEnd);
        prevCaseStatements = caseEnd;
      }
      prevCaseCondition = currentCaseCondition;
    }

    // Breaks added direct edges to this exit; flow arriving from the last block end also joins
    // here.
    myBuilder.addNodeAndCheckPending(switchOutInstruction);

    if (prevCaseCondition != null) {
      // no clause matched: flow goes from the last case condition to the switch exit
      boolean hasDefault = clauses[clauses.length - 1].isDefault();
      if (!hasDefault) {
        JSCaseBlockInstruction fakeNoMatchCase = new JSCaseBlockInstruction(switchStatement, -1);
        fakeNoMatchCase.addToInstructions(myBuilder);
        myBuilder.addEdge(prevCaseCondition, fakeNoMatchCase);
        myBuilder.addEdge(fakeNoMatchCase, switchOutInstruction);
      }
    }

    popBreakContinueFlow(switchStatement);
  }

  @Override
  public void visitJSTryStatement(@NotNull JSTryStatement node) {
    Instruction startTryInstruction = addNode(node);

    JSStatement statement = node.getStatement();
    if (statement == null) {
      super.visitJSTryStatement(node);
      return;
    }

    JSStatement finallyStatement = node.getFinallyStatement();
    JSFinallyEntryInstruction startFinallyInstruction = finallyStatement == null ? null : new JSFinallyEntryInstruction(node);
    JSFinallyEndInstruction endFinallyInstruction = finallyStatement == null ? null : new JSFinallyEndInstruction(finallyStatement);

    // The finally part is pushed before the catch part, so within the try block throws reach the
    // catches first, while returns and breaks look for the finally.
    if (startFinallyInstruction != null) {
      myTryTargets.push(new TryFinallyFlow(node, startFinallyInstruction, endFinallyInstruction));
    }

    final JSCatchBlock[] blocks = node.getAllCatchBlocks();
    final List<JSCatchEntryInstruction> catchEntries = ContainerUtil.map(blocks, JSCatchEntryInstruction::new);

    if (catchEntries.size() > 0) {
      myTryTargets.push(new TryCatchFlow(node, catchEntries));
    }

    // The try block is visited with both parts active; try-end marks its normal completion.
    statement.accept(this);

    TransparentInstructionImpl endTryInstruction = new TransparentInstructionImpl(myBuilder, node, "try-end");
    myBuilder.addNodeAndCheckPending(endTryInstruction);

    if (catchEntries.size() > 0) {
      // The catch part is popped before the catch blocks are visited, so a throw inside a catch
      // block goes to the finally or to an outer handler.
      myTryTargets.pop();

      TransparentInstructionImpl endCatchInstruction = new TransparentInstructionImpl(myBuilder, node, "catches-end");
      for (int i = 0; i < blocks.length; i++) {
        JSCatchBlock block = blocks[i];
        JSCatchEntryInstruction startCatchInstruction = catchEntries.get(i);
        startCatchInstruction.addToInstructions(myBuilder);

        // Each catch is reachable from the try start, covering a throw before any statement, and
        // from try-end below, so every point in between is covered.
        myBuilder.addEdge(startTryInstruction, startCatchInstruction);

        myBuilder.prevInstruction = startCatchInstruction;

        block.accept(this);

        myBuilder.addEdge(myBuilder.prevInstruction, endCatchInstruction);
        myBuilder.addEdge(endTryInstruction, startCatchInstruction);

        // Pending exits from this catch block are joined to the common end of the catches.
        myBuilder.checkPending(endCatchInstruction);
      }
      myBuilder.addNodeAndCheckPending(endCatchInstruction);

      // catches-end is parked with the first catch block as scope, so it links to the next later
      // instruction outside that block.
      myBuilder.addPendingEdge(blocks[0], endCatchInstruction);
    }

    if (startFinallyInstruction != null) {
      myTryTargets.pop();

      // The finally block is entered from the try start when there are no catches, otherwise from
      // each catch entry, and always from try-end.
      if (catchEntries.isEmpty()) {
        myBuilder.addEdge(startTryInstruction, startFinallyInstruction);
      }
      else {
        for (JSCatchEntryInstruction entry : catchEntries) {
          myBuilder.addEdge(entry, startFinallyInstruction);
        }
      }
      myBuilder.addEdge(endTryInstruction, startFinallyInstruction);

      startFinallyInstruction.addNode(myBuilder);

      finallyStatement.accept(this);

      // With this try's finally part already popped, a remaining finally part belongs to an
      // enclosing try, and the end of this finally is chained into it.
      endFinallyInstruction.addTransparentNode(myBuilder);

      TryFinallyFlow parentTry = findNearestTryWithFinally();
      boolean hasParentHandler = false;
      if (parentTry != null) {
        myBuilder.addEdge(endFinallyInstruction, parentTry.myFinallyEntryInstruction);
        hasParentHandler = true;
      }

      // A try without catches lets the exception leave the finally block toward the nearest
      // enclosing catch, if there is one.
      if (catchEntries.size() == 0) {
        TryCatchFlow catchBlock = findNearestTryWithCatch();
        if (catchBlock != null) {
          hasParentHandler = true;
          catchBlock.join(endFinallyInstruction, myBuilder);
        }
      }

      // With no enclosing handler the end of the finally block is parked with a null scope, so it
      // waits for the scope exit.
      if (!hasParentHandler) {
        myBuilder.addPendingEdge(null, endFinallyInstruction);
      }
    }
    else {
      // Without finally, try-end is parked with the try block as scope and links to the next later
      // instruction outside that block.
      myBuilder.addPendingEdge(statement, endTryInstruction);
    }
  }

  @Nullable
  private TryFinallyFlow findNearestTryWithFinally() {
    for (TryPartFlow target : myTryTargets) {
      if (target instanceof TryFinallyFlow) return (TryFinallyFlow)target;
    }
    return null;
  }

  public void visitJSFunctionProperty(final JSFunctionProperty functionProperty) {
    // A function property is modelled as a function declaration, reachable from the scope entry.
    visitJSFunctionDeclaration(functionProperty);
  }

  @Nullable
  private TryCatchFlow findNearestTryWithCatch() {
    for (TryPartFlow target : myTryTargets) {
      if (target instanceof TryCatchFlow && ((TryCatchFlow)target).myCatchEntries.size() > 0) {
        return (TryCatchFlow)target;
      }
    }
    return null;
  }

  @Override
  public void visitJSCallExpression(final JSCallExpression node) {
    super.visitJSCallExpression(node);

    JSExpression expression = node.getMethodExpression();
    if (expression instanceof JSReferenceExpression) {
      final String name = ((JSReferenceExpression)expression).getReferenceName();
      if (JSControlFlowTypeGuard.isPushOrUnshiftName(name) && JSTypeGuardChecker.isNarrowableReference(expression)) {
        final JSArrayModificationInstruction instruction = new JSArrayModificationInstruction(myBuilder, node, expression);
        myBuilder.addNodeAndCheckPending(instruction);
        return;
      }
    }

    final JSCallInstruction instruction = new JSCallInstruction(myBuilder, node);
    myBuilder.addNodeAndCheckPending(instruction);
  }

  @Override
  public void visitJSAssignmentExpression(JSAssignmentExpression node) {
    super.visitJSAssignmentExpression(node);

    final JSDefinitionExpression definitionExpression = node.getDefinitionExpression();
    if (definitionExpression != null) {
      final JSExpression expression = definitionExpression.getExpression();
      if (expression instanceof JSReferenceExpression) {
        String name = definitionExpression.getQualifiedName();
        if (name != null) {
          Instruction instruction = node.getOperationSign() == JSTokenTypes.EQ ? writeAccess(node, name) : readWriteAccess(node, name);
          myBuilder.addNodeAndCheckPending(instruction);

          final PsiElement parent = node.getParent();
          // When the assigned value is used, as in if (x = f()), a read follows the write; it is
          // added with addNode and so does not check pending edges.
          if (isReadParent(node, parent)) {
            myBuilder.addNode(readAccess(node, name));
          }
        }
      }
      else if (expression instanceof JSIndexedPropertyAccessExpression && node.getOperationSign() == JSTokenTypes.EQ) {
        JSExpression qualifier = ((JSIndexedPropertyAccessExpression)expression).getQualifier();

        if (JSTypeGuardChecker.isNarrowableReference(qualifier)) {
          JSIndexedModificationInstruction indexedModificationInstruction = new JSIndexedModificationInstruction(myBuilder, node, qualifier);
          myBuilder.addNodeAndCheckPending(indexedModificationInstruction);
        }
      }
    }
  }

  /**
   * The value of an assignment is read when its parent is an expression, or when it is the
   * condition of a condition owner or the subject of a switch.
   */
  private static boolean isReadParent(@NotNull JSExpression node, @Nullable PsiElement parent) {
    return parent instanceof JSExpression ||
           parent instanceof JSConditionOwner && ((JSConditionOwner)parent).getCondition() == node ||
           parent instanceof JSSwitchStatement && ((JSSwitchStatement)parent).getSwitchExpression() == node;
  }

  /**
   * All three helpers build the same instruction type and differ only in the access kind; element
   * is the node the access is attached to.
   */
  private Instruction readAccess(@NotNull PsiElement element, @Nullable String name) {
    return new JSReadWriteInstruction(myBuilder, element, ReadWriteAccessDetector.Access.Read, name);
  }

  private Instruction writeAccess(@NotNull PsiElement element, @Nullable String name) {
    return new JSReadWriteInstruction(myBuilder, element, ReadWriteAccessDetector.Access.Write, name);
  }

  private Instruction readWriteAccess(@NotNull PsiElement element, @Nullable String name) {
    return new JSReadWriteInstruction(myBuilder, element, ReadWriteAccessDetector.Access.ReadWrite, name);
  }

  @NotNull
  private Instruction addNode(@NotNull PsiElement node) {
    return myBuilder.startNode(node);
  }

  @NotNull
  private static JSConditionInstruction.ConditionState evaluateCondition(@Nullable JSExpression expression) {
    if (expression == null) {
      return JSConditionInstruction.ConditionState.UNKNOWN;
    }
    expression = JSUtils.unparenthesize(expression);
    if (expression instanceof JSLiteralExpression && ((JSLiteralExpression)expression).isBooleanLiteral()) {
      Object value = ((JSLiteralExpression)expression).getValue();
      return value instanceof Boolean
             ? JSConditionInstruction.ConditionState.toCondition((Boolean)value)
             : JSConditionInstruction.ConditionState.UNKNOWN;
    }
    return JSConditionInstruction.ConditionState.UNKNOWN;
  }
}
