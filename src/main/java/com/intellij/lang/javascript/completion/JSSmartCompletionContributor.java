/*
 * Computes smart-completion lookup items for JavaScript and TypeScript references from the type
 * expected at the caret. getSmartCompletionVariants first asks whether a class type is expected,
 * as after new or on the right of as, is or instanceof. If so, it builds constructor,
 * abstract-implementation and subclass items; otherwise, for unqualified references, it offers
 * literal values of the expected type, then public static methods returning it. A separate path,
 * addVariantsForUnqualifiedReference, walks the resolve scope with a type-filtering processor and
 * writes static members as ClassName.member from a threshold index on. Several protected hooks
 * here do nothing and can be overridden by subclasses.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.ecmascript6.TypeScriptQualifiedNameResolver;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSEvaluableTypeBase;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSPrimitiveLiteralType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no instance state, so one shared object can serve every completion request.
 */
public class JSSmartCompletionContributor {
  /**
   * Language extension point under this key, through which language-specific contributors can be
   * looked up.
   */
  public static final LanguageExtension<JSSmartCompletionContributor> EP_NAME
    = new LanguageExtension<>("JavaScript.smartCompletionContributor");

  private final static JSSmartCompletionContributor INSTANCE = new JSSmartCompletionContributor();

  public static JSSmartCompletionContributor getInstance() {
    return INSTANCE;
  }


  @Nullable
  public List<LookupElement> getSmartCompletionVariants(@NotNull JSReferenceExpression location) {
    PsiElement parent = location.getParent();
    // The parent from the completion copy is mapped back to the original file, so type lookups see
    // the real code rather than the copy.
    PsiElement originalParent = CompletionUtil.getOriginalOrSelf(parent);
    // Null and undefined are stripped from a union before the valuable type is chosen, so an
    // expected Foo | null still counts as Foo.
    JSType expectedClassType = JSTypeUtils.getValuableType(JSCompositeTypeImpl.optimizeTypeIfComposite(
      findClassType(originalParent), JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED));

    // Only named and generic types take the class path; other type kinds fall through to the
    // literal and factory-method checks.
    if (expectedClassType instanceof JSNamedType || expectedClassType instanceof JSGenericTypeImpl) {
      // Generic arguments are dropped when the dialect has no generics, so the item text becomes
      // the bare class name.
      if ( expectedClassType instanceof JSGenericTypeImpl &&
           !DialectDetector.hasFeature(location, JSLanguageFeature.GENERICS)) {
        expectedClassType = ((JSGenericTypeImpl)expectedClassType).getType(); // e.g. dialect which does not support generics
      }

      return getClassTypeVariants(location, parent, expectedClassType);
    }

    // Qualified references such as a.b get no smart variants here and yield null.
    if (location.getQualifier() == null) {
      JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(location);
      final List<LookupElement> stringLiteralVariants = getStringLiteralVariants(location, false, expectedType);
      // Literal variants win; static factory methods are only tried when the expected type yields
      // no literals.
      if (stringLiteralVariants != null) return stringLiteralVariants;
      return addOtherSmartVariants(expectedType);
    }
    return null;
  }

  /**
   * Normalizes the expected type the same way as the entry point (generic arguments dropped, null
   * and undefined stripped), then offers static factory methods. Returns null when there is no
   * expected type or it does not resolve to a class.
   */
  @Nullable
  private static List<LookupElement> addOtherSmartVariants(@Nullable JSType expectedType) {
    if (expectedType == null) return null;
    if (expectedType instanceof JSGenericTypeImpl) {
      expectedType = ((JSGenericTypeImpl)expectedType).getType();
    }
    expectedType = JSTypeUtils
      .getValuableType(
        JSCompositeTypeImpl.optimizeTypeIfComposite(expectedType,
                                                              JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED));

    List<LookupElement> staticItems = addStaticFactoryMethods(expectedType);
    if (staticItems != null) return staticItems;

    return null;
  }

