/*
 * Collects, from the reference usages of one constructor function, the members, super reference
 * and nested constructors its class will have. processUsages runs each usage through a
 * ReferenceUnbounder with handlers chosen by case, and a usage whose processing returns false is
 * recorded as not converted. It then has the unbounder fill the child processors for the
 * function's properties. Each child that is a plain function expression with no members, no super
 * and no new call is turned into a static method. The handlers only append to myMembers and the
 * InheritanceBuilder, which JSItemToClassConvertor reads afterwards, so members keep the order of
 * the usages.
 */
package com.intellij.lang.javascript.refactoring.convertToClass;

import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.PairProcessor;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gathers what a constructor function's usages say about the class it stands for: methods set on
 * its prototype (one by one, as an object literal, or as accessors with Object.defineProperty),
 * the prototype chain it is put into, and functions stored in its properties (nested classes when
 * they are constructors, static methods otherwise). Usages that cannot become part of a class are
 * collected in the conversion results.
 */
public class JSItemToClassDataProcessor {
  /**
   * A member of the class: a method or an accessor, with the expression that defines it in the
   * old code (removed when the class is written).
   */
  static final class Member {
    @NotNull final String name;
    @NotNull final JSFunction function;
    @NotNull final Kind kind;
    /**
     * Several members may share one definition; the convertor removes each definition once.
     */
    @NotNull final JSExpression definition;

    /**
     * STATIC_METHOD is made only in processUsages; the other kinds come from the prototype
     * handlers.
     */
    enum Kind {METHOD, GETTER, SETTER, STATIC_METHOD}

    Member(@NotNull String name, @NotNull JSFunction function, @NotNull Kind kind, @NotNull JSExpression definition) {
      this.name = name;
      this.function = function;
      this.kind = kind;
      this.definition = definition;
    }
  }

  /**
   * The prototype chain: the function the class extends and the expressions that set it up.
   */
  public static final class InheritanceBuilder {
    /**
     * A LinkedHashSet keeps insertion order and one entry per expression.
     */
    private final Set<JSExpression> myInheritanceAssignments = new LinkedHashSet<>();
    @Nullable private JSReferenceExpression mySuperReference;

    /**
     * A later call replaces the super reference but adds its assignment:
     * Object.create(A.prototype) then setPrototypeOf(X.prototype, B.prototype) leaves super B with
     * both expressions kept for removal.
     */
    void setSuper(@NotNull JSReferenceExpression superReference, @NotNull JSExpression assignment) {
      mySuperReference = superReference;
      myInheritanceAssignments.add(assignment);
    }

    @Nullable
    public JSReferenceExpression getSuperReference() {
      return mySuperReference;
    }

    @NotNull
    public Set<JSExpression> getInheritanceAssignments() {
      return myInheritanceAssignments;
    }
  }

  @NotNull private final JSFunction myConstructor;
  @Nullable private final JSAssignmentExpression myAssignment;
  @Nullable private final JSItemToClassDataProcessor myParent;
  private final JSToClassConversionResults myConversionResults = new JSToClassConversionResults();
  private final InheritanceBuilder myInheritanceBuilder = new InheritanceBuilder();
  private final List<Member> myMembers = new ArrayList<>();
  /**
   * Keyed by property name; LinkedHashMap keeps the nested classes in the order found.
   */
  private final Map<String, JSItemToClassDataProcessor> myChildConvertors = new LinkedHashMap<>();
  /**
   * Set by the _static handler; one new anywhere keeps it true.
   */
  private boolean myCalledWithNew;

  /**
   * @param assignment the assignment that stores the constructor in a property of another one, for
   *                   a nested class; null for a top-level function
   * @param parent     the processor of the class this one is nested in
   */
  public JSItemToClassDataProcessor(@NotNull JSFunction constructor,
                                    @Nullable JSAssignmentExpression assignment,
                                    @Nullable JSItemToClassDataProcessor parent) {
    myConstructor = constructor;
    myAssignment = assignment;
    myParent = parent;
  }

  public void processUsages(@NotNull List<Pair<JSReferenceExpression, UsageInfo>> usages) {
    ReferenceUnbounder unbounder = new ReferenceUnbounder(createProcessors());
    for (Pair<JSReferenceExpression, UsageInfo> usage : usages) {
      // A false result, from any handler or from the unbounder itself, leaves the usage as not
      // converted.
      if (!unbounder.processReferenceRecursively(usage.first, usage.second)) {
        myConversionResults.notConverted(usage.second);
      }
    }
    unbounder.formChildConvertors(myChildConvertors, myConversionResults);
    // a function in a property that is no constructor (no prototype, no "new") is a static method
    myChildConvertors.entrySet().removeIf(entry -> {
      JSItemToClassDataProcessor child = entry.getValue();
      JSFunction function = child.myAssignment != null ? asConvertibleFunction(child.myAssignment.getROperand()) : null;
      if (function == null || !child.myMembers.isEmpty() || child.myInheritanceBuilder.getSuperReference() != null ||
          child.myCalledWithNew) {
        return false;
      }
      // The child's assignment is the definition, so the convertor deletes X.helper = ... itself.
      myMembers.add(new Member(entry.getKey(), function, Member.Kind.STATIC_METHOD, child.myAssignment));
      return true;
    });
  }

