/*
 * Builds and caches control flow per JavaScript execution scope, keyed by the scope element.
 * Building is handed to the dialect-specific handler for the scope, and the result is wrapped in
 * JSControlFlow, which adds a lazily computed set of instructions unreachable from the first one.
 * The cache map sits behind an AtomicReference, so dispose, which is also run on low memory, can
 * swap in an empty map while readers finish with the old one. Any failure other than a
 * ControlFlowException is logged and cached as the shared EMPTY flow.
 */
package com.intellij.lang.javascript.psi.controlflow;

import com.intellij.codeInsight.controlflow.ControlFlow;
import com.intellij.codeInsight.controlflow.ControlFlowUtil;
import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.codeInsight.controlflow.impl.ControlFlowImpl;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.LowMemoryWatcher;
import com.intellij.openapi.util.NotNullFactory;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TIntHashSet;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class JSControlFlowService implements Disposable {
  /**
   * This is a shared flow with no instructions, cached in place of any flow whose building failed.
   */
  public static final JSControlFlow EMPTY = new JSControlFlow(new ControlFlowImpl(Instruction.EMPTY_ARRAY));

  private static final Logger LOGGER = Logger.getInstance(JSControlFlowService.class);

  @NotNull
  public static JSControlFlowService getService(@NotNull Project project) {
    JSControlFlowService service = ServiceManager.getService(project, JSControlFlowService.class);
    // If no registered service is found, a new instance is made per call, so its cache is not
    // shared with later calls.
    if (service == null) {
      service = new JSControlFlowService(project);
    }
    return service;
  }

  @NotNull
  private final AtomicReference<ConcurrentMap<JSElement, JSControlFlow>> myControlFlows;

  public JSControlFlowService(@NotNull final Project project) {
    // Keys are weak and values soft, so entries vanish once the scope element is collected or
    // memory runs short.
    myControlFlows = new AtomicReference<>(ContainerUtil.createConcurrentWeakKeySoftValueMap());
    LowMemoryWatcher.register(this::dispose, project);
  }

  @NotNull
  public JSControlFlow getControlFlow(@NotNull JSElement scope) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    ConcurrentMap<JSElement, JSControlFlow> map = myControlFlows.get();
    JSControlFlow controlFlow = map.get(scope);
    // A failed build is cached as EMPTY too, so it is not retried until resetFlow or dispose drops
    // it.
    if (controlFlow != null) return controlFlow;
    try {
      controlFlow = new JSControlFlow(JSDialectSpecificHandlersFactory.forElement(scope).getControlFlow(scope));
    }
    catch (Exception e) {
      // A ControlFlowException must propagate unlogged; nothing is cached for the scope in that
      // case.
      if (e instanceof ControlFlowException) throw e;
      LOGGER.error(e.getMessage(), e, scope.getText());
      controlFlow = EMPTY;
    }

    // If two threads build the same scope at once, the first entry stored stays in the map, but
    // each caller returns the flow it built itself.
    map.putIfAbsent(scope, controlFlow);
    return controlFlow;
  }

  public void resetFlow(@NotNull final JSElement scope) {
    ConcurrentMap<JSElement, JSControlFlow> map = myControlFlows.get();
    map.remove(scope);
  }

  @Override
  public void dispose() {
    ConcurrentMap<JSElement, JSControlFlow> controlFlowMap = myControlFlows.get();
    // The map is replaced only if it is still the one just read, so a concurrent dispose does not
    // get overwritten.
    myControlFlows.compareAndSet(controlFlowMap, ContainerUtil.createConcurrentWeakKeySoftValueMap());
  }

  public static boolean isControlFlowScope(@NotNull PsiElement currentElement) {
    return currentElement instanceof JSExecutionScope;
  }


  public static final class JSControlFlow implements ControlFlow {
    @NotNull
    private final ControlFlow myFlow;
    /**
     * The unreachable set is built once, on the first isCFUnreachable call, and reused afterwards.
     */
    private final AtomicNotNullLazyValue<TIntHashSet> myUnreachable = AtomicNotNullLazyValue.createValue(new NotNullFactory<TIntHashSet>() {
      @NotNull
      @Override
      public TIntHashSet create() {
        return getCFUnreachableInstructions(myFlow);
      }
    });

    public JSControlFlow(@NotNull ControlFlow flow) {
      myFlow = flow;
    }

    @NotNull
    @Override
    public Instruction[] getInstructions() {
      return myFlow.getInstructions();
    }

    public boolean isCFUnreachable(@NotNull Instruction instruction) {
      TIntHashSet unreachable = myUnreachable.getValue();
      return unreachable.contains(instruction.num());
    }
  }

  // Collects the numbers of instructions not reachable from the first instruction
  @NotNull
  private static TIntHashSet getCFUnreachableInstructions(@NotNull ControlFlow flow) {
    Instruction[] instructions = flow.getInstructions();
    // A flow of two or fewer instructions is treated as fully reachable, and no traversal is done.
    if (instructions.length <= 2) {
      return new TIntHashSet();
    }

    TIntHashSet reachable = new TIntHashSet();
    // This walks forward from index 0 and returns NEXT at each step so the whole reachable part is
    // visited.
    ControlFlowUtil.iterate(0, instructions, instruction -> {
      reachable.add(instruction.num());
      return ControlFlowUtil.Operation.NEXT;
    }, false);

    if (reachable.size() == instructions.length) {
      return new TIntHashSet();
    }

    TIntHashSet unreachable = new TIntHashSet();
    // This step relies on instruction numbers matching array indices. For example, with five
    // instructions and {0,1,2,4} reached, the result is {3}.
    for (int i = 0; i < instructions.length; i++) {
      if (!reachable.contains(i)) {
        unreachable.add(i);
      }
    }
    return unreachable;
  }
}
