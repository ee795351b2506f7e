/*
 * Builds a tree of JSTypeOperation objects that describes how the type of one JavaScript or
 * TypeScript reference is narrowed at its point of use, by walking the control-flow graph backward
 * from that reference's instruction. The public entry point locates the reference's instruction
 * and calls getTypeAtFlowNode. That walk follows single-predecessor chains, merges at join points,
 * and turns conditions, switch case blocks, assignments, reads and array mutations into narrowing
 * operations. For some function expressions and other non-final scopes, it continues into the
 * enclosing scope's flow. A per-instance memo map, a loop stack and a depth counter are shared by
 * every recursive call of one instance. Subclasses supply narrowing for call expressions, the `in`
 * operator and discriminant containment checks.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.codeInsight.controlflow.ControlFlowUtil;
import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSConstStatusOwner;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSQualifiedExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.controlflow.JSControlFlowService;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSCallInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSCaseBlockInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSConditionInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSEntryPointInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSInstructionWithReachability;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSLoopJunctionInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSModificationInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSReadWriteInstruction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.guard.operations.JSCompositeOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JSDeclaredTypeOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JSDecoratorsOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JSEmptyOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JSMergeOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JSNarrowTypeByArrayMutationOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JSNarrowTypeByEqualityOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JSNarrowTypeByInstanceOfOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JSNarrowTypeBySwitchDiscriminantOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JSNarrowTypeBySwitchOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JSNarrowTypeByTruthinessOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JSNarrowTypeByTypeofOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JSNarrowTypeByTypeofSwitchOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JSTypeOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JSUnionOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.TypeScriptNarrowTypeByAssignmentOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.TypeScriptNarrowTypeByDiscriminantEqualityOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.TypeScriptNarrowTypeByDiscriminantTruthinessOperation;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instance state is held in plain HashMap and ArrayDeque fields, so the caches fill up across
 * calls on one instance. Subclasses must implement createNarrowByCallExpressionOperation,
 * createNarrowTypeByInKeywordOperation and containsMatchingReferenceDiscriminantCandidate. The
 * other protected narrowing methods can be overridden to change how an individual operation is
 * built.
 */
public abstract class JSControlFlowTypeGuard {
  private static final Logger LOGGER = Logger.getInstance(JSControlFlowTypeGuard.class);

  /**
   * Maximum nesting of getPrevFlowType calls. When a call would be the 101st nested one, it
   * returns DECLARED_TYPE instead of recursing further.
   */
  private static final int CF_DEPTH_LIMIT = 100;

  /**
   * When true, any call instruction met while walking backward ends the walk. The flow type before
   * the call is then returned with its decorators cleared. Computed once in the constructor by
   * shouldResetDecoratorsOnAssignments.
   */
  private final boolean myResetDecoratorsOnAnyCall;
  /**
   * Current nesting depth of getPrevFlowType. It is incremented on entry and decremented in a
   * finally block, so it stays balanced even when cancellation throws.
   */
  private final AtomicInteger myDepth = new AtomicInteger();
  /**
   * Loop junctions whose type is currently being computed. Reaching one of them again from inside
   * its own body yields NO_OPERATION instead of recursing forever.
   */
  private final ArrayDeque<Instruction> myLoopStack = new ArrayDeque<>();
  /**
   * Nearest enclosing execution scope of the reference. It is null when a class is met first or
   * when there is no such scope, and in that case no narrowing is done.
   */
  private final @Nullable JSElement myStartControlFlowScope;
  /**
   * Last element of myAllTopLeftResolvedElements, or null when the list is empty.
   * isMatchingReference uses it as the resolve result of the top-left reference, so that reference
   * is not resolved again.
   */
  private final @Nullable PsiElement myTopLeftResolvedElement;
  /**
   * All local, name-based resolve results for the top-left reference.
   * isMatchingReferenceForVariable accepts a variable if it matches any one of them.
   */
  private final @NotNull List<PsiElement> myAllTopLeftResolvedElements;
  protected final @NotNull JSExpression myReference;
  /**
   * Leftmost qualified expression in the qualifier chain. For `a.b.c` it is `a`, and for an
   * unqualified `x` it is the reference itself.
   */
  private final @NotNull JSExpression myTopLeftReference;
  private final boolean myIsTypeScript;
  /**
   * True only for an unqualified reference in TypeScript whose target has an auto-type state.
   * While it is true, DECLARED_TYPE no longer short-circuits the and/or, loop and typeof handling
   * (see isDeclareOperationNoAutoType), and array mutations are tracked.
   */
  private final boolean myPossibleAutoType;

  /**
   * Memo of the computed operation per instruction. Loop junctions are also stored here, first
   * provisionally and then with their final value, by getTypeAtLoop.
   */
  private final Map<Instruction, JSTypeOperation> myCalculatedTypes = new HashMap<>();

  /**
   * The order of these assignments matters. The top-left reference must exist before it is
   * resolved, and both the resolved element and the dialect flag must be set before the
   * decorator-reset flag and the auto-type flag are computed from them.
   */
  protected JSControlFlowTypeGuard(@NotNull JSReferenceExpression reference) {
    myReference = reference;
    myIsTypeScript = DialectDetector.isTypeScript(reference);
    myStartControlFlowScope = getStartControlFlowScope(reference);
    myTopLeftReference = getTopLeftExpression(reference);
    myAllTopLeftResolvedElements = resolveReferenceExpressionLocallyMerged(myTopLeftReference);
    myTopLeftResolvedElement = ContainerUtil.getLastItem(myAllTopLeftResolvedElements);
    // getFirstQualifierName gives the name of the leftmost reference. It returns an empty string
    // when the chain starts with something other than a reference, such as `this`.
    myResetDecoratorsOnAnyCall = shouldResetDecoratorsOnAssignments(myTopLeftResolvedElement, myStartControlFlowScope, reference,
                                                                    getFirstQualifierName(reference));
    myPossibleAutoType = myTopLeftReference == myReference && myIsTypeScript && possibleAutoType(myTopLeftResolvedElement);
  }

  /**
   * Returns true when either flag in the pair from getAutoTypeStates is set. A null target or a
   * null pair gives false.
   */
  private static boolean possibleAutoType(@Nullable PsiElement target) {
    if (target == null) return false;
    Pair<Boolean, Boolean> states = JSTypeGuardUtil.getAutoTypeStates(target);
    return states != null && (states.first || states.second);
  }

  /**
   * Resolve expressions by names without using qualified expressions
   */
  private static @NotNull List<PsiElement> resolveReferenceExpressionLocallyMerged(@Nullable PsiElement referenceExpr) {
    // A non-reference such as `this`, or a reference with an empty name, produces an empty list.
    // Callers that take the last item then receive null.
    if (!(referenceExpr instanceof JSReferenceExpression)) return Collections.emptyList();
    String name = ((JSReferenceExpression)referenceExpr).getReferenceName();
    if (StringUtil.isEmpty(name)) return Collections.emptyList();
    // Resolves by name only, within the local scope chain. Any qualifier is ignored, so `o.x`
    // resolves the same way as a bare `x`.
    return JSStubBasedPsiTreeUtil.resolveLocallyWithMergedResults(name, referenceExpr, false);
  }

