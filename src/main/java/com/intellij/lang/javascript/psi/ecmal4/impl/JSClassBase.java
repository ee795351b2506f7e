package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.impl.JSCachingNamespaceOwner;
import com.intellij.lang.javascript.psi.impl.JSQualifiedNamedElementBaseImpl;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.ElementBase;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayFactory;
import com.intellij.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the class-like declarations of every dialect (ActionScript, ES6, TypeScript and Flow
 * classes, TypeScript interfaces and type aliases): the name is the reference expression after the
 * class keyword, members are the function declarations and the fields of the var statements
 * directly inside the class, and supertypes come from the extends and implements lists. Functions
 * and fields are indexed by name lazily and the indexes are dropped when the class changes.
 */
public abstract class JSClassBase<T extends JSQualifiedStub<?>> extends JSQualifiedNamedElementBaseImpl<T>
  implements JSClass<T>, JSCachingNamespaceOwner {
  /**
   * A count of zero returns the shared JSFunction.EMPTY_ARRAY. The factories below make a new
   * array for every count.
   */
  private static final ArrayFactory<JSFunction> FUNCTION_ARRAY_FACTORY = count -> count == 0 ? JSFunction.EMPTY_ARRAY : new JSFunction[count];
  private static final ArrayFactory<JSVarStatement> VAR_STATEMENT_ARRAY_FACTORY = JSVarStatement[]::new;
  private static final ArrayFactory<JSReferenceList> REFERENCE_LIST_ARRAY_FACTORY = JSReferenceList[]::new;
  private static final ArrayFactory<JSAttributeList> ATTRIBUTE_LIST_ARRAY_FACTORY = JSAttributeList[]::new;

  /**
   * Function name to the function, or to an array of functions when several share the name (a
   * getter and a setter, overloads); built on first use.
   */
  private volatile Map<String, Object> myFunctionsMap;
  /**
   * Field name to the field; built on first use.
   */
  private volatile Map<String, JSField> myFieldsMap;

  protected JSClassBase(@NotNull final ASTNode node) {
    super(node);
  }

  protected JSClassBase(@NotNull final T stub, @NotNull final IStubElementType elementType) {
    super(stub, elementType);
  }

  /**
   * The name of a class node: its own name, or for an anonymous default export
   * ({@code export default class {}}) the {@code default} keyword, which then names it.
   */
  @Nullable
  public static ASTNode findNameIdentifier(@NotNull final ASTNode node) {
    // The default keyword is used only when the class has no name of its own.
    final ASTNode ownName = findOwnNameIdentifier(node);
    if (ownName != null) return ownName;
    // The keyword sits in the attribute list rather than directly under the class, and only the
    // first attribute list is searched.
    final ASTNode attributeList = node.findChildByType(JSStubElementTypes.ATTRIBUTE_LISTS);
    return attributeList != null ? attributeList.findChildByType(JSTokenTypes.DEFAULT_KEYWORD) : null;
  }

  /**
   * The name written after the class keyword, or null for an anonymous class.
   */
  @Nullable
  public static ASTNode findOwnNameIdentifier(@NotNull final ASTNode node) {
    // Looks at direct children only. The extends list is a separate child, so its references are
    // never taken as the name.
    return node.findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
  }

  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    return findNameIdentifier(getNode());
  }

  /**
   * The name from the stub, or the referenced name of the name reference.
   */
  @Override
  @Nullable
  public String getName() {
    final T stub = getGreenStub();
    // With a stub, the stored name is used and the tree is not read.
    if (stub != null) return stub.getName();
    final ASTNode nameNode = findNameIdentifier();
    if (nameNode == null) return null;
    final PsiElement name = nameNode.getPsi();
    // For a reference such as a.b.C this gives the last segment, C. The default keyword has no
    // reference PSI, so its text is used: default.
    return name instanceof JSReferenceExpression ? ((JSReferenceExpression)name).getReferencedName() : nameNode.getText();
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSClass(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  @Nullable
  public JSAttributeList getAttributeList() {
    // When there are several attribute lists, only the first one counts.
    return firstChild(JSStubElementTypes.ATTRIBUTE_LISTS, ATTRIBUTE_LIST_ARRAY_FACTORY);
  }

  @Override
  @Nullable
  public JSReferenceList getExtendsList() {
    // Only the first extends list counts.
    return firstChild(JSElementTypes.EXTENDS_LISTS, REFERENCE_LIST_ARRAY_FACTORY);
  }

  @Override
  @Nullable
  public JSReferenceList getImplementsList() {
    return getStubOrPsiChild(JSStubElementTypes.IMPLEMENTS_LIST);
  }

  @Override
  @NotNull
  public JSClass[] getSuperClasses() {
    final JSReferenceList extendsList = getExtendsList();
    // With no extends list the result is an empty array, never null.
    return extendsList != null ? extendsList.getReferencedClasses() : JSClass.EMPTY_ARRAY;
  }

  @Override
  @NotNull
  public JSClass[] getImplementedInterfaces() {
    final JSReferenceList implementsList = getImplementsList();
    return implementsList != null ? implementsList.getReferencedClasses() : JSClass.EMPTY_ARRAY;
  }

  /**
   * The super classes followed by the implemented interfaces, each once.
   */
  @Override
  @NotNull
  public JSClass[] getSupers() {
    final JSClass[] superClasses = getSuperClasses();
    final JSClass[] interfaces = getImplementedInterfaces();
    // When either array is empty, the other one is returned as is, so any duplicates within it
    // stay.
    if (interfaces.length == 0) return superClasses;
    if (superClasses.length == 0) return interfaces;
    // The LinkedHashSet keeps super classes before interfaces and drops a class named in both
    // lists. For extends A implements B, A the result is [A, B].
    final Set<JSClass> supers = new LinkedHashSet<>();
    Collections.addAll(supers, superClasses);
    Collections.addAll(supers, interfaces);
    return supers.toArray(JSClass.EMPTY_ARRAY);
  }

  /**
   * The function declarations directly inside the class.
   */
  @Override
  @NotNull
  public JSFunction[] getFunctions() {
    final T stub = getGreenStub();
    if (stub != null) {
      // Only this stub path goes through the getStubChildrenByType hook. The tree path below reads
      // the direct children and does not use the hook.
      return getStubChildrenByType(stub, FUNCTION_ARRAY_FACTORY, JSElementTypes.FUNCTION_DECLARATIONS);
    }
    return getStubOrPsiChildren(JSElementTypes.FUNCTION_DECLARATIONS, FUNCTION_ARRAY_FACTORY);
  }

  /**
   * The fields declared by the var statements (ActionScript) and field statements (ES6, TypeScript)
   * directly inside the class.
   */
  @Override
  @NotNull
  public JSField[] getFields() {
    final T stub = getGreenStub();
    // As with functions, the getStubChildrenByType hook applies only when there is a stub.
    final JSVarStatement[] statements = stub != null
                                        ? getStubChildrenByType(stub, VAR_STATEMENT_ARRAY_FACTORY, JSElementTypes.VAR_STATEMENTS)
                                        : getStubOrPsiChildren(JSElementTypes.VAR_STATEMENTS, VAR_STATEMENT_ARRAY_FACTORY);
    final List<JSField> fields = new ArrayList<>();
    for (JSVarStatement statement : statements) {
      for (JSVariable variable : statement.getVariables()) {
        // Only JSField variables count; other variables of the statement are skipped.
        if (variable instanceof JSField) fields.add((JSField)variable);
      }
    }
    return fields.isEmpty() ? JSField.EMPTY_ARRAY : fields.toArray(JSField.EMPTY_ARRAY);
  }

  /**
   * The functions followed by the fields.
   */
  @Override
  @NotNull
  public Iterable<? extends JSElement> getMembers() {
    // A new list on every call, with functions before fields.
    final List<JSElement> members = new ArrayList<>();
    Collections.addAll(members, getFunctions());
    Collections.addAll(members, getFields());
    return members;
  }

  /**
   * The children of the given types under a stub. ActionScript classes extend it to take in the
   * members of included files.
   */
  @NotNull
  protected <E extends PsiElement> E[] getStubChildrenByType(@NotNull final StubElement<?> stub,
                                                             @NotNull final ArrayFactory<E> factory,
                                                             @NotNull final TokenSet types) {
    return stub.getChildrenByType(types, factory);
  }

  /**
   * The ES6 constructor: the method named {@code constructor}.
   */
  @Override
  @Nullable
  public JSFunction getConstructor() {
    // If no function has the CONSTRUCTOR kind, a plain function named constructor is found through
    // the fallback in findFunctionByNameAndKind.
    return findFunctionByNameAndKind("constructor", JSFunction.FunctionKind.CONSTRUCTOR);
  }

  @Override
  @Nullable
  public JSFunction findFunctionByName(final String functionName) {
    // When several functions share the name, the first one indexed is returned, which is the first
    // in getFunctions order.
    final Object found = getFunctionsMap().get(functionName);
    if (found instanceof JSFunction) return (JSFunction)found;
    if (found instanceof JSFunction[]) return ((JSFunction[])found)[0];
    return null;
  }

  /**
   * The function of the name and kind; a constructor is also found when it is stored as a plain
   * function, since dialects differ in how they mark it.
   */
  @Override
  @Nullable
  public JSFunction findFunctionByNameAndKind(final String name, final JSFunction.FunctionKind kind) {
    // Fetches every function of the name and filters by kind here, so a null kind returns the
    // first function of the name.
    final JSFunction[] functions = findFunctionsByNameAndKind(name, null);
    for (JSFunction function : functions) {
      if (kind == null || function.getKind() == kind) return function;
    }
    // This second pass runs only for constructors, so a constructor marked as a SIMPLE function is
    // still found.
    if (kind == JSFunction.FunctionKind.CONSTRUCTOR) {
      for (JSFunction function : functions) {
        if (function.getKind() == JSFunction.FunctionKind.SIMPLE) return function;
      }
    }
    return null;
  }

  @Override
  @NotNull
  public JSFunction[] findFunctionsByNameAndKind(@Nullable final String name, @Nullable final JSFunction.FunctionKind kind) {
    // Unlike the interface default, a null name matches nothing here, because initFunctions never
    // stores functions without a name.
    final Object found = getFunctionsMap().get(name);
    final JSFunction[] candidates;
    if (found instanceof JSFunction) {
      candidates = new JSFunction[]{(JSFunction)found};
    }
    else if (found instanceof JSFunction[]) {
      candidates = (JSFunction[])found;
    }
    else {
      return JSFunction.EMPTY_ARRAY;
    }
    // The array is cloned, so callers cannot change the one held in the index.
    if (kind == null) return candidates.clone();
    final List<JSFunction> result = new ArrayList<>(candidates.length);
    for (JSFunction function : candidates) {
      if (function.getKind() == kind) result.add(function);
    }
    return result.toArray(JSFunction.EMPTY_ARRAY);
  }

  @Override
  @Nullable
  public JSField findFieldByName(final String name) {
    // Only the first field of a name is indexed; see initFields.
    return getFieldsMap().get(name);
  }

  /**
   * Function name (as {@link #getMethodName} gives it) to the function or to the array of the
   * functions of that name.
   */
  @NotNull
  protected Map<String, Object> getFunctionsMap() {
    // The volatile field is read once into a local, so a clear that runs between the check and the
    // return cannot yield null. Two threads may both build the index; each result is complete, and
    // the last one written stays.
    final Map<String, Object> map = myFunctionsMap;
    return map != null ? map : initFunctions();
  }

  @NotNull
  protected Map<String, JSField> getFieldsMap() {
    final Map<String, JSField> map = myFieldsMap;
    return map != null ? map : initFields();
  }

  /**
   * Builds the function index, telling {@link #updateStateForFunction} about each function.
   */
  @NotNull
  protected Map<String, Object> initFunctions() {
    final Map<String, Object> map = new HashMap<>();
    for (JSFunction function : getFunctions()) {
      // Runs for every function, including those whose key is null and which are therefore not
      // indexed.
      updateStateForFunction(function);
      final String name = getMethodName(function);
      if (name == null) continue;
      final Object existing = map.get(name);
      // A single function is stored bare, and a second turns the entry into an array. f1 gives f1,
      // then f2 gives [f1, f2], then f3 gives [f1, f2, f3], in getFunctions order.
      if (existing == null) {
        map.put(name, function);
      }
      else if (existing instanceof JSFunction) {
        map.put(name, new JSFunction[]{(JSFunction)existing, function});
      }
      else {
        map.put(name, ArrayUtil.append((JSFunction[])existing, function));
      }
    }
    // The map is published only once complete, so readers of the volatile field never see it half
    // built.
    myFunctionsMap = map;
    return map;
  }

  /**
   * Builds the field index, telling {@link #updateStateForField} about each field; the first field
   * of a name wins.
   */
  @NotNull
  protected Map<String, JSField> initFields() {
    final Map<String, JSField> map = new HashMap<>();
    for (JSField field : getFields()) {
      // Runs for every field, including duplicates and fields without a name.
      updateStateForField(field);
      final String name = field.getName();
      if (name != null && !map.containsKey(name)) map.put(name, field);
    }
    myFieldsMap = map;
    return map;
  }

  /**
   * Called for each field while the field index is built; subclasses collect facts about the
   * members there.
   */
  protected void updateStateForField(@NotNull final JSField field) {
  }

  /**
   * Called for each function while the function index is built.
   */
  protected void updateStateForFunction(@NotNull final JSFunction function) {
  }

  /**
   * The key a function is indexed under; its name by default.
   */
  @Nullable
  protected String getMethodName(@NotNull final JSFunction function) {
    return function.getName();
  }

  @Override
  public void clearCaches() {
    super.clearCaches();
    // The member indexes are dropped after the caches of the superclass; the next lookup rebuilds
    // them from the current members.
    clearCachesSync();
  }

  /**
   * Drops the member indexes; subclasses with caches of their own extend it.
   */
  protected void clearCachesSync() {
    // Null marks an index as not built. The next get rebuilds it.
    myFunctionsMap = null;
    myFieldsMap = null;
  }

  /**
   * The class itself is offered when {@link #needProcessClass} allows it; from outside (no
   * {@code lastParent}) nothing more, from inside the members and then, when the processor walks
   * the hierarchy, the members of the supertypes.
   */
  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     @Nullable final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    final ResolveProcessor resolveProcessor = processor instanceof ResolveProcessor ? (ResolveProcessor)processor : null;
    // When execute returns false, the walk stops at once and false is passed on.
    if (needProcessClass(resolveProcessor, place) && !processor.execute(this, state)) return false;
    // Resolving from outside the class offers only the class itself, never its members.
    if (lastParent == null) return true;

    // Tells the processor that this class holds the declarations that follow.
    processor.handleEvent(PsiScopeProcessor.Event.SET_DECLARATION_HOLDER, this);

    // A plain processor always gets the members.
    final boolean toProcessMembers =
      resolveProcessor == null || !resolveProcessor.isToSkipClassDeclarationOnce() && resolveProcessor.isToProcessMembers();
    if (toProcessMembers) {
      if (!processMembers(processor, state, lastParent, place)) return false;
    }
    else {
      // Reached only with a ResolveProcessor. The skip-once flag is cleared whether skipping came
      // from it or from isToProcessMembers, so the next class is processed normally.
      resolveProcessor.setToSkipClassDeclarationsOnce(false);
    }

    if (resolveProcessor == null || !resolveProcessor.isToProcessHierarchy() || resolveProcessor.checkVisited(this)) return true;

    // The finished event is sent in finally, so it always pairs with this started event, even when
    // a supertype stops the walk early or throws.
    processor.handleEvent(ResolveProcessor.INHERITED_CLASSES_STARTED, this);
    try {
      // By default only the extended classes are walked, not the implemented interfaces;
      // subclasses may choose them per place.
      for (JSClass superClass : getSuperClassesForProcess(place)) {
        // Each supertype starts from ResolveState.initial(), so the state passed in for this class
        // is not carried into it.
        if (!superClass.processDeclarations(processor, ResolveState.initial(), lastParent, place)) return false;
      }
    }
    finally {
      processor.handleEvent(ResolveProcessor.INHERITED_CLASSES_FINISHED, this);
    }
    return true;
  }

  /**
   * Whether the class itself is offered to the processor; it is visible both around it and inside
   * its body.
   */
  protected boolean needProcessClass(@Nullable final ResolveProcessor resolveProcessor, @Nullable final PsiElement place) {
    return true;
  }

  /**
   * Offers every member to the processor.
   */
  protected boolean processMembers(final PsiScopeProcessor processor, final ResolveState state, final PsiElement lastParent,
                                   final PsiElement place) {
    for (JSElement member : getMembers()) {
      if (!processor.execute(member, state)) return false;
    }
    return true;
  }

  /**
   * The classes whose members are inherited when resolving at {@code place}.
   */
  @NotNull
  protected JSClass[] getSuperClassesForProcess(@NotNull final PsiElement place) {
    return getSuperClasses();
  }

  @Override
  @NotNull
  public JSType getJSType() {
    return createJSType(false);
  }

  @Override
  @NotNull
  public JSType getStaticJSType() {
    return createJSType(true);
  }

  @NotNull
  private JSType createJSType(final boolean isStatic) {
    final String qualifiedName = getQualifiedName();
    // Without a qualified name, the type is the any type.
    if (qualifiedName == null) return JSAnyType.get(this, true);
    // The static and instance types share the name and differ only in their context.
    return JSNamedTypeFactory.createType(qualifiedName, JSTypeSourceFactory.createTypeSource(this, true),
                                         isStatic ? JSTypeContext.STATIC : JSTypeContext.INSTANCE, false);
  }

  /**
   * The class or interface icon of the dialect with the static and final marks and the visibility.
   */
  @Override
  @Nullable
  public Icon getIcon(final int flags) {
    final JSAttributeList attributeList = getAttributeList();
    // Without an attribute list, the icon gets neither the static nor the final mark.
    final boolean isStatic = attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
    final boolean isFinal = attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.FINAL);
    final Icon icon = JSStubElementImpl.blendFlags(getBaseIcon(), isStatic, isFinal);
    // The flags decide whether the visibility mark of the access type is added.
    return ElementBase.iconWithVisibilityIfNeeded(flags, icon, getAccessType().getIcon());
  }

  /**
   * The plain class or interface icon of the dialect.
   */
  @NotNull
  protected Icon getBaseIcon() {
    final JSIconProvider provider = JSIconProvider.getForLanguage(this);
    return isInterface() ? provider.getInterfaceIcon() : provider.getClassIcon();
  }

  @Nullable
  private <E extends PsiElement> E firstChild(@NotNull final TokenSet types, @NotNull final ArrayFactory<E> factory) {
    final E[] children = getStubOrPsiChildren(types, factory);
    // Only the first child of the given types counts; null when there is none.
    return children.length > 0 ? children[0] : null;
  }
}
