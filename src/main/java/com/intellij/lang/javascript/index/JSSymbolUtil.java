package com.intellij.lang.javascript.index;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSNamesValidation;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiQualifiedReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the indexing of JavaScript symbols needs to know about expressions without resolving them
 * through indexes: qualified names of reference chains, namespaces evaluated from the file alone,
 * the library patterns that declare classes and inheritance (extend calls, exports), names of
 * accessors.
 */
public final class JSSymbolUtil {
  /**
   * The types whose instance members are global (the members of the global object).
   */
  public static final Set<String> GLOBAL_TYPE_NAMES = Collections.unmodifiableSet(ContainerUtil.newHashSet("Window", "DOMWindow", "WorkerGlobalScope"));

  /**
   * The names of the global object.
   */
  public static final Set<String> GLOBAL_OBJECT_NAMES = Collections.unmodifiableSet(ContainerUtil.newHashSet("window", "globalThis", "global"));

  private static final String PROTOTYPE = "prototype";
  private static final String EXPORTS = "exports";
  private static final String MODULE = "module";

  /**
   * Names of the functions libraries use to extend objects or classes.
   */
  private static final Set<String> EXTENSION_FUNCTION_NAMES =
    ContainerUtil.newHashSet("extend", "inherits", "inherit", "augment", "mixin", "mix", "override", "apply", "assign", "defineProperties");

  /**
   * These operators can form long left-nested chains ("a + b + c + ..."), which callers walk in a
   * loop to keep the stack shallow.
   */
  private static final TokenSet OPERATIONS_TO_AVOID_RECURSIONS =
    TokenSet.create(JSTokenTypes.PLUS, JSTokenTypes.MINUS, JSTokenTypes.MULT, JSTokenTypes.OROR, JSTokenTypes.ANDAND, JSTokenTypes.OR,
                    JSTokenTypes.AND, JSTokenTypes.COMMA);

  private JSSymbolUtil() {
  }

  /**
   * Gets a property with a name that is an identifier, with the name title-cased ("foo" gives
   * "Foo").
   */
  public interface PropertyProcessor {
    void process(String titleCasedPropName, JSProperty property);
  }

  // ---------------------------------------------------------------- reference chains

  /**
   * A chain of plain names ("a.b.c"): references whose qualifiers are references, down to an
   * unqualified one.
   */
  @Contract("null->false")
  public static boolean isAccurateReferenceExpression(@Nullable JSExpression expression) {
    // "this.a" and "f().a" are not accurate, because their chains end in something other than a
    // name.
    return expression instanceof JSReferenceExpression && getReferenceParts((JSReferenceExpression)expression) != null;
  }

  /**
   * The names of a chain of plain names, from the first; null if the chain holds anything else.
   */
  @Nullable
  public static List<String> getReferenceParts(@Nullable JSExpression expression) {
    if (!(expression instanceof JSReferenceExpression)) return null;
    List<String> parts = new ArrayList<>();
    JSExpression current = expression;
    // The walk goes from the last name towards the first qualifier, inserting at the front, so
    // "a.b.c" gives [a, b, c].
    while (current instanceof JSReferenceExpression) {
      String name = ((JSReferenceExpression)current).getReferenceName();
      // A part without a name rejects the whole chain.
      if (name == null) return null;
      parts.add(0, name);
      current = ((JSReferenceExpression)current).getQualifier();
    }
    // A leftover qualifier that is not a reference, such as this or a call, makes the chain
    // inaccurate.
    return current == null ? parts : null;
  }

  /**
   * The qualified name of a chain of plain names, null for any other reference.
   */
  @Nullable
  public static JSQualifiedName getAccurateReferenceName(@Nullable PsiQualifiedReference reference) {
    if (!(reference instanceof JSReferenceExpression)) return null;
    List<String> parts = getReferenceParts((JSReferenceExpression)reference);
    return parts != null ? JSQualifiedNameImpl.fromComponents(parts) : null;
  }

  /**
   * Whether the reference is the chain of the given names ("React", "createClass" for
   * React.createClass).
   */
  @Contract("null,_->false")
  public static boolean isAccurateReferenceExpressionName(@Nullable JSExpression expression, String... names) {
    List<String> parts = getReferenceParts(expression);
    // The lengths must match exactly: "React.createClass.x" does not match React, createClass.
    if (parts == null || parts.size() != names.length) return false;
    for (int i = 0; i < names.length; i++) {
      if (!parts.get(i).equals(names[i])) return false;
    }
    return true;
  }

  /**
   * The qualified name a qualifier refers to, as far as it is a chain of names; "prototype" is left
   * out ("a.b.prototype" gives "a.b").
   */
  @Nullable
  public static JSQualifiedName getReferencedNamespace(@Nullable JSExpression qualifier) {
    if (!(qualifier instanceof JSReferenceExpression)) return null;
    List<String> parts = getReferenceParts((JSReferenceExpression)qualifier);
    if (parts == null) return null;
    List<String> names = new ArrayList<>(parts);
    // Only the first "prototype" is removed, wherever it stands. So "a.prototype.b" gives "a.b",
    // and "prototype" alone gives null.
    names.remove(PROTOTYPE);
    return names.isEmpty() ? null : JSQualifiedNameImpl.fromComponents(names);
  }

  /**
   * The name an indexed access with a literal index defines ("a['b']" gives "b").
   */
  @Nullable
  public static String getIndexedPropertyName(@NotNull JSIndexedPropertyAccessExpression expression) {
    JSExpression index = expression.getIndexExpression();
    // A computed index such as a[x] gives null.
    return index instanceof JSLiteralExpression ? ((JSLiteralExpression)index).getValueAsPropertyName() : null;
  }