  @NotNull
  private MultiMap<ReferenceUnbounder.Case, PairProcessor<JSReferenceExpression, UsageInfo>> createProcessors() {
    MultiMap<ReferenceUnbounder.Case, PairProcessor<JSReferenceExpression, UsageInfo>> processors = new MultiMap<>();
    // Each handler's boolean tells the unbounder whether the usage was converted.
    processors.putValue(ReferenceUnbounder.Case._member, (reference, info) -> processPrototypeMember(reference));
    processors.putValue(ReferenceUnbounder.Case._prototype, (reference, info) -> processPrototype(reference));
    processors.putValue(ReferenceUnbounder.Case._proto, (reference, info) -> processProtoAssignment(reference));
    // the function itself stays callable with "new" under the same name
    processors.putValue(ReferenceUnbounder.Case._static, (reference, info) -> {
      myCalledWithNew |= reference.getParent() instanceof JSNewExpression;
      return true;
    });
    return processors;
  }

  /**
   * {@code X.prototype.m = function () {...}}: a method.
   */
  private boolean processPrototypeMember(@NotNull JSReferenceExpression reference) {
    // The member must be an assignment target: X.prototype.area = function () {...} gives METHOD
    // area.
    JSAssignmentExpression assignment = ClassInheritanceNode.findParentAssignment(reference);
    String name = reference.getReferenceName();
    if (assignment == null || name == null) return false;
    // An arrow function or any non-function value makes the usage not converted.
    JSFunction function = asConvertibleFunction(assignment.getROperand());
    if (function == null) return false;
    myMembers.add(new Member(name, function, Member.Kind.METHOD, assignment));
    return true;
  }

  /**
   * {@code X.prototype = {...}}, {@code X.prototype = Object.create(Y.prototype)} (or
   * {@code new Y()}), and {@code Object.defineProperty(X.prototype, "p", {get: ..., set: ...})}.
   */
  private boolean processPrototype(@NotNull JSReferenceExpression reference) {
    JSAssignmentExpression assignment = ClassInheritanceNode.findParentAssignment(reference);
    // The assigned form is tried first: an object literal becomes members, anything else must name
    // a super.
    if (assignment != null) {
      JSExpression value = assignment.getROperand();
      if (value instanceof JSObjectLiteralExpression) return processPrototypeLiteral((JSObjectLiteralExpression)value, assignment);
      JSReferenceExpression superReference = getSuperFromPrototypeValue(value);
      if (superReference == null) return false;
      myInheritanceBuilder.setSuper(superReference, assignment);
      return true;
    }
    // The unassigned form must be X.prototype as the first of at least two call arguments.
    PsiElement parent = reference.getParent();
    if (!(parent instanceof JSArgumentList) || !(parent.getParent() instanceof JSCallExpression)) return false;
    JSCallExpression call = (JSCallExpression)parent.getParent();
    JSExpression[] arguments = call.getArguments();
    JSExpression callee = call.getMethodExpression();
    if (callee == null || arguments.length < 2 || arguments[0] != reference) return false;
    if (JSConvertToClassProcessor.checkForObjectMethod(callee, JSConvertToClassProcessor.SET_PROTOTYPE)) {
      JSReferenceExpression superReference = getPrototypeOwner(arguments[1]);
      if (superReference == null) return false;
      // The whole setPrototypeOf call is stored as the assignment, so the convertor removes it.
      myInheritanceBuilder.setSuper(superReference, call);
      return true;
    }
    if (JSConvertToClassProcessor.checkForObjectMethod(callee, JSConvertToClassProcessor.DEFINE_PROPERTY) && arguments.length == 3 &&
        arguments[1] instanceof JSLiteralExpression && arguments[2] instanceof JSObjectLiteralExpression) {
      String name = ((JSLiteralExpression)arguments[1]).getStringValue();
      if (name == null) return false;
      List<Member> accessors = new ArrayList<>();
      // Every descriptor property must be get or set with a plain function expression; value,
      // enumerable or any other key fails the whole call, and nothing is added since the list is
      // local.
      for (JSProperty property : ((JSObjectLiteralExpression)arguments[2]).getProperties()) {
        JSFunction function = asConvertibleFunction(property.getValue());
        if (function == null) return false;
        if ("get".equals(property.getName())) accessors.add(new Member(name, function, Member.Kind.GETTER, call));
        else if ("set".equals(property.getName())) accessors.add(new Member(name, function, Member.Kind.SETTER, call));
        else return false;
      }
      myMembers.addAll(accessors);
      // An empty descriptor adds nothing and counts as not converted.
      return !accessors.isEmpty();
    }
    return false;
  }

