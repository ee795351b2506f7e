/*
 * Collects the functions visible in a class and its hierarchy, keyed by name. It keeps at most two
 * functions per name and at most one per function kind, such as a getter and a setter.
 * collectAllVisibleClassFunctions feeds add from a resolve walk over the class. The finders, the
 * removal method and getFunctions then read or edit the same map in first-insertion order.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFunctionCollector {
  /**
   * Each value is either a single JSFunction or a two-element JSFunction array of different kinds,
   * and every method here handles both shapes.
   */
  private final Map<String, Object> functions = new LinkedHashMap<>();

  @NotNull
  public static JSFunctionCollector collectAllVisibleClassFunctions(@NotNull final JSClass jsClass,
                                                                    @Nullable JSFunctionCollector _functions,
                                                                    @Nullable Predicate<? super JSFunction> filter) {
    // An existing collector can be passed in to gather functions from several classes; otherwise a
    // new one is created.
    final JSFunctionCollector functions = _functions != null ? _functions : new JSFunctionCollector();

    // Declarations are walked including the hierarchy; execute returns true in every case, so
    // processing never stops early.
    jsClass.processDeclarations(new ResolveProcessor(null) {
      {
        setToProcessHierarchy(true);
        setLocalResolve(true);
        setSkipImplicitDeclarations(true);
      }

      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        if (element instanceof JSFunction) {
          final JSFunction function = (JSFunction)element;

          // Constructors, functions the filter rejects and TypeScript overload declarations are
          // left out, so none of them takes a name's slot.
          if (function.isConstructor()) return true;
          if (filter != null && !filter.test(function)) return true;
          if (function instanceof TypeScriptFunction && ((TypeScriptFunction)function).isOverloadDeclaration()) return true;

          functions.add(function);
        }
        return true;
      }
    }, ResolveState.initial(), jsClass, jsClass);
    return functions;
  }

  @Nullable
  public JSFunction findFunctionWithTheSameKind(final String name, final JSFunction.FunctionKind kind) {
    Object candidate = functions.get(name);
    if (candidate instanceof JSFunction) {
      // A single stored function of another kind yields null.
      return ((JSFunction)candidate).getKind() == kind ? (JSFunction) candidate : null;
    } else if (candidate instanceof JSFunction[]) {
      JSFunction[] jsFunctions = (JSFunction[]) candidate;
      for(JSFunction fun:jsFunctions) {
        if (fun.getKind() == kind) return fun;
      }
    }
    return null;
  }

  public void add(@NotNull final JSFunction function) {
    final String s = function.getName();

    final Object functionValue = functions.get(s);
    // The first function seen for a name and kind wins. A second function of a different kind
    // turns the entry into a pair, so a getter then a setter for x gives [getter, setter]. A
    // same-kind duplicate is ignored, and so is any third function once a pair exists.
    if (functionValue == null) {
      functions.put(s, function);
    }
    else if (functionValue instanceof JSFunction) {
      JSFunction oldFunction = (JSFunction) functionValue;

      if (findFunctionWithTheSameKind(s,function.getKind()) == null) {
        functions.put(s, new JSFunction[] {oldFunction, function});
      }
    }
  }

  public void removeFunctionByNameAndKind(String name, JSFunction.FunctionKind kind) {
    final Object o = functions.get(name);
    if (o instanceof JSFunction && ((JSFunction) o).getKind() == kind) functions.remove(name);
    else if (o instanceof JSFunction[]) {
      // For a pair, index 1 is kept when index 0 has the given kind, and index 0 is kept
      // otherwise, turning the entry back into a single function.
      final JSFunction[] functions = (JSFunction[])o;
      this.functions.put(name, functions[0].getKind() == kind ? functions[1]:functions[0]);
    }
  }

  @NotNull
  public Collection<JSFunction> getFunctions() {
    final List<JSFunction> result = new ArrayList<>();

    for(Map.Entry<String, Object> entry:functions.entrySet()) {
      final Object value = entry.getValue();
      // Pairs are flattened in stored order, older first, so the result follows the order in which
      // names were first added.
      if (value instanceof JSFunction[]) ContainerUtil.addAll(result, (JSFunction[])value);
      else {
        result.add((JSFunction) value);
      }
    }
    return result;
  }

  public boolean hasFunctionWithTheSameKind(String name, JSFunction.FunctionKind kind) {
    return findFunctionWithTheSameKind(name, kind) != null;
  }
}
