/*
 * Sorts each reference to a class-like function by the expression that encloses it, and either
 * passes it to the processors registered for that position or files it under a named child member.
 * processReferenceRecursively is called once per usage and fills myChildConvertors.
 * formChildConvertors must run after all usages have been seen. It turns each child group that has
 * a recorded constructor assignment into a converter, and reports the usages of the other groups
 * as not converted.
 */
package com.intellij.lang.javascript.refactoring.convertToClass;

import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.PairProcessor;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class ReferenceUnbounder {
  /**
   * Processors are tried in the collection's order for a case, and the first one that returns true
   * ends the search.
   */
  private final MultiMap<Case, PairProcessor<JSReferenceExpression, UsageInfo>> myProcessors;
  /**
   * Keyed by the member name that qualifies the reference; for Foo.Bar the key is "Bar".
   */
  private final Map<String, ChildConvertorHolder> myChildConvertors;

  ReferenceUnbounder(@NotNull MultiMap<Case, PairProcessor<JSReferenceExpression, UsageInfo>> processors) {
    myProcessors = processors;
    myChildConvertors = new HashMap<>();
  }

  /**
   * Writes into the caller's map, and a later holder with the same name replaces an earlier entry;
   * a holder with no constructor contributes nothing but a notConverted report for each usage it
   * gathered.
   */
  public void formChildConvertors(@NotNull Map<String, JSItemToClassDataProcessor> childConvertors,
                                  @NotNull JSToClassConversionResults conversionResults) {
    for (Map.Entry<String, ChildConvertorHolder> entry : myChildConvertors.entrySet()) {
      String name = entry.getKey();
      ChildConvertorHolder holder = entry.getValue();
      if (holder.isValid()) {
        childConvertors.put(name, holder.createConvertor());
      }
      else {
        for (Pair<JSReferenceExpression, UsageInfo> pair : holder.getUsages()) {
          conversionResults.notConverted(pair.getSecond());
        }
      }
    }
  }

  /**
   * Returns false for __proto__ directly on the reference, and for Foo.prototype.__proto__ when it
   * is qualified further. Foo.prototype.bar goes to _member with Foo.prototype.bar,
   * Foo.prototype.__proto__ to _proto, bare Foo.prototype to _prototype, and Foo.Bar is filed
   * under "Bar".
   */
  public boolean processReferenceRecursively(@NotNull JSReferenceExpression reference, @NotNull UsageInfo info) {
    PsiElement parent = reference.getParent();
    if (parent instanceof JSReferenceExpression) {
      String parentRefName = ((JSReferenceExpression)parent).getReferenceName();

      if ("__proto__".equals(parentRefName)) return false;
      if ("prototype".equals(parentRefName)) {
        if (parent.getParent() instanceof JSReferenceExpression) {
          JSReferenceExpression grand = (JSReferenceExpression)parent.getParent();
          String granRefName = grand.getReferenceName();
          if ("__proto__".equals(granRefName)) {
            // Foo.prototype.__proto__.x is not handled at all.
            if (parent.getParent().getParent() instanceof JSReferenceExpression) return false;
            return applyProcessors(Case._proto, grand, info);
          }

          return applyProcessors(Case._member, grand, info);
        }
        else {
          return applyProcessors(Case._prototype, (JSReferenceExpression)parent, info);
        }
      }
      else {
        // The holder is created on first sight of the name, so even a name seen only as a
        // constructor assignment gets an entry.
        ChildConvertorHolder holder = myChildConvertors.get(parentRefName);
        if (holder == null) {
          myChildConvertors.put(parentRefName, holder = new ChildConvertorHolder());
        }
        // Only an unqualified Foo.Bar can be the target of a definition like Foo.Bar = function()
        // {}. In that case the function is registered and this reference is not kept as a usage.
        if (!(parent.getParent() instanceof JSReferenceExpression)) {
          JSAssignmentExpression assignment = ClassInheritanceNode.findParentAssignment((PsiReference)parent);
          if (assignment != null &&
              assignment.getDefinitionExpression() != null &&
              assignment.getDefinitionExpression().getInitializer() instanceof JSFunction) {
            holder.registerConstructor((JSFunction)assignment.getDefinitionExpression().getInitializer());
            return true;
          }
        }
        // Reads and deeper chains such as Foo.Bar.baz are stored so the converter can rewrite them
        // later.
        holder.addUsage((JSReferenceExpression)parent, info);
        return true;
      }
    } else {
      // The parent is not a reference, as in new Foo() or Foo(), so the reference itself is
      // offered to the _static processors.
      return applyProcessors(Case._static, reference, info);
    }
  }

  /**
   * Returns false when no processor for the case accepts the reference.
   */
  private boolean applyProcessors(@NotNull Case aCase, @NotNull JSReferenceExpression reference, @NotNull UsageInfo info) {
    Collection<PairProcessor<JSReferenceExpression, UsageInfo>> processors = myProcessors.get(aCase);
    for (PairProcessor<JSReferenceExpression, UsageInfo> processor : processors) {
      if (processor.process(reference, info)) return true;
    }
    return false;
  }

  enum Case {
    _prototype, _proto, _member, _static
  }

  /**
   * Collects one child member's usages and the assignment that defines its constructor function.
   */
  private static class ChildConvertorHolder {
    private final List<Pair<JSReferenceExpression, UsageInfo>> myUsages = new ArrayList<>();
    private JSAssignmentExpression myAssignment;
    private JSFunction myConstructorFunction;

    void addUsage(@NotNull JSReferenceExpression expression, @NotNull UsageInfo info) {
      myUsages.add(Pair.create(expression, info));
    }

    void registerConstructor(@NotNull JSFunction function) {
      // The function must sit directly under an assignment, otherwise the holder stays invalid; a
      // later valid registration overwrites an earlier one.
      if (!(function.getParent() instanceof JSAssignmentExpression)) return;
      myAssignment = (JSAssignmentExpression)function.getParent();
      myConstructorFunction = function;
    }

    boolean isValid() {
      return myAssignment != null;
    }

    public JSItemToClassDataProcessor createConvertor() {
      // The gathered usages are handed to the new converter at once, and the third constructor
      // argument is passed as null.
      JSItemToClassDataProcessor convertor = new JSItemToClassDataProcessor(myConstructorFunction, myAssignment, null);
      convertor.processUsages(myUsages);
      return convertor;
    }

    public List<Pair<JSReferenceExpression, UsageInfo>> getUsages() {
      return myUsages;
    }
  }
}