  /**
   * Collects the public static functions of the class the expected type resolves to whose return
   * type is equivalent to it, e.g. a static create() returning Point where a Point is expected.
   * Returns null when no class is found, but an empty list when the class has no matching method.
   */
  @Nullable
  private static List<LookupElement> addStaticFactoryMethods(@NotNull JSType expectedType) {
    if (!(expectedType instanceof JSResolvableType)) {
      return null;
    }
    final JSClass jsClass = ((JSResolvableType)expectedType).resolveType().getDeclarationOfType(JSClass.class);
    if (jsClass == null) return null;

    final List<LookupElement> staticItems = new ArrayList<>();


    for(JSFunction function:jsClass.getFunctions()) {
      final JSAttributeList list = function.getAttributeList();

      // Functions with no attribute list, or whose access type is not PUBLIC, are skipped.
      if (list == null || list.getAccessType() != JSAttributeList.AccessType.PUBLIC) continue;

      if (!list.hasModifier(JSAttributeList.ModifierType.STATIC)) {
        continue;
      }

      JSType returnType = function.getReturnType();
      // Evaluable return types are substituted first so they can be compared with the expected
      // type.
      if (returnType instanceof JSEvaluableTypeBase) {
        returnType = returnType.substitute();
      }

      if (returnType != null && returnType.isEquivalentTo(expectedType, null)) {
        staticItems.add(JSLookupUtilImpl.createLookupItemForStaticCall(function, jsClass));
      }
    }

    return staticItems;
  }

  /**
   * Builds items for a place where a class name is expected: either one item that implements an
   * abstract class or interface, or one constructor item for the class or for a variable with a
   * matching construct signature. Subclass names found for the type text are then appended.
   */
  @NotNull
  public List<LookupElement> getClassTypeVariants(PsiElement location, final PsiElement parent, JSType expectedClassType) {
    ArrayList<LookupElement> variants = new ArrayList<>();
    // The item text starts as the type text, e.g. Map<string, number> for a generic type.
    String className = expectedClassType.getTypeText();
    JSClass valueElement = null;
    // A primitive type is replaced by the qualified name of its matching class; if none exists the
    // list comes back empty and no subclass search runs.
    if (expectedClassType instanceof JSPrimitiveType) {
      String matchingTypeName = JSTypeUtils.getQualifiedNameMatchingType(expectedClassType, false);
      if (matchingTypeName == null) return variants;
      className = matchingTypeName;
    }
    // A generic type is resolved through its base type, which is what can lead to a declaring
    // class.
    final JSType possiblyResolvable = expectedClassType instanceof JSGenericTypeImpl ?
                                      ((JSGenericTypeImpl)expectedClassType).getType() : expectedClassType;
    if (possiblyResolvable instanceof JSResolvableType) {
      JSResolvedTypeInfo resolvedTypeInfo = ((JSResolvableType)possiblyResolvable).resolveType();
      valueElement = resolvedTypeInfo.getDeclarationOfType(JSClass.class);
    }
    JSVariable variable = null;

    // When the type resolves to an interface, its qualified name is resolved again at the parent
    // to look for a class of that name, which replaces the interface, or a variable with a
    // matching construct signature.
    if (valueElement instanceof TypeScriptInterface) {
      final String qualifiedName = valueElement.getQualifiedName();

      if (qualifiedName != null) {
        Collection<PsiElement> elements = new TypeScriptQualifiedNameResolver(parent, false).resolveQualifiedName(qualifiedName);

        for(PsiElement element : elements) {
          if (element instanceof JSClass) {
            if (((JSClass)element).isClassOrInterface() == JSElementBase.ClassOrInterface.CLASS) {
              valueElement = (JSClass) element;
              // The first class found ends the search.
              break;
            }
          }
          if (element instanceof JSVariable) {
            // Each variable overwrites the earlier result, and a failed check resets it to null,
            // so only the last variable seen before a class or the end counts.
            variable = verifyVariable((JSVariable)element, possiblyResolvable);
          }
        }
      }
    }

    // A missing constructor, or a missing class, counts as public.
    JSFunction constructor = valueElement == null ? null : JSResolveUtil.getClassConstructor(valueElement);
    JSAttributeList.AccessType constructorAccessType = constructor == null ? JSAttributeList.AccessType.PUBLIC :
                                                       constructor.getAccessType();
    // With no usable variable, new on an interface or abstract class gets an implementation item
    // instead of a constructor call, unless the constructor is private.
    if (variable == null && shouldAddAsAbstract(parent, valueElement)) {
      if (constructorAccessType != JSAttributeList.AccessType.PRIVATE) {
        variants.add(JSLookupUtilImpl.createImplementAbstractOrInterfaceLookupItem(valueElement, className));
      }
    }
    else if (variable != null ||
             constructorAccessType == JSAttributeList.AccessType.PUBLIC ||
             JSDialectSpecificHandlersFactory.forElement(location).createAccessibilityProcessingHandler(location, false)
               .acceptsConstructorWithNew(valueElement, valueElement.getName())) {


      // Otherwise a constructor item is added when a variable was found, the constructor is
      // public, or the dialect's accessibility handler accepts new on the class. The handler is
      // reached only with a non-null class, since a null class gives PUBLIC. The item points at
      // the variable if there is one, and text ending in '>' gets '()', e.g. Array<string> becomes
      // Array<string>().
      LookupElement lookupItem = JSLookupUtilImpl.createPrioritizedLookupItem(
        variable == null ? valueElement : variable,
        className.endsWith(">") ?
        className + "()" :
        className,
        JSLookupPriority.SMART_PRIORITY);
      variants.add(lookupItem);
    }
    // Subclass names are appended after whichever branch ran, even when no class item was added.
    addAllJSClassInheritors(variants, className, parent);
    return variants;
  }