  /**
   * A string literal holding a dotted name ('a.b.C') as a qualified name.
   */
  @Nullable
  public static JSQualifiedName getLiteralValueAsQualifiedName(@Nullable JSLiteralExpression literal) {
    if (literal == null || !literal.isQuotedLiteral()) return null;
    String value = literal.getStringValue();
    if (StringUtil.isEmpty(value)) return null;
    // Empty parts are kept (excludeEmpty is false), so they go through the identifier check like
    // the others.
    for (String part : StringUtil.split(value, ".", true, false)) {
      if (!JSNamesValidation.isIdentifierName(part)) return null;
    }
    return JSQualifiedNameImpl.fromQualifiedName(value);
  }

  // ---------------------------------------------------------------- namespaces

  /**
   * The namespace a reference chain names; "a.b.prototype" names the instance side of a.b.
   */
  @Nullable
  public static JSNamespace createNamespaceFromReferenceExpression(@NotNull JSReferenceExpression expression,
                                                                  @NotNull JSContext context,
                                                                  boolean strict) {
    List<String> parts = getReferenceParts(expression);
    if (parts == null) return null;
    JSContext actualContext = context;
    // A trailing "prototype" on a longer chain is dropped and overrides the given context with
    // INSTANCE: "A.prototype" names A's instance side. A lone "prototype" stays a name.
    if (parts.size() > 1 && PROTOTYPE.equals(parts.get(parts.size() - 1))) {
      parts = parts.subList(0, parts.size() - 1);
      actualContext = JSContext.INSTANCE;
    }
    return JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromComponents(parts), actualContext, expression, strict);
  }

  /**
   * The type a reference chain names.
   */
  @Nullable
  public static JSType createTypeFromReferenceExpression(@NotNull JSReferenceExpression expression, @NotNull JSTypeContext typeContext) {
    JSQualifiedName name = getAccurateReferenceName(expression);
    if (name == null) return null;
    return JSNamedTypeFactory.createType(name.getQualifiedName(), JSTypeSourceFactory.createTypeSource(expression, false), typeContext);
  }

  /**
   * The namespace an expression stands for, found in the file alone: this (the namespace of the
   * enclosing context), a chain of names whose first name may be a local alias of another
   * namespace, an object literal assigned to a name.
   */
  @Nullable
  public static JSNamespace evaluateNamespaceLocally(@Nullable JSExpression expression) {
    return evaluateNamespaceLocally(expression, null);
  }

  @Nullable
  public static JSNamespace evaluateNamespaceLocally(@Nullable JSExpression expression, @Nullable Set<PsiElement> visited) {
    if (expression == null) return null;
    // Parentheses are removed first, so "(this)" and "(a.b)" are handled like the bare forms.
    expression = JSUtils.unparenthesize(expression);
    if (expression instanceof JSThisExpression) {
      return JSContextResolver.resolveContext(expression);
    }
    if (expression instanceof JSReferenceExpression) {
      // The alias expansion is tried first, and the chain as written is the fallback.
      JSNamespace replaced = replaceLocalVars((JSReferenceExpression)expression, visited);
      if (replaced != null) return replaced;
      return evaluateNamespaceLocallyAsIs(expression);
    }
    if (expression instanceof JSObjectLiteralExpression) {
      return findNamespace(expression);
    }
    return null;
  }

  /**
   * The namespace a chain of names stands for as written, with no local alias replaced.
   */
  @Nullable
  public static JSNamespace evaluateNamespaceLocallyAsIs(@Nullable JSExpression expression) {
    if (!(expression instanceof JSReferenceExpression)) return null;
    JSReferenceExpression reference = (JSReferenceExpression)expression;
    List<String> parts = getReferenceParts(reference);
    if (parts == null) return null;
    JSContext context = JSContext.STATIC;
    // The chain is static unless it ends in "prototype", as in
    // createNamespaceFromReferenceExpression.
    if (parts.size() > 1 && PROTOTYPE.equals(parts.get(parts.size() - 1))) {
      parts = parts.subList(0, parts.size() - 1);
      context = JSContext.INSTANCE;
    }
    // An empty first name is not resolved, and the namespace then counts as non-local.
    PsiElement head = StringUtil.isEmpty(parts.get(0)) ? null : JSStubBasedPsiTreeUtil.resolveLocally(parts.get(0), reference);
    // The namespace is local when its first name is a local variable or a parameter of the file.
    boolean local = head instanceof JSVariable && ((JSVariable)head).isLocal() || head instanceof JSParameter;
    return JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromComponents(parts), context, reference, false, true, local);
  }

  /**
   * The namespace of a chain whose first name is a local variable initialized with another
   * namespace ("var ns = a.b; ns.c" gives "a.b.c"); null when the first name is not such an alias.
   */
  @Nullable
  public static JSNamespace replaceLocalVars(@NotNull JSReferenceExpression expression) {
    return replaceLocalVars(expression, null);
  }

  @Nullable
  private static JSNamespace replaceLocalVars(@NotNull JSReferenceExpression expression, @Nullable Set<PsiElement> visited) {
    List<String> parts = getReferenceParts(expression);
    if (parts == null || parts.isEmpty()) return null;
    PsiElement head = JSStubBasedPsiTreeUtil.resolveLocally(parts.get(0), expression);
    if (!(head instanceof JSVariable)) return null;
    if (visited == null) visited = new HashSet<>();
    // The visited set is shared by the recursion below. For "var a = b; var b = a;" the second
    // visit of a variable returns null instead of recursing forever.
    if (!visited.add(head)) return null;
    JSExpression initializer = ((JSVariable)head).getInitializer();
    JSNamespace headNamespace;
    // An initializer that is the very expression being evaluated is not followed.
    if (initializer instanceof JSReferenceExpression && initializer != expression) {
      headNamespace = evaluateNamespaceLocally(initializer, visited);
    }
    else if (initializer instanceof JSObjectLiteralExpression) {
      headNamespace = findNamespace(initializer);
    }
    else {
      return null;
    }
    // A namespace without a qualified name cannot be extended by the remaining names.
    if (headNamespace == null || headNamespace.getQualifiedName() == null) return null;
    JSQualifiedName result = headNamespace.getQualifiedName();
    JSContext context = headNamespace.getJSContext();
    // The names after the alias are appended to its namespace: "var ns = a.b; ns.c.d" gives
    // a.b.c.d, static. With only the alias name, its own context is kept.
    for (int i = 1; i < parts.size(); i++) {
      // Only a trailing "prototype" switches to the instance side and is left out; one in the
      // middle is appended as a name.
      if (PROTOTYPE.equals(parts.get(i)) && i == parts.size() - 1) {
        context = JSContext.INSTANCE;
        break;
      }
      result = JSQualifiedNameImpl.create(parts.get(i), result);
      context = JSContext.STATIC;
    }
    // Strictness and locality come from the alias's namespace, not from this expression.
    return JSNamedTypeFactory.createNamespace(result, context, expression, headNamespace.isSourceStrict(), true, headNamespace.isLocal());
  }

  /**
   * The namespace a qualifier evaluates to; when explicitOnly is set, only a namespace evaluated
   * from the file counts, not one that is just the text of the qualifier.
   */
  @Nullable
  public static JSNamespace evaluateReferencedNamespace(@Nullable JSExpression qualifier, boolean explicitOnly) {
    JSNamespace namespace = evaluateNamespaceLocally(qualifier);
    // With explicitOnly set, a failed evaluation returns null, not the text fallback.
    if (namespace != null || explicitOnly) return namespace;
    JSQualifiedName name = getReferencedNamespace(qualifier);
    // The fallback is the chain's text with its first "prototype" removed, always static.
    return name != null ? JSNamedTypeFactory.createNamespace(name, JSContext.STATIC, qualifier, false) : null;
  }

  @Nullable
  public static JSQualifiedName evaluateReferencedNamespace(@Nullable JSExpression qualifier) {
    JSNamespace namespace = evaluateReferencedNamespace(qualifier, false);
    return namespace != null ? namespace.getQualifiedName() : null;
  }

  /**
   * The namespace an object literal makes: the name of the variable, property or definition it is
   * the value of (the instance side for a prototype), or the target of an extend call it is passed
   * to.
   */
  @Nullable
  public static JSNamespace findNamespace(@Nullable JSExpression expression) {
    if (expression == null) return null;
    PsiElement current = expression;
    PsiElement parent = current.getParent();
    // Enclosing parentheses are climbed, so "var a = ({...})" still names a.
    while (parent instanceof JSParenthesizedExpression) {
      current = parent;
      parent = parent.getParent();
    }
    if (parent instanceof JSVariable) {
      String name = ((JSVariable)parent).getName();
      if (name == null) return null;
      JSQualifiedName namespace = ((JSVariable)parent).getNamespace();
      // The variable's own namespace is prefixed to its name.
      return JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(name, namespace), JSContext.STATIC, parent, false, true,
                                                ((JSVariable)parent).isLocal());
    }
    if (parent instanceof JSAssignmentExpression) {
      JSExpression left = ((JSAssignmentExpression)parent).getLOperand();
      // A definition wrapper is unwrapped, so "a.b = {...}" and "A.prototype = {...}" reach the
      // reference below.
      if (left instanceof JSDefinitionExpression) left = ((JSDefinitionExpression)left).getExpression();
      if (left instanceof JSReferenceExpression) {
        return createNamespaceFromReferenceExpression((JSReferenceExpression)left, JSContext.STATIC, false);
      }
      return null;
    }
    if (parent instanceof JSProperty) {
      String name = ((JSProperty)parent).getName();
      PsiElement literal = parent.getParent();
      if (name == null || !(literal instanceof JSObjectLiteralExpression)) return null;
      // Nested literals recurse upward once per level: the innermost literal of "var a = {b: {c:
      // {}}}" gives a.b.c.
      JSNamespace parentNamespace = findNamespace((JSExpression)literal);
      if (parentNamespace == null || parentNamespace.getQualifiedName() == null) return null;
      // A property named "prototype" gives the instance side of the enclosing namespace rather
      // than a nested name.
      if (PROTOTYPE.equals(name)) {
        return JSNamedTypeFactory.createNamespace(parentNamespace.getQualifiedName(), JSContext.INSTANCE, parent, false);
      }
      return JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(name, parentNamespace.getQualifiedName()), JSContext.STATIC,
                                                parent, false, true, parentNamespace.isLocal());
    }
    // Only an unparenthesized literal argument counts: in "extend(A, ({...}))" current is the
    // parenthesized expression.
    if (parent instanceof JSArgumentList && current instanceof JSObjectLiteralExpression) {
      Pair<JSExpression, JSContext> target = findNamespaceFromArgument((JSObjectLiteralExpression)current, (JSArgumentList)parent);
      if (target != null && target.first instanceof JSReferenceExpression) {
        return createNamespaceFromReferenceExpression((JSReferenceExpression)target.first, target.second, false);
      }
    }
    return null;
  }

  /**
   * For an object literal passed to an extend call (extend(A, B, {...}), $.extend(A.prototype,
   * {...})), the expression it extends and whether its members are instance or static members.
   */
  @Nullable
  public static Pair<JSExpression, JSContext> findNamespaceFromArgument(@NotNull JSObjectLiteralExpression literal,
                                                                        @NotNull JSArgumentList argumentList) {
    PsiElement call = argumentList.getParent();
    if (!(call instanceof JSCallExpression)) return null;
    JSExpression methodExpression = ((JSCallExpression)call).getMethodExpression();
    if (!(methodExpression instanceof JSReferenceExpression)) return null;
    String methodName = ((JSReferenceExpression)methodExpression).getReferenceName();
    if (!symbolSeemsToBeExtensionFunction(methodName)) return null;
    JSExpression[] arguments = argumentList.getArguments();
    // When the literal is the first or only argument, the extended name comes from an assignment
    // of the call's result ("A = Base.extend({...})"), as instance members. Other parents give
    // null.
    if (arguments.length < 2 || arguments[0] == literal) {
      PsiElement callParent = call.getParent();
      if (callParent instanceof JSVariable || callParent instanceof JSAssignmentExpression) {
        // For a variable parent the target is null, so the result below is null too.
        JSExpression target = callParent instanceof JSVariable ? null : ((JSAssignmentExpression)callParent).getLOperand();
        if (target instanceof JSDefinitionExpression) target = ((JSDefinitionExpression)target).getExpression();
        return target != null ? Pair.create(target, JSContext.INSTANCE) : null;
      }
      return null;
    }
    JSExpression target = JSUtils.unparenthesize(arguments[0]);
    // "extend(A.prototype, {...})" gives A with instance members.
    if (target instanceof JSReferenceExpression && PROTOTYPE.equals(((JSReferenceExpression)target).getReferenceName())) {
      JSExpression qualifier = ((JSReferenceExpression)target).getQualifier();
      return qualifier != null ? Pair.create(qualifier, JSContext.INSTANCE) : null;
    }
    // The library decides otherwise: "$.extend(A, {...})" gives static members, "Ext.extend(A, B,
    // {...})" instance ones. Unknown libraries default to INSTANCE.
    Ref<JSContext> context = Ref.create(JSContext.UNKNOWN);
    // Only the context set through the Ref is used; the boolean result is ignored.
    isExtendCall(((JSReferenceExpression)methodExpression).getQualifier(), methodName, context);
    JSContext resultContext = context.get() == JSContext.UNKNOWN ? JSContext.INSTANCE : context.get();
    return target != null ? Pair.create(target, resultContext) : null;
  }

  /**
   * The classes an "extend"/"implements"/"mixins" property value names: a reference, a string, the
   * items of an array, the first argument of a call.
   */
  @NotNull
  public static JSExpression[] findClassesNames(@Nullable JSExpression value) {
    // String literals ('a.B') are kept as names, like references.
    if (value instanceof JSReferenceExpression || value instanceof JSLiteralExpression) {
      return new JSExpression[]{value};
    }
    if (value instanceof JSArrayLiteralExpression) {
      List<JSExpression> result = new ArrayList<>();
      // Array items other than references and literals are skipped silently.
      for (JSExpression expression : ((JSArrayLiteralExpression)value).getExpressions()) {
        if (expression instanceof JSReferenceExpression || expression instanceof JSLiteralExpression) result.add(expression);
      }
      return result.toArray(JSExpression.EMPTY_ARRAY);
    }
    if (value instanceof JSCallExpression) {
      JSExpression[] arguments = ((JSCallExpression)value).getArguments();
      // Only the first argument of a call counts, and only when it is a reference or a literal.
      if (arguments.length > 0 && (arguments[0] instanceof JSReferenceExpression || arguments[0] instanceof JSLiteralExpression)) {
        return new JSExpression[]{arguments[0]};
      }
    }
    return JSExpression.EMPTY_ARRAY;
  }

  /**
   * Whether the two elements are in the same namespace.
   */
  public static boolean areElementsFromSameNamespace(@NotNull JSElementBase element, @NotNull JSElementBase other) {
    JSQualifiedName namespace = element.getJSNamespace().getQualifiedName();
    JSQualifiedName otherNamespace = other.getJSNamespace().getQualifiedName();
    // Two elements whose namespaces both have no qualified name count as the same namespace.
    return namespace == null ? otherNamespace == null : namespace.equals(otherNamespace);
  }

  /**
   * The top-level namespace, the namespace of the exports of a module or of the global object.
   */
  @Contract("null->true")
  public static boolean isExportsOrGlobalNamespace(@Nullable JSQualifiedName namespace) {
    if (namespace == null || namespace.getQualifiedName().isEmpty()) return true;
    String qualifiedName = namespace.getQualifiedName();
    // "exports" and "module.exports" must be the whole name: "a.exports" is not top level.
    return EXPORTS.equals(qualifiedName) || (MODULE + "." + EXPORTS).equals(qualifiedName) ||
           namespace.getParent() == null && (GLOBAL_OBJECT_NAMES.contains(qualifiedName) || GLOBAL_TYPE_NAMES.contains(qualifiedName));
  }

  /**
   * Whether a static or an instance member is declared: static for class members with the static
   * modifier, for the members of an enum (E.A), for definitions on a namespace, instance for class
   * members and definitions on a prototype.
   */
  @NotNull
  public static JSContext getContext(@NotNull PsiElement element, boolean useTypesFromJSDoc) {
    // Enum fields are static before any other rule applies.
    if (element instanceof TypeScriptEnumField) return JSContext.STATIC;
    if (element instanceof JSAttributeListOwner) {
      JSAttributeList attributeList = ((JSAttributeListOwner)element).getAttributeList();
      // The static modifier wins over class membership.
      if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.STATIC)) return JSContext.STATIC;
    }
    // Any other class member is an instance member.
    if (JSUtils.getMemberContainingClass(element) != null) {
      return JSContext.INSTANCE;
    }
    // The doc tag is consulted only when asked, and only after the modifier and class rules.
    if (useTypesFromJSDoc) {
      PsiComment comment = JSDocumentationUtils.findDocComment(element);
      if (comment instanceof JSDocComment && JSDocumentationUtils.hasJSDocTag(element, JSDocumentationProcessor.MetaDocType.STATIC)) {
        return JSContext.STATIC;
      }
    }
    if (element instanceof JSDefinitionExpression) {
      JSExpression expression = ((JSDefinitionExpression)element).getExpression();
      JSExpression qualifier = expression instanceof JSReferenceExpression ? ((JSReferenceExpression)expression).getQualifier() : null;
      // "this.x = ..." and "A.prototype.x = ..." give instance, "A.x = ..." static, and an
      // unqualified "x = ..." unknown.
      if (qualifier instanceof JSThisExpression) return JSContext.INSTANCE;
      if (qualifier instanceof JSReferenceExpression && PROTOTYPE.equals(((JSReferenceExpression)qualifier).getReferenceName())) {
        return JSContext.INSTANCE;
      }
      return qualifier != null ? JSContext.STATIC : JSContext.UNKNOWN;
    }
    // Every other declaration, such as top-level functions and variables, is static.
    return JSContext.STATIC;
  }

  // ---------------------------------------------------------------- modules

  /**
   * "module.exports" or "exports".
   */
  public static boolean isExportReference(@Nullable JSReferenceExpression expression) {
    // This matches by text only; a local declaration of module or exports still counts here.
    return isAccurateReferenceExpressionName(expression, MODULE, EXPORTS) || isAccurateReferenceExpressionName(expression, EXPORTS);
  }

  /**
   * "module.exports", or "exports" that is not a declaration of the file.
   */
  public static boolean isExplicitExportReference(@Nullable JSReferenceExpression expression) {
    if (isAccurateReferenceExpressionName(expression, MODULE, EXPORTS)) {
      // A file that declares its own "module" or "exports" shadows the module one, and such
      // references do not count.
      return JSStubBasedPsiTreeUtil.resolveLocally(MODULE, expression) == null;
    }
    if (isAccurateReferenceExpressionName(expression, EXPORTS)) {
      return JSStubBasedPsiTreeUtil.resolveLocally(EXPORTS, expression) == null;
    }
    return false;
  }

  // ---------------------------------------------------------------- extend calls

  /**
   * A name like the functions libraries use to extend objects (extend, inherits, mixin...).
   */
  @Contract("null->false")
  public static boolean symbolSeemsToBeExtensionFunction(@Nullable String name) {
    // This is a match by name only, so every "apply" and "assign" call counts, whatever it is
    // called on.
    return name != null && EXTENSION_FUNCTION_NAMES.contains(name);
  }

  /**
   * A call of an extension function of a known library (Ext.extend, YAHOO.lang.extend,
   * goog.inherits, jQuery.extend, Object.assign...); the context says whether the members it adds
   * are instance or static members.
   */
  public static boolean isExtendCall(@Nullable JSExpression qualifier, @Nullable String methodName, @NotNull Ref<JSContext> context) {
    // A qualifier that is not a reference, such as a call result, never matches.
    if (!(qualifier instanceof JSReferenceExpression) || methodName == null) return false;
    JSReferenceExpression reference = (JSReferenceExpression)qualifier;
    // The qualifiers must match exactly: "window.jQuery.extend" is not recognised.
    if ("extend".equals(methodName) &&
        (isAccurateReferenceExpressionName(reference, "Ext") || isAccurateReferenceExpressionName(reference, "YAHOO", "lang") ||
         isAccurateReferenceExpressionName(reference, "Y") || isAccurateReferenceExpressionName(reference, "Class"))) {
      // These libraries add the members to the prototype of the derived class.
      context.set(JSContext.INSTANCE);
      return true;
    }
    if ("inherits".equals(methodName) && (isAccurateReferenceExpressionName(reference, "goog") ||
                                          isAccurateReferenceExpressionName(reference, "util"))) {
      context.set(JSContext.INSTANCE);
      return true;
    }
    if ("extend".equals(methodName) && (isAccurateReferenceExpressionName(reference, "jQuery") ||
                                        isAccurateReferenceExpressionName(reference, "$") ||
                                        isAccurateReferenceExpressionName(reference, "_"))) {
      // These copy members onto the target object itself, so they are static.
      context.set(JSContext.STATIC);
      return true;
    }
    if ("extend".equals(methodName) && (isAccurateReferenceExpressionName(reference, "jQuery", "fn") ||
                                        isAccurateReferenceExpressionName(reference, "$", "fn"))) {
      // $.fn is the plugin prototype, so its members are instance members.
      context.set(JSContext.INSTANCE);
      return true;
    }
    if ("assign".equals(methodName) && isAccurateReferenceExpressionName(reference, "Object")) {
      context.set(JSContext.STATIC);
      return true;
    }
    return false;
  }

  /**
   * An extension function called unqualified or on a library namespace at the top level of a file
   * (a function of the file itself: extend(Derived, Base)).
   */
  public static boolean isExtendCallOutsideFunction(@Nullable JSExpression qualifier, @Nullable String methodName,
                                                    @NotNull Ref<JSContext> context) {
    if (!symbolSeemsToBeExtensionFunction(methodName)) return false;
    // An unqualified call such as extend(Derived, Base) always counts, with instance members.
    if (qualifier == null) {
      context.set(JSContext.INSTANCE);
      return true;
    }
    // A qualified call counts only for the known libraries: "foo.extend(...)" does not.
    return isAccurateReferenceExpression(qualifier) && isExtendCall(qualifier, methodName, context);
  }

  // ---------------------------------------------------------------- object literals and accessors

  /**
   * Gives each property of the literal with an identifier name to the processor.
   */
  public static void forEachIdentifierProperty(@NotNull JSObjectLiteralExpression literal, @NotNull PropertyProcessor processor) {
    for (JSProperty property : literal.getProperties()) {
      String name = property.getName();
      // Properties whose names are not identifier names are skipped.
      if (name == null || !JSNamesValidation.isIdentifierName(name)) continue;
      // Only the first character is upper-cased: "fooBar" gives "FooBar", and then the getter name
      // "getFooBar".
      processor.process(StringUtil.capitalize(name), property);
    }
  }

  @NotNull
  public static String suggestGetterName(@NotNull String titleCasedName) {
    return "get" + titleCasedName;
  }

  @NotNull
  public static String suggestSetterName(@NotNull String titleCasedName) {
    return "set" + titleCasedName;
  }

  /**
   * The name as it can follow a dot or stand in a member access: a name that is not an identifier
   * is quoted (with escapes) and put in brackets; a computed name ("[x]") stays as it is.
   */
  @NotNull
  public static String handleSpecialPropertyNames(@NotNull String name, char quote) {
    // Any name starting with "[" and ending with "]" is taken as computed and returned unchanged.
    if (name.startsWith("[") && name.endsWith("]")) return name;
    if (isValidPropertyName(name)) return name;
    StringBuilder builder = new StringBuilder();
    builder.append('[').append(quote);
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      // The quote character and backslashes are escaped and a newline becomes \n; other characters
      // are copied as they are. With quote ', the name a'b gives ['a\'b'].
      if (c == quote || c == '\\') builder.append('\\');
      if (c == '\n') {
        builder.append("\\n");
        continue;
      }
      builder.append(c);
    }
    builder.append(quote).append(']');
    return builder.toString();
  }

  /**
   * A name that can follow a dot: an identifier name.
   */
  public static boolean isValidPropertyName(@Nullable String name) {
    return name != null && JSNamesValidation.isIdentifierName(name);
  }

  // ---------------------------------------------------------------- constructors

  /**
   * A name of a constructor by convention: it starts with an upper-case letter.
   */
  @Contract("null->false")
  public static boolean isConstructorName(@Nullable String name) {
    // Only the first character is tested: "Foo" yes, "foo" and "_Foo" no, and the empty name no.
    return name != null && !name.isEmpty() && Character.isUpperCase(name.charAt(0));
  }

  /**
   * A function that surely is a constructor: a class constructor, a function marked as a class or
   * constructor, an ES6 class.
   */
  public static boolean isDefinitelyConstructor(@Nullable PsiElement element) {
    if (element instanceof JSClass) return true;
    if (!(element instanceof JSFunction)) return false;
    JSFunction function = (JSFunction)element;
    // This covers a constructor function or a function marked as a class or interface.
    return function.isConstructor() || function.isClassOrInterface() != JSElementBase.ClassOrInterface.NONE;
  }

  /**
   * A symbol that declares a class, called with new rather than as a function.
   */
  public static boolean isConstructorSymbol(@NotNull JSPsiElementBase element) {
    if (element instanceof JSClass) return true;
    if (element.isClassOrInterface() != JSElementBase.ClassOrInterface.NONE) return true;
    return element instanceof JSFunction && ((JSFunction)element).isConstructor();
  }

  /**
   * Whether the type is declared as an interface in the file of the comment (by an
   * {@code @interface} doc tag on the declaration with that name).
   */
  public static boolean isInterface(@Nullable String typeName, @Nullable PsiElement context) {
    if (typeName == null || context == null) return false;
    PsiFile file = context.getContainingFile();
    if (file == null) return false;
    // Each call walks every doc comment of the file.
    for (JSDocComment comment : PsiTreeUtil.findChildrenOfType(file, JSDocComment.class)) {
      PsiElement attached = JSDocumentationUtils.findAttachedElementFromComment(comment);
      if (attached == null) continue;
      String qualifiedName = JSDocumentationUtils.getQualifiedNameFromPsi(attached);
      // The type name is compared with the qualified name of the element the comment is attached
      // to, not with the comment text.
      if (typeName.equals(qualifiedName) && JSDocumentationUtils.hasJSDocTag(attached, JSDocumentationProcessor.MetaDocType.INTERFACE)) {
        return true;
      }
    }
    return false;
  }

  // ---------------------------------------------------------------- expressions

  @Contract("null->false")
  public static boolean isNullLiteral(@Nullable JSExpression expression) {
    JSExpression unparenthesized = JSUtils.unparenthesize(expression);
    // "(null)" counts as the null literal.
    return unparenthesized instanceof JSLiteralExpression && ((JSLiteralExpression)unparenthesized).isNullLiteral();
  }

  /**
   * "undefined" (not declared in the file) or "void" of something.
   */
  @Contract("null->false")
  public static boolean isUndefinedExpression(@Nullable JSExpression expression) {
    JSExpression unparenthesized = JSUtils.unparenthesize(expression);
    if (unparenthesized instanceof JSReferenceExpression) {
      // "undefined" counts only when the file does not declare its own; "void" counts with any
      // operand.
      return isAccurateReferenceExpressionName((JSReferenceExpression)unparenthesized, "undefined") &&
             JSStubBasedPsiTreeUtil.resolveLocally("undefined", unparenthesized) == null;
    }
    return unparenthesized instanceof JSPrefixExpression && ((JSPrefixExpression)unparenthesized).getOperationSign() == JSTokenTypes.VOID_KEYWORD;
  }

  /**
   * A literal, or a number literal with a sign (-1, +2).
   */
  @Contract("null->false")
  public static boolean isLiteralOrLiteralWithSign(@Nullable JSExpression expression) {
    // No parentheses are removed here, so "(1)" is false; typeMayBeInlined removes them before
    // calling.
    if (expression instanceof JSLiteralExpression) return true;
    if (!(expression instanceof JSPrefixExpression)) return false;
    IElementType sign = ((JSPrefixExpression)expression).getOperationSign();
    JSExpression operand = ((JSPrefixExpression)expression).getExpression();
    // A sign counts only on a numeric literal: "-1" yes, "-'a'" and "- -1" no.
    return (sign == JSTokenTypes.MINUS || sign == JSTokenTypes.PLUS) && operand instanceof JSLiteralExpression &&
           ((JSLiteralExpression)operand).isNumericLiteral();
  }

  /**
   * The types of the predefined global names that are not declared by libraries: undefined, NaN,
   * Infinity.
   */
  @Nullable
  public static JSType getPredefinedType(@NotNull JSReferenceExpression expression) {
    // Qualified names such as "a.undefined" are not predefined.
    if (expression.getQualifier() != null) return null;
    String name = expression.getReferenceName();
    JSTypeSource source = JSTypeSourceFactory.createTypeSource(expression, true);
    if ("undefined".equals(name)) return new JSUndefinedType(source);
    if ("NaN".equals(name) || "Infinity".equals(name)) return new JSNumberType(true, source, JSTypeContext.INSTANCE);
    return null;
  }

  /**
   * An initializer whose type is clear without resolving (a literal, a new of a named class, a
   * function, an object or array literal), so the type can be written into the variable.
   */
  public static boolean typeMayBeInlined(@NotNull ASTNode initializer) {
    PsiElement psi = initializer.getPsi();
    // A node that is not an expression is never inlined.
    JSExpression expression = psi instanceof JSExpression ? JSUtils.unparenthesize((JSExpression)psi) : null;
    if (expression == null) return false;
    if (isLiteralOrLiteralWithSign(expression)) return true;
    if (expression instanceof JSFunctionExpression || expression instanceof JSObjectLiteralExpression ||
        expression instanceof JSArrayLiteralExpression) {
      return true;
    }
    if (expression instanceof JSNewExpression) {
      // "new A.B()" qualifies, while "new a[b]()" and "new (f())()" do not.
      return isAccurateReferenceExpression(((JSNewExpression)expression).getMethodExpression());
    }
    return false;
  }

  /**
   * An initializer that makes a local variable worth showing in the structure view: a function,
   * an object literal, a class.
   */
  public static boolean isMeaningfulLocalVariableInitializer(@Nullable JSExpression initializer) {
    JSExpression expression = JSUtils.unparenthesize(initializer);
    // JSClass stands for a class expression used as the initializer.
    return expression instanceof JSFunctionExpression || expression instanceof JSObjectLiteralExpression || expression instanceof JSClass;
  }

  /**
   * The binary operations whose long chains are walked in a loop rather than by recursion.
   */
  public static boolean binaryOpTypeToAvoidRecursions(@Nullable IElementType operation) {
    return operation != null && OPERATIONS_TO_AVOID_RECURSIONS.contains(operation);
  }

  /**
   * The value of an unqualified reference to a variable of the file: its initializer.
   */
  @Nullable
  public static JSElement calcRefExprValue(@NotNull JSReferenceExpression expression) {
    // Qualified references are not evaluated.
    if (expression.getQualifier() != null) return null;
    String name = expression.getReferenceName();
    if (name == null) return null;
    PsiElement resolved = JSStubBasedPsiTreeUtil.resolveLocally(name, expression);
    // Declarations without initializers, such as function declarations, give null.
    if (resolved instanceof JSInitializerOwner) {
      JSExpression initializer = ((JSInitializerOwner)resolved).getInitializer();
      return JSUtils.unparenthesize(initializer);
    }
    return null;
  }

  /**
   * The declaration of the name in the file around the context, assignments counted as
   * declarations.
   */
  @Nullable
  public static JSElement resolveLocallyIncludingDefinitions(@NotNull String name, @NotNull PsiElement context) {
    PsiElement resolved = JSStubBasedPsiTreeUtil.resolveLocally(name, context, true);
    return resolved instanceof JSElement ? (JSElement)resolved : null;
  }

  /**
   * The first argument of a call when it is a literal or another expression (not a function).
   */
  @Nullable
  public static JSElement getFirstLiteralOrExprArg(@NotNull JSArgumentList argumentList) {
    JSExpression[] arguments = argumentList.getArguments();
    if (arguments.length == 0) return null;
    JSExpression first = arguments[0];
    // A function as the first argument (as in define(function(){...})) gives null.
    return first instanceof JSFunctionExpression ? null : first;
  }

  /**
   * The call that calls a function expression right where it is written.
   */
  @Nullable
  public static JSCallExpression getAnonymousFunCall(@NotNull JSFunctionExpression function) {
    PsiElement current = function;
    PsiElement parent = current.getParent();
    // Climbing parentheses covers both "(function(){})()" and "(function(){}).call(this)".
    while (parent instanceof JSParenthesizedExpression) {
      current = parent;
      parent = parent.getParent();
    }
    // A .call or .apply on the function moves one step up to the call of that member.
    if (parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() == current) {
      String name = ((JSReferenceExpression)parent).getReferenceName();
      if ("call".equals(name) || "apply".equals(name)) {
        current = parent;
        parent = parent.getParent();
      }
    }
    if (parent instanceof JSCallExpression && ((JSCallExpression)parent).getMethodExpression() == current) {
      return (JSCallExpression)parent;
    }
    // Since all parentheses around the function were climbed above, this applies only after the
    // call/apply step: "(function(){}.call)(this)".
    if (parent instanceof JSParenthesizedExpression && parent.getParent() instanceof JSCallExpression) {
      return (JSCallExpression)parent.getParent();
    }
    return null;
  }

  /**
   * The argument a parameter of a function expression called in place is given.
   */
  @Nullable
  public static JSExpression getParameterInitialization(@NotNull JSParameter parameter) {
    JSFunction function = parameter.getDeclaringFunction();
    if (!(function instanceof JSFunctionExpression)) return null;
    JSCallExpression call = getAnonymousFunCall((JSFunctionExpression)function);
    if (call == null) return null;
    // The index is found by identity; -1 if the parameter is not among the function's parameters.
    int index = indexOf(function.getParameterVariables(), parameter);
    JSExpression[] arguments = call.getArguments();
    JSExpression methodExpression = call.getMethodExpression();
    String name = methodExpression instanceof JSReferenceExpression ? ((JSReferenceExpression)methodExpression).getReferenceName() : null;
    // call and apply take the this value first; apply passes the arguments as an array
    if (index >= 0 && "call".equals(name)) {
      // For "(function(a, b){}).call(t, 1, 2)" parameter b has index 1 and gets argument 2, the
      // value 2.
      index++;
    }
    else if ("apply".equals(name)) {
      // Only an array literal as the second argument gives values; "apply(t, args)" gives none, so
      // the result is null.
      JSExpression list = arguments.length > 1 ? arguments[1] : null;
      arguments = list instanceof JSArrayLiteralExpression ? ((JSArrayLiteralExpression)list).getExpressions() : JSExpression.EMPTY_ARRAY;
    }
    // A parameter without a matching argument gets null.
    return index >= 0 && index < arguments.length ? arguments[index] : null;
  }

  /**
   * The module name a parameter stands for: the name at its position in the dependency list of an
   * AMD define/require call, or the argument of a require call the parameter is given.
   */
  @Nullable
  public static JSLiteralExpression getParameterInitializationIfRequireArgument(@NotNull JSParameter parameter) {
    JSFunction function = parameter.getDeclaringFunction();
    if (function == null) return null;
    int index = indexOf(function.getParameterVariables(), parameter);
    if (index < 0) return null;
    PsiElement argumentList = function.getParent();
    // The function must be a direct argument; a parenthesized one is not seen as a define or
    // require callback.
    if (argumentList instanceof JSArgumentList && argumentList.getParent() instanceof JSCallExpression) {
      JSCallExpression call = (JSCallExpression)argumentList.getParent();
      // The first array-literal argument is the dependency list. In "define(['a', 'b'],
      // function(a, b){})" parameter b gets 'b'. A non-literal item returns null without trying
      // the in-place call below.
      if (call.isDefineCall() || call.isRequireCall() || isAccurateReferenceExpressionName(
        call.getMethodExpression() instanceof JSReferenceExpression ? (JSReferenceExpression)call.getMethodExpression() : null, "require")) {
        for (JSExpression argument : call.getArguments()) {
          if (argument instanceof JSArrayLiteralExpression) {
            JSExpression[] items = ((JSArrayLiteralExpression)argument).getExpressions();
            if (index < items.length && items[index] instanceof JSLiteralExpression) return (JSLiteralExpression)items[index];
            return null;
          }
        }
      }
    }
    JSExpression initialization = getParameterInitialization(parameter);
    // This covers "(function(m){})(require('m'))", where m gets 'm'.
    if (initialization instanceof JSCallExpression && ((JSCallExpression)initialization).isRequireCall()) {
      JSExpression[] arguments = ((JSCallExpression)initialization).getArguments();
      if (arguments.length > 0 && arguments[0] instanceof JSLiteralExpression) return (JSLiteralExpression)arguments[0];
    }
    return null;
  }

  /**
   * Elements are compared by identity (==), not by equals.
   */
  private static int indexOf(@NotNull Object[] array, @NotNull Object element) {
    for (int i = 0; i < array.length; i++) {
      if (array[i] == element) return i;
    }
    return -1;
  }
}