  /**
   * Resolve expressions by names without using qualified expressions
   */
  private static @Nullable PsiElement resolveReferenceExpressionLocally(@Nullable PsiElement referenceExpr) {
    return ContainerUtil.getLastItem(resolveReferenceExpressionLocallyMerged(referenceExpr));
  }

  /**
   * Follows getQualifier while it is a JSQualifiedExpression. For `a.b.c` the steps are `a.b.c`,
   * then `a.b`, then `a`, and the loop stops when the qualifier of `a` is null.
   */
  private static @NotNull JSExpression getTopLeftExpression(@NotNull JSReferenceExpression expression) {
    PsiElement qualifier = expression.getQualifier();
    JSQualifiedExpression result = expression;
    while (qualifier instanceof JSQualifiedExpression) {
      result = (JSQualifiedExpression)qualifier;
      qualifier = result.getQualifier();
    }
    return result;
  }

  /**
   * Decides whether calls clear narrowing. A const non-field variable never does. A non-variable
   * target, a qualified reference or a non-local symbol always does. A local variable in the same
   * start scope does only when its name is declared or assigned in nested scopes. For example, a
   * local `let x` in the same function with no nested assignment gives false, while a
   * script-global `var x` gives true.
   */
  private static boolean shouldResetDecoratorsOnAssignments(
    @Nullable PsiElement resolveResult,
    @Nullable PsiElement startControlFlowScope,
    @NotNull JSReferenceExpression reference,
    @NotNull String topName
  ) {
    if (!(resolveResult instanceof JSVariable)) return true;
    if (((JSVariable)resolveResult).isConst() && !(resolveResult instanceof JSField)) return false;
    if (reference.getQualifier() != null) return true;

    if (isLocalSymbol((JSVariable)resolveResult)) {
      ASTNode startNode = startControlFlowScope == null ? null : startControlFlowScope.getNode();
      // Without a composite AST node for the start scope, the nested-scope scan below cannot run,
      // so the method falls back to resetting.
      if (!(startNode instanceof CompositeElement)) return true;

      JSElement variableDefaultScope = getStartControlFlowScope(resolveResult);
      // The comparison is by identity. A variable whose nearest execution scope differs from the
      // reference's scope comes from another scope, and it is treated as resettable.
      if (variableDefaultScope != startControlFlowScope) return true;

      return JSTreeUtil.hasDeclarationOrAssignmentInNestedScopes(((CompositeElement)startNode), topName);
    }

    return true;
  }

  /**
   * Any declaration scope other than a file counts as local. A file-level declaration is local
   * only when the file is an ES6 or CommonJS module. In a plain script, a top-level declaration
   * gives false.
   */
  private static boolean isLocalSymbol(@NotNull JSVariable resolveResult) {
    PsiElement declarationScope = resolveResult.getDeclarationScope();
    if (!(declarationScope instanceof PsiFile)) return true;
    PsiFile containingFile = (PsiFile)declarationScope;
    if (containingFile instanceof JSFile) {
      JSFile.ModuleStatus status = ((JSFile)containingFile).getModuleStatus();
      if (status == JSFile.ModuleStatus.ES6 || status == JSFile.ModuleStatus.COMMONJS) return true;
    }
    return false;
  }

  /** Check for known operations with evolving arrays like push/unshift/length modifications */
  public static boolean isEvolvingArrayOperationTarget(@NotNull JSExpression expression) {
    PsiElement parent = expression.getParent();
    if (parent instanceof JSIndexedPropertyAccessExpression && parent.getParent() instanceof JSDefinitionExpression) {
      return true;
    } else if (expression instanceof JSReferenceExpression && parent instanceof JSReferenceExpression) {
      if (((JSReferenceExpression)parent).getParent() instanceof JSReferenceExpression) return false;
      String name = ((JSReferenceExpression)parent).getName();

      return isPushOrUnshiftName(name) || "length".equals(name);
    }
    return false;
  }

  public static boolean isPushOrUnshiftName(@Nullable String name) {
    return "push".equals(name) || "unshift".equals(name);
  }

  /**
   * All three conditions must hold: a config is present, noImplicitAny is enabled, and the
   * reference and its resolve result are in the same file.
   */
  public static boolean checkUseAutoTypeFromConfig(@NotNull JSReferenceExpression reference, @NotNull PsiElement resolveResult, @Nullable TypeScriptConfig config) {
    return config != null &&
           config.noImplicitAny() &&
           reference.getContainingFile().equals(resolveResult.getContainingFile());
  }

  /**
   * Requires read access. It falls back to DECLARED_TYPE when the reference has no start scope or
   * flow, or when the reference has no instruction in that flow.
   */
  public final @NotNull JSTypeOperation getNarrowedTypeOperations() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    JSControlFlowService.JSControlFlow flow = getStartControlFlow();
    if (flow == null) return JSDeclaredTypeOperation.DECLARED_TYPE;

    Instruction instruction = getControlFlowInstruction(flow, myReference);
    if (instruction == null) return JSDeclaredTypeOperation.DECLARED_TYPE;