  /**
   * Returns the variable only when its type has a construct signature (one marked new) whose
   * return type matches the expected type once generic arguments are dropped; otherwise null.
   */
  @Nullable
  private static JSVariable verifyVariable(@Nullable JSVariable variable, @NotNull JSType possiblyResolvable) {
    if (variable == null) {
      return null;
    }
    final JSType elementType = JSTypeUtils.getTypeOfElement(variable);
    if (elementType == null) {
      return null;
    }

    List<JSRecordType.CallSignature> callSignatures = elementType.asRecordType().getCallSignatures();
    if (callSignatures.size() > 0 &&
        callSignatures.stream().filter(s -> s.hasNew()).anyMatch(signature -> areEquivalentDroppingGenerics(signature.getReturnType(), possiblyResolvable))) {
      return variable;
    }

    return null;
  }

  /**
   * Compares a construct signature's return type with the expected type, ignoring the signature's
   * generic arguments, e.g. Promise<T> against Promise. Two JSTypeImpl types also match when their
   * resolved type texts are equal.
   */
  private static boolean areEquivalentDroppingGenerics(@Nullable JSType type, @NotNull JSType resolvable) {
    if (type instanceof JSGenericTypeImpl) {
      type = ((JSGenericTypeImpl)type).getType();
    }
    return resolvable.isEquivalentTo(type, null) ||
    resolvable instanceof JSTypeImpl &&
    type instanceof JSTypeImpl &&
    resolvable.getResolvedTypeText().equals(type.getResolvedTypeText());
  }

  /**
   * True only for a new expression whose class is an interface or abstract; the contract records
   * that a null class always gives false.
   */
  @Contract("_, null -> false")
  public boolean shouldAddAsAbstract(@Nullable final PsiElement parent, @Nullable final JSClass valueElement) {
    return parent instanceof JSNewExpression &&
           valueElement != null &&
           (valueElement.isInterface() || TypeScriptPsiUtil.isAbstractElement(valueElement));
  }

