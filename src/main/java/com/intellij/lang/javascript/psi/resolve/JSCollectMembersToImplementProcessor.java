package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Collects the interface members a class must implement and hands them to a subclass. The outer
 * processor walks the class hierarchy without members. On reaching a class it feeds each
 * implemented interface's declarations into one lazily created sink processor, which skips
 * constructors and Object methods and filters fields. The collected results go to processMembers,
 * and the sink behind them comes from createResultSink.
 */
public abstract class JSCollectMembersToImplementProcessor extends ResolveProcessor {
  /**
   * When true, later interfaces are still scanned after one interface walk returns false.
   */
  private final boolean myProcessAll;
  /**
   * Built on first use from createResultSink and kept for the life of this processor, so every
   * visited class feeds the same sink.
   */
  private final NotNullLazyValue<SinkResolveProcessor<?>> myInterfacesProcessor = new NotNullLazyValue<SinkResolveProcessor<?>>() {
    @NotNull
    @Override
    protected SinkResolveProcessor<?> compute() {
      return createProcessor(createResultSink());
    }
  };

  public JSCollectMembersToImplementProcessor(PsiElement context, boolean processAll) {
    super(null, context);
    myProcessAll = processAll;
    // The walk covers the hierarchy but not members, so execute receives classes and chooses the
    // interfaces to scan itself.
    setToSkipClassDeclarationsOnce(true);
    setToProcessHierarchy(true);
    setToProcessMembers(false);
    setTypeContext(true);
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    if (element instanceof JSClass) {
      JSClass jsClass = (JSClass)element;
      if (!shouldProcessClass(jsClass)) {
        // A rejecting subclass hook stops the whole walk, not just this class.
        return false;
      }

      final SinkResolveProcessor<?> interfacesProcessor = myInterfacesProcessor.getValue();
      // Interfaces a JSClassBase declares implicitly are skipped; other class kinds skip none.
      final Collection<JSClass> toRemove =
        element instanceof JSClassBase ? ((JSClassBase)element).getImplicitlyDeclaredInterfaces() : Collections.emptyList();
      for (JSClass implementedInterface : jsClass.getImplementedInterfaces()) {
        // Interfaces the place is not allowed to implement are ignored.
        if (JSClassUtils.isAllowImplementation(implementedInterface, place)) {
          if (!toRemove.contains(implementedInterface)) {
            boolean next = implementedInterface
              .processDeclarations(interfacesProcessor, ResolveState.initial(), implementedInterface, implementedInterface);
            // Without myProcessAll, a false from one interface's walk stops the remaining
            // interfaces.
            if (!next && !myProcessAll) {
              break;
            }
          }
        }
      }

      List<PsiElement> result = interfacesProcessor.getResults();

      // Non-null results are handed over and end the walk; with none, TypeScript classes let the
      // walk continue while other dialects stop it.
      if (result != null){
        processMembers(result);
        return false;
      } else {
        return DialectDetector.isTypeScript(jsClass);
      }
    }
    return true;
  }

  protected boolean shouldProcessClass(@NotNull final JSClass jsClass) {
    return true;
  }

  @NotNull
  private SinkResolveProcessor<ResultSink> createProcessor(@NotNull final ResultSink sink) {
    return new SinkResolveProcessor<ResultSink>(sink) {
      {
        // The interface walk follows super-interfaces but leaves out implicit declarations.
        setToProcessHierarchy(true);
        setSkipImplicitDeclarations(true);
      }

      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        if (element instanceof JSFunction) {
          JSClass memberContainingClass = JSUtils.getMemberContainingClass(element);
          // Methods declared on Object and any constructor are passed over without being recorded,
          // since they need no implementation.
          if (memberContainingClass != null && "Object".equals(memberContainingClass.getQualifiedName()) ||
              ((JSFunction)element).isConstructor()) {
            return true;
          }
        }
        else if (element instanceof JSField) {
          // Fields are filtered only when resolving from a function: a non-accessor function
          // records the field through its function-typed type element and ignores other fields,
          // while accessor places and non-function places record the field itself.
          if (place instanceof JSFunction) {
            final PsiElement type = ((JSTypeDeclarationOwner)element).getTypeElement();

            if (!JSPsiImplUtils.isGetterOrSetter(((JSFunction)place))) {
              // a field of function type is matched as that function
              return !(type instanceof JSFunction) || super.execute(type, state);
            }
          }
        }
        else {
          // Elements that are neither functions nor fields are ignored.
          return true;
        }
        return super.execute(element, state);
      }
    };
  }

  /**
   * Receives the sink's results for the first class whose interface walk yields a non-null result.
   */
  protected abstract void processMembers(@NotNull List<? extends PsiElement> elements);

  /**
   * Called once, when the shared sink processor is first needed.
   */
  @NotNull
  protected abstract ResultSink createResultSink();
}