    return getTypeAtFlowNode(flow, instruction);
  }

  /**
   * A result of -1 means the flow has no instruction for the element. The debug message includes
   * the element's line number, or -1 when the file has no document, together with the element's
   * class.
   */
  public @Nullable Instruction getControlFlowInstruction(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull PsiElement context) {
    Instruction[] instructions = flow.getInstructions();
    int instructionNum = ControlFlowUtil.findInstructionNumberByElement(instructions, context);
    if (instructionNum == -1) {
      Document document = PsiDocumentManager.getInstance(context.getProject()).getDocument(context.getContainingFile());
      int line = document == null ? -1 : document.getLineNumber(context.getNode().getStartOffset());
      LOGGER.debug(
        "Control flow must contain all semantic elements for correct type inference, line " + line + ", class " + context.getClass());
      return null;
    }
    return instructions[instructionNum];
  }

  private @Nullable JSControlFlowService.JSControlFlow getStartControlFlow() {
    return getControlFlowScope(myStartControlFlowScope);
  }

  /**
   * getContextOfType stops at whichever of the two types it meets first. Finding a class first
   * maps to null, so references at class-member level get no flow.
   */
  private static @Nullable JSElement getStartControlFlowScope(@NotNull PsiElement expr) {
    JSElement element = PsiTreeUtil.getContextOfType(expr, JSExecutionScope.class, JSClass.class);
    if (element != null && element instanceof JSClass) element = null;
    return element;
  }

  public @Nullable JSControlFlowService.JSControlFlow getControlFlowScope(@Nullable JSElement element) {
    if (element != null && !(element instanceof JSClass)) {
      return JSControlFlowService.getService(myReference.getProject()).getControlFlow(element);
    }
    return null;
  }

  /**
   * Loop junctions are routed to getTypeAtLoop, which manages its own caching through the loop
   * stack. Every other instruction is computed once and then served from myCalculatedTypes.
   */
  private @NotNull JSTypeOperation getTypeAtFlowNode(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull Instruction top) {
    ProgressManager.checkCanceled();
    JSTypeOperation result;
    if (top instanceof JSLoopJunctionInstruction) {
      result = getTypeAtLoop(flow, (JSLoopJunctionInstruction)top);
    } else {
      result = myCalculatedTypes.get(top);
      if (result == null) {
        result = getTypeAtFlowNodeImpl(flow, top);
        myCalculatedTypes.put(top, result);
      }
    }
    return result;
  }

  /**
   * Walks backward while each instruction has exactly one predecessor, and stops at the first
   * instruction that decides the result. The checks run in a fixed order: entry point, call reset,
   * read/write, array mutation, case block, condition, loop junction. No predecessors gives
   * DECLARED_TYPE, and several predecessors are merged through getPrevFlowType. Meeting an
   * instruction a second time also gives DECLARED_TYPE.
   */
  private @NotNull JSTypeOperation getTypeAtFlowNodeImpl(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull Instruction top) {
    Set<Instruction> visited = new HashSet<>();
    Instruction flowNode = top;
    Collection<Instruction> antecedents;
    while (flowNode != null) {
      if (!visited.add(flowNode)) {
        return JSDeclaredTypeOperation.DECLARED_TYPE;
      }

      if (flowNode instanceof JSEntryPointInstruction) {
        PsiElement scope = ((JSEntryPointInstruction)flowNode).getScope();
        // At the entry of a non-final scope, an unqualified reference keeps narrowing from the
        // enclosing scope, with decorators cleared. Qualified references stop here and get
        // DECLARED_TYPE.
        if (!isFinalScope(scope) && (
          myReference instanceof JSReferenceExpression && ((JSReferenceExpression)myReference).getQualifier() == null ||
          !(myReference instanceof JSReferenceExpression) && !(myReference instanceof JSThisExpression)
        )) {
          return JSDecoratorsOperation.create(getTypeAtParentScope(scope), Collections.emptySet());
        }
        break;
      }

      // This check comes before the read/write check, so a call on the path resets narrowing even
      // when the call itself does not touch the reference.
      if (myResetDecoratorsOnAnyCall && flowNode instanceof JSCallInstruction) {
        return JSDecoratorsOperation.create(getPrevFlowType(flow, flowNode), Collections.emptySet());
      }

      if (flowNode instanceof JSReadWriteInstruction) {
        // A null result means the instruction does not concern this reference, and the walk
        // continues to its predecessor.
        JSTypeOperation type = getTypeAtFlowReadWrite(flow, (JSReadWriteInstruction)flowNode);
        if (type != null) return type;
      }

      if (flowNode instanceof JSModificationInstruction) {
        JSTypeOperation type = getTypeAtFlowArrayMutation(flow, (JSModificationInstruction)flowNode);
        if (type != null) return type;
      }

      if (flowNode instanceof JSCaseBlockInstruction) {
        return getTypeAtCaseBlock(flow, (JSCaseBlockInstruction)flowNode);
      }

      if (flowNode instanceof JSConditionInstruction) {
        return getTypeAtFlowCondition(flow, (JSConditionInstruction)flowNode);
      }

      if (flowNode instanceof JSLoopJunctionInstruction) {
        return getTypeAtLoop(flow, (JSLoopJunctionInstruction)flowNode);
      }

      antecedents = flowNode.allPred();
      int antecedentsSize = antecedents.size();
      // Zero predecessors ends the walk with DECLARED_TYPE. Several predecessors are handed to
      // getPrevFlowType, which merges their types.
      if (antecedentsSize == 0) break;
      if (antecedentsSize > 1) {
        return getPrevFlowType(flow, flowNode);
      }
      flowNode = antecedents.iterator().next();
    }
    return JSDeclaredTypeOperation.DECLARED_TYPE;
  }

  /**
   * A final scope ends the backward walk at its entry point. A non-final scope lets the walk
   * continue in the enclosing flow through getTypeAtParentScope.
   */
  protected boolean isFinalScope(@NotNull PsiElement scope) {
    return scope instanceof JSFile ||
           scope instanceof TypeScriptModule ||
           ES6PsiUtil.isEmbeddedModule(scope) ||
           scope instanceof JSFunction && isFinalFunctionScope(((JSFunction)scope));
  }

  /**
   * Function declarations are always final. A function expression is not final when it is
   * immediately invoked, or when the top-left target is const. It is also not final when the
   * target is a parameter never assigned anywhere in its declaring function. So in `function f(p)
   * { if (p) g(function () { p.length }) }` the inner `p` keeps the outer narrowing. Other cases
   * are final.
   */
  private boolean isFinalFunctionScope(@NotNull JSFunction function) {
    if (!(function instanceof JSFunctionExpression)) return true;

    if (JSPsiImplUtils.isIIFE(function)) return false;

    if (myTopLeftResolvedElement instanceof JSConstStatusOwner && ((JSConstStatusOwner)myTopLeftResolvedElement).isConst()) {
      return false;
    }
    else if (myTopLeftResolvedElement instanceof JSParameter) {
      String paramName = ((JSParameter)myTopLeftResolvedElement).getName();
      JSFunction declaringFunction = ((JSParameter)myTopLeftResolvedElement).getDeclaringFunction();
      ASTNode declarationNode = declaringFunction != null ? declaringFunction.getNode() : null;
      // When the parameter has no name or its function has no composite node, the assignment check
      // is skipped and the scope stays final.
      if (declarationNode instanceof CompositeElement && paramName != null) {
        JSTreeUtil.JSScopeDeclarationsAndAssignments scopeDeclarationsAndAssignments =
          JSTreeUtil.getDeclarationsAndAssignmentsInScope(paramName, ((CompositeElement)declarationNode));
        if (!scopeDeclarationsAndAssignments.hasAssignments()) return false;
      }
    }

    return true;
  }

  /**
   * A junction already on the stack yields its cached value or NO_OPERATION, which stops the
   * recursion on back edges. The loop's entry predecessors are evaluated first. If that result is
   * not a plain declared type, it is cached provisionally so that back edges resolve to it. It is
   * then unioned with the types from the jump predecessors. The final value is cached after the
   * junction is popped.
   */
  private @NotNull JSTypeOperation getTypeAtLoop(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull JSLoopJunctionInstruction loopInstruction) {
    JSTypeOperation currentValue = myCalculatedTypes.get(loopInstruction);

    if (myLoopStack.contains(loopInstruction) || currentValue != null) return currentValue == null ? JSEmptyOperation.NO_OPERATION : currentValue;
    myLoopStack.push(loopInstruction);

    JSTypeOperation result = getRegularPredTypes(flow, loopInstruction.getRegularPred());

    // If the entry type is already the plain declared type, the jump predecessors are skipped and
    // that type is returned as it is.
    if (!isDeclareOperationNoAutoType(result)) {
      myCalculatedTypes.put(loopInstruction, result);
      Collection<Instruction> continues = loopInstruction.getJumpPred();
      if (!continues.isEmpty()) {
        result = JSUnionOperation.create(result, getPrevFlowTypeForInstructions(flow, continues), true);
      }
    }

    myLoopStack.pop();
    myCalculatedTypes.put(loopInstruction, result);

    return result;
  }

  private @NotNull JSTypeOperation getRegularPredTypes(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull Collection<Instruction> regularPreds) {
    // With no regular predecessor, the type falls back to DECLARED_TYPE.
    return regularPreds.size() <= 0 ? JSDeclaredTypeOperation.DECLARED_TYPE : getPrevFlowTypeForInstructions(flow, regularPreds);
  }

  private @Nullable JSTypeOperation getTypeAtFlowReadWrite(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull JSReadWriteInstruction instruction) {
    ReadWriteAccessDetector.Access access = instruction.getAccess();
    // Write and ReadWrite accesses both go to the assignment handling. There, ReadWrite continues
    // from the previous flow type.
    if (access == ReadWriteAccessDetector.Access.Read) return getTypeAtFlowRead(flow, instruction);
    return getTypeAtFlowAssignment(flow, instruction, access);
  }

  /**
   * A matching reference used as the direct qualifier of a property access implies that the value
   * was not null or undefined. Accessing a property of either of those throws, so control could
   * not have continued. So after `x.foo;`, a later `x` gets a NOTNULL_NOTUNDEFINED decorator.
   * Other reads return null, and the walk continues past them.
   */
  private @Nullable JSTypeOperation getTypeAtFlowRead(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull JSReadWriteInstruction instruction) {
    PsiElement element = instruction.getElement();
    if (element == myReference || !(element instanceof JSReferenceExpression)) return null;
    PsiElement parent = element.getParent();
    if (!(parent instanceof JSReferenceExpression) || ((JSReferenceExpression)parent).getQualifier() != element) return null;
    if (isMatchingReference(myReference, element)) {
      JSTypeOperation prev = getPrevFlowType(flow, instruction);
      return JSDecoratorsOperation.create(prev, JSTypeGuardChecker.NOTNULL_NOTUNDEFINED);
    }
    return null;
  }

  /**
   * The last argument is true when the branch implies equality. For `x === null` on the true
   * branch it is `false != true`, which gives true. For `x !== null` on the true branch it is
   * `true != true`, which gives false. If myReference lies inside the compared operand, prev is
   * returned unchanged.
   */
  protected @NotNull JSTypeOperation narrowTypeByEquality(@NotNull JSTypeOperation prev, @NotNull IElementType operSign, @NotNull JSExpression operand, boolean assumeTrue) {
    return PsiTreeUtil.isAncestor(operand, myReference, false)
           ? prev
           : new JSNarrowTypeByEqualityOperation(prev, operSign, operand, JSTypeGuardChecker.isNegativeSign(operSign) != assumeTrue);
  }

  /**
   * On the true branch, both operands held, so they narrow in sequence from left to right. On the
   * false branch, either the left operand failed, or the left held and the right failed, and the
   * two cases are unioned. If the left-false result is the plain declared type, it is returned
   * without considering the right operand.
   */
  private @NotNull JSTypeOperation narrowTypeByAnd(@NotNull JSTypeOperation prevOperation, @NotNull JSBinaryExpression expr, boolean assumeTrue) {
    if (assumeTrue) {
      JSTypeOperation lOperand = narrowTypeOperation(prevOperation, expr.getLOperand(), true);
      return narrowTypeOperation(lOperand, expr.getROperand(), true);
    }
    JSTypeOperation leftFalse = narrowTypeOperation(prevOperation, expr.getLOperand(), false);
    if (isDeclareOperationNoAutoType(leftFalse)) return leftFalse;
    JSTypeOperation leftTrueRightFalse = narrowTypeOperation(narrowTypeOperation(prevOperation, expr.getLOperand(), true), expr.getROperand(), false);
    return JSUnionOperation.create(leftFalse, leftTrueRightFalse, false);
  }

  /**
   * This mirrors narrowTypeByAnd. On the true branch, either the left held, or the left failed and
   * the right held, and these are unioned. On the false branch, both failed, so they narrow in
   * sequence.
   */
  private @NotNull JSTypeOperation narrowTypeByOr(@NotNull JSTypeOperation prevOperation, @NotNull JSBinaryExpression expr, boolean assumeTrue) {
    if (assumeTrue) {
      JSTypeOperation leftTrue = narrowTypeOperation(prevOperation, expr.getLOperand(), true);
      if (isDeclareOperationNoAutoType(leftTrue)) {
        return leftTrue;
      }

      JSTypeOperation leftFalseRightTrue = narrowTypeOperation(narrowTypeOperation(prevOperation, expr.getLOperand(), false), expr.getROperand(), true);
      return JSUnionOperation.create(leftTrue, leftFalseRightTrue, false);
    }
    return narrowTypeOperation(narrowTypeOperation(prevOperation, expr.getLOperand(), false), expr.getROperand(), false);
  }

  /**
   * Identity check against the shared DECLARED_TYPE instance. It is always false when the
   * reference may have an auto type, so callers then keep building operations instead of
   * short-circuiting.
   */
  private boolean isDeclareOperationNoAutoType(JSTypeOperation operation) {
    return operation == JSDeclaredTypeOperation.DECLARED_TYPE && !myPossibleAutoType;
  }

  /**
   * The base implementation ignores assumeTrue and the operator, and only checks whether the
   * candidate has the form `ref.prop`.
   */
  protected boolean isMatchingReferenceDiscriminantByEqualityCandidate(@Nullable PsiElement discriminantCandidate,
                                                                       boolean assumeTrue,
                                                                       @NotNull IElementType operSign) {
    return isMatchingReferenceDiscriminantCandidate(discriminantCandidate);
  }

  /**
   * Only the left operand of `x instanceof C` can narrow. If the left operand is instead one of
   * the reference's qualifiers, for example `a instanceof C` while typing `a.b`, the narrowing is
   * dropped to DECLARED_TYPE. A missing right operand leaves the operation unchanged.
   */
  private @NotNull JSTypeOperation narrowTypeByInstanceof(@NotNull JSTypeOperation operation, @NotNull JSBinaryExpression expr, boolean assumeTrue) {
    JSExpression lOperand = JSTypeGuardUtil.getReferenceCandidate(expr.getLOperand());
    if (lOperand == null) return operation;

    if (!isMatchingReference(myReference, lOperand)) {
      return containsMatchingReference(myReference, lOperand) ? JSDeclaredTypeOperation.DECLARED_TYPE : operation;
    }

    JSExpression rOperand = expr.getROperand();
    return rOperand != null ? new JSNarrowTypeByInstanceOfOperation(operation, rOperand, assumeTrue) : operation;
  }

  /**
   * start and end are indices into the switch's case clauses. When there are no clauses, or end
   * exceeds the clause count, the operation is returned unchanged. The three handled discriminant
   * forms are `switch (x)`, `switch (x.kind)` and `switch (typeof x)`. Any other discriminant
   * leaves the type unchanged.
   */
  protected final @NotNull JSTypeOperation getTypeAtSwitchClause(@NotNull JSTypeOperation typeOperation, @NotNull JSSwitchStatement switchStatement, int start, int end) {
    JSCaseClause[] clauses = switchStatement.getCaseClauses();
    if (clauses.length == 0 || clauses.length < end) return typeOperation;

    JSExpression caseExpression = switchStatement.getSwitchExpression();

    if (isMatchingReference(myReference, caseExpression)) {
      return new JSNarrowTypeBySwitchDiscriminantOperation(typeOperation, switchStatement, start, end);
    }
    else if (caseExpression instanceof JSReferenceExpression && isMatchingReferenceDiscriminantCandidate(caseExpression)) {
      return new JSNarrowTypeBySwitchOperation(typeOperation, switchStatement, ((JSReferenceExpression)caseExpression), start, end);
    }
    else if (caseExpression instanceof JSPrefixExpression) {
      JSPrefixExpression prefixExpression = ((JSPrefixExpression)caseExpression);
      JSExpression subject = prefixExpression.getExpression();
      if (prefixExpression.getOperationSign() == JSTokenTypes.TYPEOF_KEYWORD && isMatchingReference(myReference, subject)) {
        return JSNarrowTypeByTypeofSwitchOperation.create(typeOperation, switchStatement, start, end);
      }
    }

    return typeOperation;
  }

  protected @NotNull JSTypeOperation narrowByCallExpression(@NotNull JSTypeOperation prev, @NotNull JSCallExpression call, boolean assumeTrue) {
    return createNarrowByCallExpressionOperation(prev, call, assumeTrue);
  }

  protected @NotNull abstract JSTypeOperation createNarrowByCallExpressionOperation(@NotNull JSTypeOperation prev, @NotNull JSCallExpression call, boolean assumeTrue);

  /**
   * NO_OPERATION, which comes from an unfinished loop, is passed through untouched. Parentheses
   * are unwrapped and `!` flips assumeTrue before recursing. So `!(x)` on its true branch becomes
   * a falsy-truthiness check on `x`. Condition kinds not listed here leave the operation
   * unchanged.
   */
  protected final @NotNull JSTypeOperation narrowTypeOperation(@NotNull JSTypeOperation prevOperation, @Nullable JSExpression condition, boolean assumeTrue) {
    ProgressManager.checkCanceled();
    if (prevOperation == JSEmptyOperation.NO_OPERATION) return prevOperation;
    if (condition instanceof JSSuperExpression || condition instanceof JSThisExpression || condition instanceof JSReferenceExpression) {
      return narrowTypeByTruthiness(prevOperation, condition, assumeTrue);
    }

    if (condition instanceof JSCallExpression) {
      return narrowByCallExpression(prevOperation, ((JSCallExpression)condition), assumeTrue);
    }
    else if (condition instanceof JSParenthesizedExpression) {
      return narrowTypeOperation(prevOperation, ((JSParenthesizedExpression)condition).getInnerExpression(), assumeTrue);
    }
    else if (condition instanceof JSBinaryExpression) {
      return narrowTypeByBinaryExpression(prevOperation, (JSBinaryExpression)condition, assumeTrue);
    }
    else if (condition instanceof JSPrefixExpression && ((JSPrefixExpression)condition).getOperationSign() == JSTokenTypes.EXCL) {
      return narrowTypeOperation(prevOperation, ((JSPrefixExpression)condition).getExpression(), !assumeTrue);
    }
    return prevOperation;
  }

  protected JSTypeOperation createNarrowTypeByTruthinessOperation(@NotNull JSTypeOperation prev, boolean assumeTrue) {
    return new JSNarrowTypeByTruthinessOperation(prev, assumeTrue);
  }

  /**
   * A discriminant without a reference name cannot be narrowed, so prev is returned.
   */
  protected @NotNull JSTypeOperation createNarrowTypeByDiscriminantTruthinessOperation(@NotNull JSTypeOperation prev,
                                                                                                   @NotNull JSReferenceExpression discriminantObjectCandidate,
                                                                                                   boolean assumeTrue) {
    String name = discriminantObjectCandidate.getReferenceName();
    if (name == null) {
      return prev;
    }

    return new TypeScriptNarrowTypeByDiscriminantTruthinessOperation(prev, name, assumeTrue);
  }

  /**
   * `x` itself narrows by truthiness, and `x.kind` narrows by discriminant truthiness. Any other
   * condition that the subclass reports as containing a discriminant candidate gives
   * DECLARED_TYPE. Everything else leaves prev unchanged.
   */
  private @NotNull JSTypeOperation narrowTypeByTruthiness(@NotNull JSTypeOperation prev, @Nullable JSExpression condition, boolean assumeTrue) {
    if (condition == null) return prev;

    if (isMatchingReference(myReference, condition)) {
      return createNarrowTypeByTruthinessOperation(prev, assumeTrue);
    }
    else if (condition instanceof JSReferenceExpression && isMatchingReferenceDiscriminantByTruthinessCandidate(condition)) {
      return createNarrowTypeByDiscriminantTruthinessOperation(prev, ((JSReferenceExpression)condition), assumeTrue);
    }
    else if (containsMatchingReferenceDiscriminantCandidate(myReference, condition)) {
      return JSDeclaredTypeOperation.DECLARED_TYPE;
    }
    return prev;
  }

  protected abstract boolean containsMatchingReferenceDiscriminantCandidate(@Nullable PsiElement myReference, @Nullable PsiElement condition);

  protected boolean isMatchingReferenceDiscriminantByTruthinessCandidate(@Nullable PsiElement condition) {
    return isMatchingReferenceDiscriminantCandidate(condition);
  }

  /**
   * Accepts only named references that have a qualifier matching myReference. For example,
   * `x.kind` is accepted while typing `x`, but `x` and `y.kind` are not.
   */
  protected boolean isMatchingReferenceDiscriminantCandidate(@Nullable PsiElement element) {
    if (!(element instanceof JSReferenceExpression)) return false;
    if (((JSReferenceExpression)element).getReferenceName() == null) return false;
    JSExpression qualifier = ((JSReferenceExpression)element).getQualifier();
    if (qualifier == null) return false;

    return isMatchingReference(myReference, qualifier);
  }

  @Contract("_,null -> false")
  protected final boolean containsMatchingReference(@Nullable PsiElement ref, @Nullable PsiElement candidate) {
    PsiElement current = ref;
    while (isPropertyAccessExpression(current)) {
      current = ((JSReferenceExpression)current).getQualifier();
      if (isMatchingReference(current, candidate)) return true;
    }
    return false;
  }

  /**
   * Assignment and definition wrappers are unwrapped on the candidate side only. Two references
   * match when their names are equal and their qualifiers match recursively. Unqualified
   * references must also resolve locally to the same element, or both must be unresolved in the
   * same file. If the candidate is unqualified but the initial reference is qualified, the result
   * is false. If the candidate is qualified but the initial one is not, the recursive call
   * receives a null initial and also returns false.
   */
  protected final boolean isMatchingReference(@Nullable PsiElement initial, @Nullable PsiElement candidate) {
    if (candidate == null || initial == null) return false;
    if (candidate == initial) return true;

    if (candidate instanceof JSAssignmentExpression) {
      candidate = ((JSAssignmentExpression)candidate).getDefinitionExpression();
    }

    if (candidate instanceof JSDefinitionExpression) {
      candidate = ((JSDefinitionExpression)candidate).getExpression();
    }

    if (initial instanceof JSReferenceExpression && candidate instanceof JSReferenceExpression) {
      String candidateName = ((JSReferenceExpression)candidate).getReferenceName();
      String initialName = ((JSReferenceExpression)initial).getReferenceName();
      if (StringUtil.equals(candidateName, initialName) && candidateName != null && initialName != null) {
        JSExpression candidateQualifier = ((JSReferenceExpression)candidate).getQualifier();
        JSExpression initialQualifier = ((JSReferenceExpression)initial).getQualifier();
        if (candidateQualifier != null) return isMatchingReference(candidateQualifier, initialQualifier);

        if (initialQualifier != null) return false;

        // Should point to the same source element
        PsiElement initialResolved = myTopLeftReference == initial ? myTopLeftResolvedElement : resolveReferenceExpressionLocally(initial);
        PsiElement candidateResolved = myTopLeftReference == candidate ? myTopLeftResolvedElement : resolveReferenceExpressionLocally(candidate);
        if (initialResolved != candidateResolved) return false;
        if (initialResolved == null) {
          return Objects.equals(initial.getContainingFile(), candidate.getContainingFile());
        }
        return true;
      }
      return false;
    }

    // A variable on either side is compared with an unqualified reference of the same name. This
    // lets declarations such as `let x = ...` match later uses of `x`.
    if (initial instanceof JSVariable && candidate instanceof JSReferenceExpression) {
      return isMatchingReferenceForVariable(((JSFieldVariable)initial), (JSReferenceExpression)candidate);
    } else if (initial instanceof JSReferenceExpression && candidate instanceof JSVariable) {
      return isMatchingReferenceForVariable(((JSFieldVariable)candidate), (JSReferenceExpression)initial);
    }

    if (initial instanceof JSThisExpression && candidate instanceof JSThisExpression) return true;
    if (initial instanceof JSSuperExpression && candidate instanceof JSSuperExpression) return true;

    return false;
  }

  /**
   * A qualified candidate never matches a variable. For the top-left reference, any of the merged
   * resolve results is accepted. Any other reference must resolve locally to exactly this
   * variable.
   */
  private boolean isMatchingReferenceForVariable(@NotNull JSFieldVariable initial, @NotNull JSReferenceExpression candidate) {
    JSExpression candidateQualifier = candidate.getQualifier();
    if (candidateQualifier != null) return false;

    String candidateName = candidate.getReferenceName();
    String initialName = initial.getName();
    if (!StringUtil.equals(candidateName, initialName)) return false;

    if (candidate == myTopLeftReference) {
      return myAllTopLeftResolvedElements.contains(initial);
    }
    return initial.equals(resolveReferenceExpressionLocally(candidate));
  }

  private static boolean isPropertyAccessExpression(@Nullable PsiElement element) {
    return element instanceof JSReferenceExpression && ((JSReferenceExpression)element).getQualifier() != null;
  }

  /**
   * `=` narrows by the truthiness of its left side, as in `if (x = f())`. The comma operator uses
   * only its right operand. `'k' in x` requires a non-blank string literal on the left. The
   * equality operators try, in order: typeof against a literal, direct equality, discriminant
   * equality with either operand as the discriminant, and then a DECLARED_TYPE reset if a
   * discriminant candidate is merely contained.
   */
  protected final @NotNull JSTypeOperation narrowTypeByBinaryExpression(@NotNull JSTypeOperation prevOperation, @NotNull JSBinaryExpression expr, boolean assumeTrue) {
    IElementType operSign = expr.getOperationSign();
    if (operSign == null) {
      return prevOperation;
    }

    if (operSign == JSTokenTypes.ANDAND) {
      return narrowTypeByAnd(prevOperation, expr, assumeTrue);
    } else if (operSign == JSTokenTypes.OROR) {
      return narrowTypeByOr(prevOperation, expr, assumeTrue);
    } else if (operSign == JSTokenTypes.EQ) {
      return narrowTypeByTruthiness(prevOperation, expr.getLOperand(), assumeTrue);
    } else if (operSign == JSTokenTypes.INSTANCEOF_KEYWORD) {
      return narrowTypeByInstanceof(prevOperation, expr, assumeTrue);
    } else if (operSign == JSTokenTypes.COMMA) {
      return narrowTypeOperation(prevOperation, expr.getROperand(), assumeTrue);
    } else if (operSign == JSTokenTypes.IN_KEYWORD) {
      JSExpression lOperand = expr.getLOperand();
      JSExpression reference = JSTypeGuardUtil.getReferenceCandidate(expr.getROperand());
      if (lOperand instanceof JSLiteralExpression && ((JSLiteralExpression)lOperand).isStringLiteral() && isMatchingReference(myReference, reference)) {
        String name = ((JSLiteralExpression)lOperand).getStringValue();
        if (!StringUtil.isEmptyOrSpaces(name)) {
          return createNarrowTypeByInKeywordOperation(prevOperation, lOperand, name, assumeTrue);
        }
      }

      return prevOperation;
    } else if (operSign == JSTokenTypes.EQEQ ||
               operSign == JSTokenTypes.NE ||
               operSign == JSTokenTypes.NEQEQ ||
               operSign == JSTokenTypes.EQEQEQ) {
      JSExpression lOperand = JSTypeGuardUtil.getReferenceCandidate(expr.getLOperand());
      JSExpression rOperand = JSTypeGuardUtil.getReferenceCandidate(expr.getROperand());
      if (lOperand == null || rOperand == null) return prevOperation;

      JSPrefixExpression typeOfExpr = JSTypeGuardChecker.getTypeOfPrefixExpression(lOperand);
      if (typeOfExpr != null && JSTypeGuardChecker.isStringLiteralExpression(rOperand)) {
        return narrowTypeByTypeof(prevOperation, typeOfExpr, operSign, ((JSLiteralExpression)rOperand), assumeTrue);
      }

      typeOfExpr = JSTypeGuardChecker.getTypeOfPrefixExpression(rOperand);
      if (typeOfExpr != null && JSTypeGuardChecker.isStringLiteralExpression(lOperand)) {
        return narrowTypeByTypeof(prevOperation, typeOfExpr, operSign, ((JSLiteralExpression)lOperand), assumeTrue);
      }

      if (isMatchingReference(myReference, lOperand)) {
        return narrowTypeByEquality(prevOperation, operSign, rOperand, assumeTrue);
      }
      else if (isMatchingReference(myReference, rOperand)) {
        return narrowTypeByEquality(prevOperation, operSign, lOperand, assumeTrue);
      }
      else if (isMatchingReferenceDiscriminantByEqualityCandidate(lOperand, assumeTrue, operSign)) {
        return narrowTypeByDiscriminantEquality(prevOperation, assumeTrue, operSign, rOperand, lOperand);
      }
      else if (isMatchingReferenceDiscriminantByEqualityCandidate(rOperand, assumeTrue, operSign)) {
        return narrowTypeByDiscriminantEquality(prevOperation, assumeTrue, operSign, lOperand, rOperand);
      }
      else if (containsMatchingReferenceDiscriminantCandidate(myReference, lOperand) ||
               containsMatchingReferenceDiscriminantCandidate(myReference, rOperand)) {
        return JSDeclaredTypeOperation.DECLARED_TYPE;
      }
    }
    return prevOperation;
  }

  @NotNull
  protected abstract JSTypeOperation createNarrowTypeByInKeywordOperation(@NotNull JSTypeOperation prevOperation,
                                                                          @NotNull PsiElement expressionOnLeft,
                                                                          @NotNull String reference,
                                                                          boolean assumeTrue);

  /**
   * The caller passes the discriminant as lOperand even when it appeared on the right, so `"a" ===
   * x.kind` and `x.kind === "a"` both yield property `kind` compared with `"a"`. A non-reference
   * discriminant, a missing compared value or an empty property name leaves prev unchanged.
   */
  @NotNull
  protected JSTypeOperation narrowTypeByDiscriminantEquality(@NotNull JSTypeOperation prev,
                                                             boolean assumeTrue,
                                                             IElementType sign,
                                                             JSExpression rOperand,
                                                             JSExpression lOperand) {
    JSExpression discriminantObjectCandidate = lOperand;
    JSExpression toCheck = rOperand;

    if (!(discriminantObjectCandidate instanceof JSReferenceExpression) || toCheck == null) {
      return prev;
    }
    String propertyName = ((JSReferenceExpression)discriminantObjectCandidate).getReferenceName();
    if (StringUtil.isEmpty(propertyName)) {
      return prev;
    }

    return new TypeScriptNarrowTypeByDiscriminantEqualityOperation(prev, sign, toCheck, propertyName, JSTypeGuardChecker.isNegativeSign(sign) != assumeTrue);
  }

  /**
   * For `typeof x === "string"`, the literal's string value becomes the type name. The final flag
   * follows the same sign and branch rule as in narrowTypeByEquality. If the typeof operand does
   * not match myReference, or the literal is empty, nothing is narrowed.
   */
  protected @NotNull JSTypeOperation narrowTypeByTypeof(@NotNull JSTypeOperation prevOperation,
                                                        @NotNull JSPrefixExpression typeOfExpr,
                                                        @NotNull IElementType operSign,
                                                        @NotNull JSLiteralExpression stringLiteralExpression,
                                                        boolean assumeTrue) {
    JSExpression expression = JSTypeGuardUtil.getReferenceCandidate(typeOfExpr.getExpression());
    if (!isMatchingReference(myReference, expression)) {
      return prevOperation;
    }
    String typeName = stringLiteralExpression.getStringValue();
    if (StringUtil.isEmpty(typeName)) {
      return prevOperation;
    }
    return new JSNarrowTypeByTypeofOperation(prevOperation, typeName, JSTypeGuardChecker.isNegativeSign(operSign) != assumeTrue);
  }

  /**
   * A write to a matching target produces an assignment operation. A write to one of the
   * reference's qualifiers, such as `a = ...` while typing `a.b`, resets the type to
   * DECLARED_TYPE. Any other write returns null, and the walk continues.
   */
  private @Nullable JSTypeOperation getTypeAtFlowAssignment(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull JSReadWriteInstruction instruction, @NotNull ReadWriteAccessDetector.Access access) {
    PsiElement element = instruction.getElement();
    JSElement assignTarget = getAssignTarget(element);

    if (assignTarget == null) return null;

    if (isMatchingReference(myReference, assignTarget)) {
      boolean isDeclaration = element instanceof JSFieldVariable;
      JSExpression initializer = JSTypeGuardUtil.getInitializerExpression(element);

      // A variable declared in a for-in header without an initializer gets its value from the loop
      // itself, so no assignment narrowing is applied.
      if (initializer == null && isDeclaration) {
        PsiElement parent = JSResolveUtil.findParent(element);
        if (parent instanceof JSForInStatement) {
          JSVarStatement declarationStatement = ((JSForInStatement)parent).getDeclarationStatement();
          if (declarationStatement == element.getParent()) {
            return JSDeclaredTypeOperation.DECLARED_TYPE;
          }
        }
      }

      // A function-scoped, non-field variable declaration counts as a redeclaration. A repeated
      // `var x;` without an initializer keeps the earlier value, so the previous flow type is
      // kept.
      boolean isReDeclaration = !(element instanceof JSField)
                                && element instanceof JSVariable
                                && !((JSVariable)element).hasBlockScope();
      JSTypeOperation prevOperation = getPrevInAssignment(flow, instruction, initializer, isDeclaration, isReDeclaration);

      // NO_OPERATION from an unfinished loop is returned as it is, rather than being wrapped in an
      // assignment operation.
      return prevOperation == JSEmptyOperation.NO_OPERATION
             ? prevOperation
             : createNarrowTypeByAssigmentOperation(prevOperation, element, access, initializer, isDeclaration);
    }

    return containsMatchingReference(myReference, element)
           ? JSDeclaredTypeOperation.DECLARED_TYPE
           : null;
  }

  /**
   * A compound access such as `x += 1` continues from the previous flow type. A new declaration,
   * or any write with an initializer, starts from DECLARED_TYPE. A redeclaration without an
   * initializer also continues from the previous flow type, like `var x;` repeated.
   */
  private @NotNull JSTypeOperation getPrevInAssignment(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull JSReadWriteInstruction instruction, @Nullable PsiElement initializer, boolean isDeclaration, boolean isReDeclaration) {
    if (instruction.getAccess() == ReadWriteAccessDetector.Access.ReadWrite) {
      return getPrevFlowType(flow, instruction);
    } else if (isDeclaration && !isReDeclaration || initializer != null) {
      return JSDeclaredTypeOperation.DECLARED_TYPE;
    } else {
      return getPrevFlowType(flow, instruction);
    }
  }

  @NotNull
  protected JSTypeOperation createNarrowTypeByAssigmentOperation(@NotNull JSTypeOperation prev,
                                                                 @NotNull PsiElement assignTarget,
                                                                 @NotNull ReadWriteAccessDetector.Access access,
                                                                 @Nullable JSExpression initializerExpression,
                                                                 boolean isDeclaration) {
    return new TypeScriptNarrowTypeByAssignmentOperation(prev, assignTarget, access, initializerExpression, isDeclaration);
  }

  /**
   * Collects the scope and its ancestors up to the nearest enclosing control-flow scope. A class
   * on the way gives DECLARED_TYPE. The first collected element, innermost first, that has an
   * instruction in the outer flow is typed there. If none has one, the result is DECLARED_TYPE.
   */
  protected @NotNull JSTypeOperation getTypeAtParentScope(@NotNull PsiElement scope) {
    PsiElement fOut = scope.getParent();
    List<PsiElement> allOutIn = ContainerUtil.newArrayList(scope);
    JSElement fOutC = null;
    while (fOut != null) {
      if (fOut instanceof JSClass) {
        return JSDeclaredTypeOperation.DECLARED_TYPE;
      } else if (fOut instanceof JSElement && JSControlFlowService.isControlFlowScope(fOut)) {
        fOutC = (JSElement)fOut;
        break;
      }
      allOutIn.add(fOut);
      fOut = fOut.getParent();
    }

    if (fOutC == null) return JSDeclaredTypeOperation.DECLARED_TYPE;

    JSControlFlowService.JSControlFlow scopeFlow = getControlFlowScope(fOutC);
    if (scopeFlow == null) return JSDeclaredTypeOperation.DECLARED_TYPE;

    Instruction[] scopeInstructions = scopeFlow.getInstructions();

    for (PsiElement out : allOutIn) {
      int outFlow = ControlFlowUtil.findInstructionNumberByElement(scopeInstructions, out);
      if (outFlow != -1) {
        return getTypeAtFlowNode(scopeFlow, scopeInstructions[outFlow]);
      }
    }
    return JSDeclaredTypeOperation.DECLARED_TYPE;
  }

  /**
   * Runs only for TypeScript references that may have an auto type. A push or unshift call records
   * the call. An indexed write such as `arr[i] = v` records the index and the value. Other
   * mutations of the target keep the previous flow type.
   */
  private @Nullable JSTypeOperation getTypeAtFlowArrayMutation(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull JSModificationInstruction instruction) {
    if (!myIsTypeScript || !myPossibleAutoType) return null;

    JSExpression expression = instruction.getExpression();
    JSExpression target = getExpressionForArrayMutation(expression);
    if (!isMatchingReference(myReference, JSTypeGuardUtil.getReferenceCandidate(target))) {
      return null;
    }

    JSTypeOperation prevFlowType = getPrevFlowType(flow, instruction);
    PsiElement element = instruction.getElement();
    if (element == null) return prevFlowType;
    if (element instanceof JSCallExpression) {
      return new JSNarrowTypeByArrayMutationOperation(prevFlowType, ((JSCallExpression)element), null, null);
    } else if (element instanceof JSAssignmentExpression) {
      JSDefinitionExpression defExpr = ((JSAssignmentExpression)element).getDefinitionExpression();
      if (defExpr != null) {
        JSExpression expr = defExpr.getExpression();
        JSExpression initializer = defExpr.getInitializer();
        if (expr instanceof JSIndexedPropertyAccessExpression && initializer != null) {
          JSExpression indexExpression = ((JSIndexedPropertyAccessExpression)expr).getIndexExpression();
          if (indexExpression != null) {
            return new JSNarrowTypeByArrayMutationOperation(prevFlowType, null, indexExpression, initializer);
          }
        }
      }
    }

    return prevFlowType;
  }

  /**
   * For `arr[0]`, the reference `arr` is itself the target, because its parent is the indexed
   * access. For `arr.push`, the target is the qualifier `arr`. Non-reference expressions give
   * null, and that null fails the match check in the caller.
   */
  private static @Nullable JSExpression getExpressionForArrayMutation(@NotNull JSExpression expression) {
    if (expression instanceof JSReferenceExpression) {
      PsiElement parent = expression.getParent();
      if (parent instanceof JSIndexedPropertyAccessExpression) {
        return expression;
      }
      return ((JSReferenceExpression)expression).getQualifier();
    }
    return null;
  }

  /**
   * The range passed on runs from the index of the block where this fall-through run starts to
   * this block's own index. This lets grouped or falling-through cases narrow together.
   */
  private @NotNull JSTypeOperation getTypeAtCaseBlock(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull JSCaseBlockInstruction caseBlock) {
    JSTypeOperation prevOperation = getPrevFlowType(flow, caseBlock);
    JSCaseBlockInstruction startNode = caseBlock.getStartBlock();
    JSSwitchStatement switchStatement = caseBlock.getSwitchStatement();
    if (switchStatement == null) return prevOperation;
    return getTypeAtSwitchClause(prevOperation, switchStatement, startNode.getIndex(), caseBlock.getIndex());
  }

  /**
   * getValue is the branch this instruction represents. For example, it is true for the
   * then-branch of `if (x)`, so `x` is narrowed as truthy.
   */
  private @NotNull JSTypeOperation getTypeAtFlowCondition(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull JSConditionInstruction condition) {
    JSTypeOperation prevOperation = getPrevFlowType(flow, condition);
    boolean assumeTrue = condition.getValue();
    PsiElement element = condition.getElement();
    if (element instanceof JSExpression) {
      return narrowTypeOperation(prevOperation, (JSExpression)element, assumeTrue);
    }
    return prevOperation;
  }

  /**
   * With exactly one predecessor, this recurses directly. Zero or several predecessors go through
   * the merge, and zero predecessors produce a merge of an empty set.
   */
  private @NotNull JSTypeOperation getPrevFlowType(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull Instruction instruction) {
    int depth = myDepth.incrementAndGet();
    try {
      if (depth > CF_DEPTH_LIMIT) return JSDeclaredTypeOperation.DECLARED_TYPE;

      Collection<Instruction> antecedent = instruction.allPred();
      int antecedentSize = antecedent.size();
      if (antecedentSize == 1) {
        return getTypeAtFlowNode(flow, antecedent.iterator().next());
      } else {
        return getPrevFlowTypeForInstructions(flow, antecedent);
      }
    }
    finally {
      myDepth.decrementAndGet();
    }
  }

  /**
   * Unreachable predecessors are left out of the merge. Nested merge operations are flattened into
   * one ordered set. The second argument to JSMergeOperation.create is NO_OPERATION when any
   * reachable predecessor produced NO_OPERATION, and DECLARED_TYPE otherwise.
   */
  private @NotNull JSTypeOperation getPrevFlowTypeForInstructions(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull Collection<Instruction> antecedent) {
    JSTypeOperation operation;
    boolean anyEmpty = false;

    LinkedHashSet<JSTypeOperation> elementary = new LinkedHashSet<>();
    for (Instruction instruction : antecedent) {
      boolean isReachable = !isUnreachableInstruction(flow, instruction);

      if (isReachable) {
        JSTypeOperation instructionOperation = getTypeAtFlowNode(flow, instruction);
        anyEmpty |= (instructionOperation == JSEmptyOperation.NO_OPERATION);
        JSCompositeOperation.addFlat(elementary, instructionOperation, JSMergeOperation.class);
      }
    }
    if (anyEmpty) {
      operation = JSMergeOperation.create(elementary, JSEmptyOperation.NO_OPERATION);
    }
    else {
      operation = JSMergeOperation.create(elementary, JSDeclaredTypeOperation.DECLARED_TYPE);
    }

    return operation;
  }

  /**
   * An instruction counts as unreachable if the flow marks it so, or if it carries its own
   * reachability flag set to false.
   */
  private static boolean isUnreachableInstruction(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull Instruction instruction) {
    return flow.isCFUnreachable(instruction) || instruction instanceof JSInstructionWithReachability && !((JSInstructionWithReachability)instruction).isReachable();
  }

  /**
   * Maps a written element to the expression or variable that receives the value. Parameters
   * return null, so they are never treated as assignments. A for-in statement maps to its
   * unparenthesized loop variable. A reference that is a destructuring target maps to itself.
   */
  @Contract(value = "null -> null")
  private static JSElement getAssignTarget(@Nullable PsiElement element) {
    PsiElement parent = element;
    if (parent instanceof JSAssignmentExpression) {
      parent = ((JSAssignmentExpression)parent).getDefinitionExpression();
    }

    if (parent instanceof JSDefinitionExpression) {
      return ((JSDefinitionExpression)parent).getExpression();
    } else if (parent instanceof JSParameter) {
      return null;
    } else if (parent instanceof JSVariable) {
      return ((JSVariable)parent);
    } else if (parent instanceof JSForInStatement) {
      JSExpression variableExpression = ((JSForInStatement)parent).getVariableExpression();
      return JSUtils.unparenthesize(variableExpression);
    }
    else if (parent instanceof JSReferenceExpression && JSDestructuringUtil.hasDestructuringAssignment(parent)) {
      return ((JSElement)parent);
    }
    return null;
  }

  /**
   * Returns `a` for `a.b.c` and `x` for an unqualified `x`. It returns an empty string when the
   * chain starts with a non-reference qualifier such as `this` in `this.x`, and also when the
   * leftmost name is null.
   */
  static @NotNull String getFirstQualifierName(@NotNull JSReferenceExpression referenceExpr) {
    PsiElement topQualifier = referenceExpr.getQualifier();
    while (topQualifier instanceof JSReferenceExpression) {
      referenceExpr = (JSReferenceExpression)topQualifier;
      topQualifier = referenceExpr.getQualifier();
    }
    return topQualifier == null ? StringUtil.notNullize(referenceExpr.getReferenceName()) : "";
  }
}