  /**
   * Entry for callers that already know whether the caret is inside a string literal: maps the
   * expression back to the original file and uses the type expected there.
   */
  @Nullable
  protected List<LookupElement> getStringLiteralVariants(@NotNull JSExpression location, final boolean insideStringLiteral) {
    final JSExpression sourceLocation = (JSExpression)CompletionUtil.getOriginalOrSelf(location);
    return getStringLiteralVariants(sourceLocation, insideStringLiteral, JSDialectSpecificHandlersFactory.findExpectedType(sourceLocation));
  }

  @Nullable
  private List<LookupElement> getStringLiteralVariants(@NotNull JSExpression location,
                                                       final boolean insideStringLiteral,
                                                       @Nullable final JSType expectedType) {
    // No expected type means no literal variants, reported as null.
    return expectedType == null ? null : getLiteralVariantsForExpectedType(location, insideStringLiteral, expectedType);
  }

  /**
   * Expands and optimizes the expected type, then visits each type in it, adding one item per
   * literal type; inside a string, enum string values are added too. Returns null rather than an
   * empty list when nothing was found.
   */
  @Nullable
  protected List<LookupElement> getLiteralVariantsForExpectedType(@NotNull JSExpression location,
                                                                  final boolean insideStringLiteral,
                                                                  @Nullable final JSType expectedType) {
    final JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(expectedType);

    final List<LookupElement> literalVariants = ContainerUtil.newSmartList();
    JSTypeUtils.processExpandedType(
      t -> {
        processSingleLiteralVariant(location, insideStringLiteral, literalVariants, t);
        if (insideStringLiteral && t instanceof JSResolvableType) {
          addFromEnum(location, literalVariants, (JSResolvableType)t);
        }
        // Returning true keeps the traversal going over the remaining types.
        return true;
      },
      type, false, true, true
    );

    // An empty result becomes null so callers can fall through to other sources, as
    // getSmartCompletionVariants does with static factory methods.
    if (!literalVariants.isEmpty()) {
      return literalVariants;
    }

    return null;
  }

  /**
   * For an enum with literal values, each TypeScript enum field's string value is offered;
   * otherwise the resolved info's single enum constant value is used.
   */
  private void addFromEnum(@NotNull JSExpression location, @NotNull List<LookupElement> literalVariants, @NotNull JSResolvableType type) {
    JSResolvedTypeInfo resolvedTypeInfo = type.resolveType();

    if (resolvedTypeInfo.isEnumWithLiteralValues()) {
      for (TypeScriptEnum typeScriptEnum : resolvedTypeInfo.getDeclarationsOfType(TypeScriptEnum.class)) {
        for (JSField jsField : typeScriptEnum.getFields()) {
          if (jsField instanceof TypeScriptEnumField) {
            addStringFromEnumField(location, literalVariants, ((TypeScriptEnumField)jsField).getConstantValue());
          }
        }
      }
    }
    else {
      addStringFromEnumField(location, literalVariants, resolvedTypeInfo.getEnumConstValue());
    }
  }

  /**
   * Only values with a string form are offered. The item is built as if inside a string literal,
   * so no quotes are added around it.
   */
  private void addStringFromEnumField(@NotNull JSExpression location,
                                      @NotNull List<LookupElement> literalVariants,
                                      @NotNull EnumConstantValue value) {
    String stringValue = value.getStringValue();
    if (stringValue != null) {
      addLiteralLookupItem(location, true, literalVariants, null, stringValue, JSLookupPriority.SMART_PRIORITY);
    }
  }

