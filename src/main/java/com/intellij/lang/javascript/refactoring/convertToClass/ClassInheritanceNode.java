/*
 * Builds a tree of constructor functions linked by prototype inheritance, starting from one
 * function and spreading out from it. process finds a node's usages with a reference search and
 * hands the reference usages to a fresh JSItemToClassDataProcessor. It records the usages that
 * processor could not convert as conflicts. When asked, it then follows the super reference upward
 * and the prototype assignments among the usages downward, making and processing a node for each
 * function not yet seen. One visited set, shared across the whole walk, stops a function from
 * being processed twice, which also ends cycles. link sets a child's parent before that child's
 * own walk goes on.
 */
package com.intellij.lang.javascript.refactoring.convertToClass;

import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A constructor function in the prototype chain of the function being converted: the function it
 * extends is its parent, the functions extending it its descendants. Each node knows the usages of
 * its function and what they tell about its class.
 */
public class ClassInheritanceNode {
  @NotNull private final JSFunction myFunction;
  /**
   * Set only through link, and null for the root of the tree; process checks it to decide whether
   * a super node still has to be created.
   */
  @Nullable private ClassInheritanceNode myParent;
  private final List<ClassInheritanceNode> myDescendants = new ArrayList<>();
  /**
   * Filled once by findUsages and read by both passes in process.
   */
  private final List<UsageInfo> myInfos = new ArrayList<>();
  private final MultiMap<PsiElement, String> myConflicts = new MultiMap<>();
  /**
   * Keeps the elements in the order collectConflicts met them, next to the messages keyed by
   * element.
   */
  private final List<PsiElement> myConflictShowOrder = new ArrayList<>();
  /**
   * Created by process, or created empty by getDataProcessor when process has not run.
   */
  private JSItemToClassDataProcessor myDataProcessor;
  /**
   * Guards findUsages, so a second call neither searches again nor adds the same usages twice.
   */
  private boolean myUsagesFound;
  /**
   * Set by process when any usage is X.call(...) or X.apply(...); reported by
   * hasInheritanceConflicts.
   */
  private boolean myCalledBySubclass;

  public ClassInheritanceNode(@NotNull JSFunction function) {
    myFunction = function;
  }

  @NotNull
  public JSFunction getFunction() {
    return myFunction;
  }

  @Nullable
  public ClassInheritanceNode getParent() {
    return myParent;
  }

  @NotNull
  public List<ClassInheritanceNode> getDescendants() {
    return myDescendants;
  }

  /**
   * The element the function is known by: the function itself, or the variable or property it is
   * assigned to.
   */
  @NotNull
  private PsiElement getNamedElement() {
    // Only a function expression takes its name from where it is stored: var A = function () {}
    // gives the variable A, and A.B = function () {} gives the definition A.B; anything else falls
    // back to the function.
    PsiElement parent = myFunction.getParent();
    if (myFunction instanceof JSFunctionExpression) {
      if (parent instanceof JSVariable) return parent;
      if (parent instanceof JSAssignmentExpression) {
        JSDefinitionExpression definition = ((JSAssignmentExpression)parent).getDefinitionExpression();
        if (definition != null) return definition;
      }
    }
    return myFunction;
  }

  public void findUsages(@NotNull SearchScope scope) {
    if (myUsagesFound) return;
    myUsagesFound = true;
    PsiElement named = getNamedElement();
    // Searching from the named element rather than the function finds the uses of a function
    // stored in a variable or property.
    for (PsiReference reference : ReferencesSearch.search(named, scope).findAll()) {
      PsiElement element = reference.getElement();
      // The reference whose element is the named element itself is the definition site, not a
      // usage.
      if (element == named) continue;
      myInfos.add(new UsageInfo(reference));
    }
  }

  public UsageInfo @NotNull [] getInfos() {
    // Returns a new array on each call, so later additions to the usages do not show in an array
    // already handed out.
    return myInfos.toArray(UsageInfo.EMPTY_ARRAY);
  }