  private boolean processPrototypeLiteral(@NotNull JSObjectLiteralExpression literal, @NotNull JSAssignmentExpression assignment) {
    // Collected locally and added only when every property converts, so a partly convertible
    // literal adds no members.
    List<Member> members = new ArrayList<>();
    for (JSProperty property : literal.getProperties()) {
      String name = property.getName();
      if (name == null) return false;
      JSExpression value = property.getValue();
      // {constructor: X, area: function () {}} skips the constructor back-reference and gives one
      // METHOD area.
      if ("constructor".equals(name) && value instanceof JSReferenceExpression) continue;
      JSFunction function = asConvertibleFunction(value);
      if (function == null) return false;
      members.add(new Member(name, function, Member.Kind.METHOD, assignment));
    }
    myMembers.addAll(members);
    return true;
  }

  /**
   * {@code X.prototype.__proto__ = Y.prototype}.
   */
  private boolean processProtoAssignment(@NotNull JSReferenceExpression reference) {
    JSAssignmentExpression assignment = ClassInheritanceNode.findParentAssignment(reference);
    if (assignment == null) return false;
    // The right operand must be Y.prototype; anything else leaves the usage not converted.
    JSReferenceExpression superReference = getPrototypeOwner(assignment.getROperand());
    if (superReference == null) return false;
    myInheritanceBuilder.setSuper(superReference, assignment);
    return true;
  }

  /**
   * {@code Object.create(Y.prototype)} or {@code new Y()} give {@code Y}.
   */
  @Nullable
  private static JSReferenceExpression getSuperFromPrototypeValue(@Nullable JSExpression value) {
    // new Y() gives Y; a callee that is not a reference gives null.
    if (value instanceof JSNewExpression) {
      JSExpression callee = ((JSNewExpression)value).getMethodExpression();
      return callee instanceof JSReferenceExpression ? (JSReferenceExpression)callee : null;
    }
    if (value instanceof JSCallExpression) {
      JSCallExpression call = (JSCallExpression)value;
      JSExpression callee = call.getMethodExpression();
      JSExpression[] arguments = call.getArguments();
      // Object.create must have exactly one argument; the two-argument form with descriptors gives
      // null.
      if (callee != null && arguments.length == 1 && JSConvertToClassProcessor.checkForObjectMethod(callee, JSConvertToClassProcessor.CREATE)) {
        return getPrototypeOwner(arguments[0]);
      }
    }
    return null;
  }

  /**
   * {@code Y.prototype} gives {@code Y}.
   */
  @Nullable
  private static JSReferenceExpression getPrototypeOwner(@Nullable JSExpression expression) {
    // X.prototype gives X only when its qualifier is a reference.
    if (!(expression instanceof JSReferenceExpression) || !"prototype".equals(((JSReferenceExpression)expression).getReferenceName())) {
      return null;
    }
    JSExpression qualifier = ((JSReferenceExpression)expression).getQualifier();
    return qualifier instanceof JSReferenceExpression ? (JSReferenceExpression)qualifier : null;
  }

  /**
   * Only plain function expressions become methods: an arrow function keeps the "this" of where
   * it is written, which a method would not.
   */
  @Nullable
  private static JSFunction asConvertibleFunction(@Nullable JSExpression value) {
    return value instanceof JSFunctionExpression && !((JSFunction)value).isArrowFunction() ? (JSFunction)value : null;
  }

  @NotNull
  public JSFunction getConstructor() {
    return myConstructor;
  }

  @Nullable
  public JSAssignmentExpression getAssignment() {
    return myAssignment;
  }

  @Nullable
  public JSItemToClassDataProcessor getParent() {
    return myParent;
  }

  @NotNull
  List<Member> getMembers() {
    return myMembers;
  }

  @NotNull
  Map<String, JSItemToClassDataProcessor> getChildConvertors() {
    // An unmodifiable view; only processUsages edits the map itself.
    return Collections.unmodifiableMap(myChildConvertors);
  }

  @NotNull
  public InheritanceBuilder getInheritanceBuilder() {
    return myInheritanceBuilder;
  }

  @NotNull
  public JSToClassConversionResults getConversionResults() {
    return myConversionResults;
  }
}