  /**
   * Outside ActionScript, a generic parameter is replaced by its constraint, which is expanded
   * recursively, e.g. a T constrained to a union of string literals offers each literal. A literal
   * type adds its own value.
   */
  protected void processSingleLiteralVariant(@NotNull JSExpression location,
                                             boolean insideStringLiteral,
                                             @NotNull List<LookupElement> literalVariants, final JSType type) {
    if (!DialectDetector.isActionScript(location) && type instanceof JSGenericParameterImpl) {
      final JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      if (constraintType != null) {
        final List<LookupElement> variantsForExpectedType = getLiteralVariantsForExpectedType(location, insideStringLiteral, constraintType);
        if (variantsForExpectedType != null) literalVariants.addAll(variantsForExpectedType);
      }
    }
    if (type instanceof JSPrimitiveLiteralType) {
      Object literal = ((JSPrimitiveLiteralType)type).getLiteral();
      addLiteralLookupItem(location, insideStringLiteral, literalVariants, type, literal, JSLookupPriority.SMART_PRIORITY);
    }
  }

  /**
   * Adds one smart item for a literal. Outside a string, string values are wrapped in the quote
   * chosen by the code style, e.g. foo becomes 'foo' with single quotes; other literals use the
   * type's code text.
   */
  protected void addLiteralLookupItem(@NotNull JSExpression location,
                                      boolean insideStringLiteral,
                                      @NotNull List<LookupElement> literalVariants,
                                      @Nullable JSType type,
                                      Object literal,
                                      JSLookupPriority priority) {
    // Inside a string literal the quotes already exist, so only string values make sense there.
    if (insideStringLiteral && !(literal instanceof String)) return;
    // A non-string literal takes its text from the type, so that type must be present.
    assert literal instanceof String || type != null;

    String q = literal instanceof String && !insideStringLiteral? JSCodeStyleSettings.getQuote(location) : "";
    String desc = literal instanceof String ?
           q + literal + q :
           type.getTypeText(JSType.TypeTextFormat.CODE);

    String string = literal instanceof String ? (String)literal : null;
    LookupElement prioritizedLookupItem = JSLookupUtilImpl.createPrioritizedLookupItem(
      null, desc, priority, false, null, false, string);
    literalVariants.add(prioritizedLookupItem);
  }

  /**
   * Collects the qualified names of the subclasses found for the class name at the given place,
   * then appends one smart-priority item per name; duplicates are not removed.
   */
  private static void addAllJSClassInheritors(final List<LookupElement> variants, final String className, PsiElement place) {
    final List<String> all = new ArrayList<>();
    JSTypeEvaluateManager.iterateSubclasses(place, className, new JSTypeEvaluateManager.NamespaceProcessor() {
      @Override
      public boolean process(String qName, VirtualFile file) {
        all.add(qName);
        // Returning true continues the iteration over every subclass.
        return true;
      }
    });

    for (String subclass : all) {
      final LookupElement item =
        JSLookupUtilImpl.createPrioritizedLookupItem(null, subclass, JSLookupPriority.SMART_PRIORITY);
      variants.add(item);
    }
  }