  /**
   * Analyzes the usages of the function and then, when {@code processRelatives}, of the function
   * it extends and of the functions extending it, linking them into the tree.
   */
  public void process(@NotNull SearchScope scope,
                      @Nullable ClassInheritanceNode parent,
                      boolean processRelatives,
                      @NotNull Set<JSFunction> visited) {
    // Checked before linking, so a function reached a second time is neither relinked nor
    // processed again.
    if (!visited.add(myFunction)) return;
    // Linking first sets myParent, so the super check below does not make a second super node for
    // a node reached from its parent.
    if (parent != null) link(parent, this);
    findUsages(scope);

    // No assignment and no parent: the function is analyzed as a top-level one.
    myDataProcessor = new JSItemToClassDataProcessor(myFunction, null, null);
    // Only reference expressions are analyzed; other usages stay in myInfos but get no conversion
    // result.
    List<Pair<JSReferenceExpression, UsageInfo>> references = new ArrayList<>();
    for (UsageInfo info : myInfos) {
      PsiElement element = info.getElement();
      if (element instanceof JSReferenceExpression) {
        references.add(Pair.create((JSReferenceExpression)element, info));
      }
    }
    myDataProcessor.processUsages(references);
    // Collected before the relatives are walked, so the conflicts cover this function's own usages
    // only.
    collectConflicts();
    if (!processRelatives) return;

    // resolveFunction gives null when no super reference was found or it does not resolve to a
    // function.
    JSFunction superFunction = resolveFunction(myDataProcessor.getInheritanceBuilder().getSuperReference());
    if (superFunction != null && myParent == null && !visited.contains(superFunction)) {
      ClassInheritanceNode superNode = new ClassInheritanceNode(superFunction);
      link(superNode, this);
      superNode.process(scope, null, true, visited);
    }

    // Each usage is checked both ways: Base.call/apply marks this function as called by a
    // subclass, and a prototype assignment yields a subclass node walked with this node as its
    // parent.
    for (UsageInfo info : myInfos) {
      PsiElement element = info.getElement();
      if (!(element instanceof JSReferenceExpression)) continue;
      if (isCalledAsSuperConstructor((JSReferenceExpression)element)) myCalledBySubclass = true;
      JSFunction subFunction = findExtendingFunction((JSReferenceExpression)element);
      if (subFunction != null && !visited.contains(subFunction)) {
        new ClassInheritanceNode(subFunction).process(scope, this, true, visited);
      }
    }
  }

  private static void link(@NotNull ClassInheritanceNode parent, @NotNull ClassInheritanceNode child) {
    child.myParent = parent;
    // The contains check keeps a child from being listed twice.
    if (!parent.myDescendants.contains(child)) parent.myDescendants.add(child);
  }

  private void collectConflicts() {
    for (UsageInfo info : myDataProcessor.getConversionResults().getNotConvertedWithoutDuplicates()) {
      PsiElement element = info.getElement();
      // A usage with no element has nothing to key a message on or to show.
      if (element == null) continue;
      myConflicts.putValue(element, "Usage of " + myFunction.getName() + " will not be converted: " + element.getText());
      myConflictShowOrder.add(element);
    }
  }

  /**
   * {@code X.call(this, ...)} or {@code X.apply(this, ...)} in another constructor: X is called as
   * a super constructor, which a class constructor does not allow.
   */
  private static boolean isCalledAsSuperConstructor(@NotNull JSReferenceExpression reference) {
    // The reference must qualify a member access that is itself called: for Base.call(this, x),
    // the reference is Base, its parent Base.call, and that parent's parent the call.
    PsiElement parent = reference.getParent();
    if (!(parent instanceof JSReferenceExpression) || !(parent.getParent() instanceof JSCallExpression)) return false;
    String name = ((JSReferenceExpression)parent).getReferenceName();
    return "call".equals(name) || "apply".equals(name);
  }

  /**
   * The function whose prototype is based on this function's one, by
   * {@code Y.prototype = Object.create(X.prototype)}, {@code Y.prototype.__proto__ = X.prototype}
   * or {@code Object.setPrototypeOf(Y.prototype, X.prototype)}.
   */
  @Nullable
  private static JSFunction findExtendingFunction(@NotNull JSReferenceExpression reference) {
    // Traced for Y.prototype = Object.create(X.prototype): the reference X, its parent
    // X.prototype, whose parent is the argument list of a call whose parent is an assignment; the
    // target is Y.prototype and the owner Y.
    PsiElement prototype = reference.getParent();
    if (!(prototype instanceof JSReferenceExpression) || !"prototype".equals(((JSReferenceExpression)prototype).getReferenceName())) {
      return null;
    }
    PsiElement parent = prototype.getParent();
    JSExpression target = null;
    if (parent instanceof JSArgumentList && parent.getParent() instanceof JSCallExpression) {
      JSCallExpression call = (JSCallExpression)parent.getParent();
      PsiElement callParent = call.getParent();
      if (callParent instanceof JSAssignmentExpression) {
        target = ((JSAssignmentExpression)callParent).getLOperand();
      }
      else {
        // Object.setPrototypeOf(Y.prototype, X.prototype) is not assigned; X.prototype must be the
        // second of exactly two arguments, and the first is the target.
        JSExpression[] arguments = call.getArguments();
        if (arguments.length == 2 && arguments[1] == prototype) target = arguments[0];
      }
    }
    else if (parent instanceof JSAssignmentExpression && ((JSAssignmentExpression)parent).getROperand() == prototype) {
      target = ((JSAssignmentExpression)parent).getLOperand();
    }
    // A null target falls through getOwnerOfPrototype as null.
    JSReferenceExpression owner = getOwnerOfPrototype(target);
    return owner != null ? resolveFunction(owner) : null;
  }