  /**
   * Finds the class type expected when the parent is a new expression or an as, is or instanceof
   * expression. For those operators, a specific left-operand type is used, e.g. x instanceof with
   * x typed Shape offers Shape. An unknown, any or Object type falls back to the expected type of
   * the whole expression. Any other parent gives null.
   */
  @Nullable
  protected JSType findClassType(PsiElement parent) {
    if (parent instanceof JSNewExpression) {
      return JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)parent);
    }
    else if (parent instanceof JSBinaryExpression) {
      IElementType opSign = ((JSBinaryExpression)parent).getOperationSign();
      if (opSign == JSTokenTypes.AS_KEYWORD ||
          opSign == JSTokenTypes.IS_KEYWORD ||
          opSign == JSTokenTypes.INSTANCEOF_KEYWORD) {
        final JSType type = JSResolveUtil.getExpressionJSType(((JSBinaryExpression)parent).getLOperand());
        if (type != null && !(type instanceof JSAnyType) && !(type instanceof JSObjectType)) {
          return type;
        }

        return JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)parent);
      }
    }
    return null;
  }

  /**
   * Returns an empty list rather than null when no type is expected here.
   */
  @NotNull
  protected List<LookupElement> addVariantsForUnqualifiedReference(@NotNull JSReferenceExpression location) {
    final JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(location);
    if (expectedType == null) return Collections.emptyList();

    List<LookupElement> variants = new ArrayList<>();

    addVariantsForUnqualifiedExpectedType(expectedType, location, variants);
    return variants;
  }

  /**
   * Feeds the filtering processor from the scope walk (smart action only), the class hook and the
   * context-class hook, then turns each result into an item. Results from index
   * qualifiedStaticVariantsStart on are statics written as ClassName.member. The start is
   * Integer.MAX_VALUE, so nothing is qualified unless processContextClass lowers it.
   */
  protected void addVariantsForUnqualifiedExpectedType(@NotNull JSType expectedType,
                                                       @NotNull final JSReferenceExpression location,
                                                       @NotNull List<LookupElement> variants) {
    PsiElement parent = location.getParent();
    int qualifiedStaticVariantsStart = Integer.MAX_VALUE;
    final PsiElement parentInOriginalTree = CompletionUtil.getOriginalOrSelf(parent);

    SinkResolveProcessor<?> processor = createProcessor(expectedType, parentInOriginalTree);
    JSClass ourClass = JSResolveUtil.getClassOfContext(parentInOriginalTree);

    processVariantsIfDoingSmartCompletion(expectedType, variants, parentInOriginalTree, processor, ourClass);
    processClasses(parentInOriginalTree, processor);
    // The hook returns the result index from which statics need qualifying; the default returns
    // its input unchanged.
    qualifiedStaticVariantsStart = processContextClass(location, expectedType, parent, variants, qualifiedStaticVariantsStart, processor, ourClass);

    // i counts added items only, and used keeps each name from being added twice.
    int i = 0;
    Set<String> used = new THashSet<>();

    List<PsiElement> results = processor.getResults();

    if (results != null) {
      String referencedParameterName = null;

      // When completing a call argument, the matching parameter's name is found, and a result with
      // that same name gets the priority getSmartVariantPriority gives to a match.
      if (parent instanceof JSArgumentList) {
        JSParameterItem parameter = JSResolveUtil.findParameterForUsedArgument(location, (JSArgumentList)parent);

        if (parameter != null) {
          referencedParameterName = parameter.getName();
        }
      }

      for (PsiElement o : results) {
        JSNamedElement namedElement = (JSNamedElement)o;
        String name = namedElement.getName();
        String additionalPrefix = null;

        // Variables and functions past the threshold are written with their owning class, e.g.
        // create in class Point becomes Point.create, and the bare name is passed as the
        // additional prefix.
        if ((namedElement instanceof JSVariable || namedElement instanceof JSFunction) && needToQualify(qualifiedStaticVariantsStart, i)) {
          PsiElement element = JSResolveUtil.findParent(namedElement);

          if (element instanceof JSClass) {
            additionalPrefix = name;
            name = ((JSClass)element).getName() + "." + name;
          }
        }

        // Null names and names already added are skipped.
        if (name != null && used.add(name)) {
          JSLookupPriority priority = JSLookupPriority.getSmartVariantPriority(name.equals(referencedParameterName));
          LookupElement prioritizedLookupItem =
            JSLookupUtilImpl.createPrioritizedLookupItem(namedElement, name, priority, false, null, false, additionalPrefix);
          variants.add(prioritizedLookupItem);
          i++;
        }
        else if (i < qualifiedStaticVariantsStart) {
          // A skipped result before the threshold moves it down by one, since i counts only added
          // items. With threshold 3 and a duplicate at i 1, the static that was result 3 is
          // checked at i 2 against threshold 2 and is still qualified.
          qualifiedStaticVariantsStart--;
        }
      }
    }
  }

  /**
   * Only for the explicit smart-completion action: walks up from the original parent with
   * hierarchy processing and the current class scope, then adds true and false when a boolean is
   * expected.
   */
  protected void processVariantsIfDoingSmartCompletion(@NotNull JSType expectedType,
                                                       @NotNull List<LookupElement> variants,
                                                       PsiElement parentInOriginalTree,
                                                       @NotNull SinkResolveProcessor<?> processor,
                                                       JSClass ourClass) {
    if (JSCompletionContributor.getInstance().isDoingSmartCodeCompleteAction()) {
      processor.setToProcessHierarchy(true);
      processor.configureClassScope(ourClass);

      JSResolveUtil.treeWalkUp(processor, parentInOriginalTree, parentInOriginalTree.getParent(), parentInOriginalTree);
      // Unqualified statics from instance context were allowed only during the walk; later
      // processing no longer accepts them.
      processor.setAllowUnqualifiedStaticsFromInstance(false);

      if (expectedType instanceof JSBooleanType) {
        variants.add(JSLookupUtilImpl.createPrioritizedLookupItem(null, "true", JSLookupPriority.SMART_PRIORITY));
        variants.add(JSLookupUtilImpl.createPrioritizedLookupItem(null, "false", JSLookupPriority.SMART_PRIORITY));
      }
    }
  }

  /**
   * Builds a resolve processor that passes on to the sink only elements that isAcceptableVariant
   * accepts for the expected type. A rejected element returns true, so the walk goes on without
   * recording it.
   */
  @NotNull
  private static SinkResolveProcessor<CompletionResultSink> createProcessor(JSType expectedType, PsiElement parentInOriginalTree) {
    final CompletionResultSink resultSink = new CompletionResultSink(parentInOriginalTree, null);
    // The inheritance context is computed once from the original parent and read back from the
    // sink on each execute call.
    resultSink.setSmartCompletionInheritanceProcessingContext(JSSmartCompletionVariantsHandler.initProcessingContext(parentInOriginalTree));

    SinkResolveProcessor<CompletionResultSink> processor = new SinkResolveProcessor<CompletionResultSink>(resultSink) {
      {
        // The instance initializer enables unqualified statics and local resolve before the
        // processor is used.
        setAllowUnqualifiedStaticsFromInstance(true);
        setLocalResolve(true);
      }

      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        return !JSSmartCompletionVariantsHandler.isAcceptableVariant(element, expectedType,
                                                                     resultSink
                                                                       .getSmartCompletionInheritanceProcessingContext()
        ) || super.execute(element, state);
      }
    };
    return processor;
  }

  /**
   * Hook for subclasses to add context-class variants and return the result index where qualified
   * statics begin; here it adds nothing and keeps the index.
   */
  protected int processContextClass(@NotNull final JSReferenceExpression location,
                                    JSType expectedType,
                                    PsiElement parent,
                                    List<LookupElement> variants,
                                    int qualifiedStaticVariantsStart,
                                    SinkResolveProcessor<?> processor,
                                    JSClass ourClass) {
    return qualifiedStaticVariantsStart;
  }


  /**
   * A result is qualified once the added-item count has reached the threshold; with the default
   * Integer.MAX_VALUE threshold none are.
   */
  protected boolean needToQualify(int qualifiedStaticVariantsStart, int i) {
    return qualifiedStaticVariantsStart <= i;
  }

  /**
   * Hook for subclasses to run class declarations through the processor; empty here.
   */
  protected void processClasses(PsiElement parentInOriginalTree, SinkResolveProcessor<?> processor) {}

  /**
   * Returns the other list when one is null, so null only if both are; otherwise a combined list
   * with the extra variants first, then the completion variants.
   */
  @Nullable
  protected static <T> List<T> mergeVariants(@Nullable List<T> completionVariants, @Nullable List<T> extraVariants) {
    if (extraVariants == null) return completionVariants;
    if (completionVariants == null) return extraVariants;

    return ContainerUtil.concat(extraVariants, completionVariants);
  }
}