  /**
   * {@code Y.prototype} or {@code Y.prototype.__proto__} (also as a definition) gives {@code Y}.
   */
  @Nullable
  private static JSReferenceExpression getOwnerOfPrototype(@Nullable JSExpression expression) {
    // A definition expression is unwrapped, and a trailing __proto__ is stripped:
    // Y.prototype.__proto__ becomes Y.prototype, then Y.
    JSExpression current = expression instanceof JSDefinitionExpression ? ((JSDefinitionExpression)expression).getExpression() : expression;
    if (current instanceof JSReferenceExpression && "__proto__".equals(((JSReferenceExpression)current).getReferenceName())) {
      current = ((JSReferenceExpression)current).getQualifier();
    }
    if (!(current instanceof JSReferenceExpression) || !"prototype".equals(((JSReferenceExpression)current).getReferenceName())) return null;
    JSExpression qualifier = ((JSReferenceExpression)current).getQualifier();
    // The qualifier must itself be a reference; a qualifier that is a call or other expression
    // gives null.
    return qualifier instanceof JSReferenceExpression ? (JSReferenceExpression)qualifier : null;
  }

  @Nullable
  private static JSFunction resolveFunction(@Nullable JSReferenceExpression reference) {
    // Accepts a function declaration, a variable initialized with a function, or a definition
    // whose initializer is a function; an unresolved reference gives null.
    PsiElement resolved = reference != null ? reference.resolve() : null;
    if (resolved instanceof JSFunction) return (JSFunction)resolved;
    if (resolved instanceof JSVariable && ((JSVariable)resolved).getInitializer() instanceof JSFunction) {
      return (JSFunction)((JSVariable)resolved).getInitializer();
    }
    if (resolved instanceof JSDefinitionExpression && ((JSDefinitionExpression)resolved).getInitializer() instanceof JSFunction) {
      return (JSFunction)((JSDefinitionExpression)resolved).getInitializer();
    }
    return null;
  }

  /**
   * The assignment the reference is the target of: {@code reference = value}.
   */
  @Nullable
  public static JSAssignmentExpression findParentAssignment(@NotNull PsiReference reference) {
    PsiElement element = reference.getElement();
    PsiElement parent = element.getParent();
    // An assignment target is wrapped in a definition expression; stepping up once lets the
    // left-operand comparison match.
    if (parent instanceof JSDefinitionExpression) {
      element = parent;
      parent = parent.getParent();
    }
    // The element must be the left operand: X.prototype.m used on the right of an assignment gives
    // null.
    if (parent instanceof JSAssignmentExpression && ((JSAssignmentExpression)parent).getLOperand() == element) {
      return (JSAssignmentExpression)parent;
    }
    return null;
  }

  /**
   * Converting this function alone would break the functions that call it as their super
   * constructor, so the whole tree has to be converted.
   */
  public boolean hasInheritanceConflicts() {
    return myCalledBySubclass;
  }

  @NotNull
  public MultiMap<PsiElement, String> getConflicts() {
    return myConflicts;
  }

  @NotNull
  public Collection<PsiElement> getConflictShowOrder() {
    return myConflictShowOrder;
  }

  @NotNull
  public JSItemToClassDataProcessor getDataProcessor() {
    // process always creates its own processor and replaces this one.
    if (myDataProcessor == null) {
      myDataProcessor = new JSItemToClassDataProcessor(myFunction, null, null);
    }
    return myDataProcessor;
  }

  @Override
  public String toString() {
    String name = myFunction.getName();
    // Falls back to the variable's name only when the function is stored in a variable; otherwise
    // an unnamed function prints as <anonymous>.
    if (name == null && getNamedElement() instanceof JSVariable) name = ((JSVariable)getNamedElement()).getName();
    return name != null ? name : "<anonymous>";
  }
}
