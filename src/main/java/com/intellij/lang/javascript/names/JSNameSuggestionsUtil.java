/*
 * Suggests names for JavaScript and TypeScript code. It derives variable, parameter and type names
 * from an expression, from its type, or from the syntax around a place in the tree, and converts
 * between element names and file names using code-style settings. Expression-based suggestions
 * start in processCandidates, which pushes raw names into a Processor. The public entry points
 * split each raw name into camel-case tails with generateNamesFromQualifiedName and pass every
 * tail through ensureUniqueVariableName, which appends counters until findExistingInScopeAndUp
 * finds no clash. Place-based suggestions start from evaluateProperContext and
 * generateDefaultNamesFromContext and fall back to a fixed name per entity kind, while
 * NumericNameGenerator supplies English ordinal words for positions.
 */
package com.intellij.lang.javascript.names;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageNamesValidation;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSGenericSignature;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.codeStyle.NameUtil;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.QualifiedName;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNameSuggestionsUtil {
  /**
   * Within this class it is used only to warn when ensureUniqueVariableName gives up after its
   * attempt limit.
   */
  public static final Logger LOG = Logger.getInstance(JSNameSuggestionsUtil.class);
  /**
   * Ignores the project and returns the fixed suffix that normalizeTypeName strips from type
   * names.
   */
  @NotNull
  public static String getImplSuffix(Project project) {
    return IMPL_SUFFIX;
  }

  @NonNls private static final String IMPL_SUFFIX = "Impl";
  /**
   * Appended to a collection-derived name that cannot be singularized, and to the first name for a
   * for-each item when no name singularizes.
   */
  @NonNls private static final String ELEMENT_SUFFIX = "Element";
  /**
   * Appended to the first collection name to name a for-in loop variable, e.g. "usersKey" for a
   * loop over users.
   */
  @NonNls private static final String KEY_SUFFIX = "Key";
  /**
   * Candidates offered, in this order, for a variable declared in the header of a classic for
   * statement.
   */
  private static final List<String> FOR_LOOP_VARS = Arrays.asList("i", "j", "k");
  /**
   * Splits before every uppercase letter except one at the start, so "UserListItem" becomes
   * "User", "List" and "Item"; suggestFileNameWithoutExtension applies the same pattern written
   * inline.
   */
  public static final String SPLIT_BY_CAMEL_CASE_REGEX = "(?<!^)(?=[A-Z])";

  /**
   * Validates only the last dotted component, so "a.b.Foo" passes when "Foo" is an identifier. It
   * uses the names validator of the context's language, or that of plain JavaScript with no
   * project when context is null.
   */
  @Contract("null, _ -> false")
  private static boolean isIdentifier(@Nullable String s, @Nullable PsiElement context) {
    if (s == null) return false;

    s = QualifiedName.fromDottedString(s).getLastComponent();
    if (s == null) return false;

    Language language = context == null ? JavascriptLanguage.INSTANCE : context.getLanguage();
    Project project = context == null ? null : context.getProject();
    return LanguageNamesValidation.INSTANCE.forLanguage(language).isIdentifier(s, project);
  }

  /**
   * Maps a type to one raw name after expanding it. An unknown or any type gives null, and
   * primitives give one letter: "i" for int or uint, "s" for string, "b" for boolean, "f" for
   * function. Indexable and generic types get a structural name; any other type gives its code
   * text if that is an identifier. The result is neither unique nor split into candidates yet.
   */
  @Nullable
  private static String generateNameFromJSTypeOrNull(@Nullable JSType type, @NotNull PsiElement context) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type == null) return null;
    if (type instanceof JSAnyType) return null;

    // A literal type 'click' yields "click"; an empty literal or one such as '-x' falls back to
    // "s", as a plain string would.
    if (type instanceof JSStringLiteralTypeImpl) {
      String literal = ((JSStringLiteralTypeImpl)type).getLiteral();
      if (literal.length() > 0 && StringUtil.isJavaIdentifierStart(literal.charAt(0))) return literal;
      return "s";
    }

    if (type instanceof JSIntType || type instanceof JSUintType) return "i";
    if (type instanceof JSStringType) return "s";
    if (type instanceof JSBooleanType) return "b";
    if (type instanceof JSPrimitiveFunctionType) return "f";

    String s = type.getTypeText(JSType.TypeTextFormat.CODE);
    // Outside the JavaScript family of dialects, a type written as Class is named "cls".
    if (!DialectDetector.isJavaScriptFamily(context) && "Class".equals(s)) return "cls";

    // Indexable types and generics over a named base type are named from their component or their
    // arguments, not from their code text.
    if (JSTypeUtils.getIndexableComponentType(type) != null ||
        (type instanceof JSGenericTypeImpl && ((JSGenericTypeImpl)type).getType() instanceof JSNamedType)) {
      return getNameForComplexType(type, context);
    }

    // The text may be qualified: isIdentifier checks only its last component, and callers later
    // keep only that component.
    return !StringUtil.isEmpty(s) && isIdentifier(s, context) ? s : null;
  }


  /**
   * Prefers the iterable name over the generic one. An indexable type whose component is User
   * gives "Users", and Promise<User> with a named argument gives "UserPromise". A result that is
   * not a valid identifier in the context's language becomes null.
   */
  @Nullable
  private static String getNameForComplexType(@NotNull JSType type, @NotNull PsiElement context) {
    String s = ObjectUtils.coalesce(getNameFromIterableType(type), getNameFromGenericType(type));
    return !StringUtil.isEmpty(s) && isIdentifier(s, context) ? s : null;
  }

  @Nullable
  private static String getNameFromIterableType(@NotNull JSType type) {
    JSType arrayComponentOrNull = JSTypeUtils.getIndexableComponentType(type);
    if (arrayComponentOrNull != null) {
      return StringUtil.pluralize(arrayComponentOrNull.getTypeText(JSType.TypeTextFormat.CODE));
    }
    return null;
  }

  @Nullable
  private static String getNameFromGenericType(@NotNull JSType type)
  {
    JSGenericTypeImpl genericType = type instanceof JSGenericTypeImpl ? (JSGenericTypeImpl)type : null;
    if (genericType != null && genericType.getType() instanceof JSNamedType) {
      final JSNamedType baseType = (JSNamedType)genericType.getType();
      final List<JSType> arguments = genericType.getArguments();
      String baseText = baseType.getTypeText(JSType.TypeTextFormat.CODE);
      // Only a single named argument is put in front of the base name. With zero arguments,
      // several, or a non-named one, only the base text is returned, e.g. "Map" for a map type
      // with two arguments.
      if (arguments.size() == 1 && arguments.get(0) instanceof JSNamedType) {
        return arguments.get(0).getTypeText(JSType.TypeTextFormat.CODE) + baseText;
      }
      return baseText;
    }
    return null;
  }

  /**
   * Returns the first suggestion, or null when there is none; it uses kind Variable, no prefix,
   * and no taken names beyond those found in scope.
   */
  @Nullable
  public static String generateVariableNameFromExpression(@NotNull JSExpression mainOccurrence, @Nullable PsiElement scope) {
    return generateVariableNameFromExpression(mainOccurrence, scope, false);
  }

  /**
   * Same as the two-argument form, but lets the caller keep indexable types from outranking the
   * expression's own names.
   */
  @Nullable
  public static String generateVariableNameFromExpression(@NotNull JSExpression mainOccurrence, @Nullable PsiElement scope, boolean avoidItemsFromTypes) {
    List<String> names = generateVariableNamesFromExpression(mainOccurrence, scope, "",
                                                             Collections.emptyList(), JSNamedEntityKind.Variable, avoidItemsFromTypes);
    return ContainerUtil.getFirstItem(names);
  }

  /**
   * Uses no prefix and kind Variable, and lets indexable types take priority over shape-based
   * names.
   */
  @NotNull
  public static List<String> generateVariableNamesFromExpression(
    @NotNull JSExpression mainOccurrence,
    @Nullable PsiElement scope,
    @NotNull Collection<String> existing) {
    return generateVariableNamesFromExpression(mainOccurrence, scope, "", existing, JSNamedEntityKind.Variable);
  }

  @NotNull
  public static List<String> generateVariableNamesFromExpression(
    @NotNull JSExpression mainOccurrence,
    @Nullable PsiElement scope,
    @NotNull String namePrefix,
    @NotNull Collection<String> existing,
    @NotNull JSNamedEntityKind entityKind) {
    return generateVariableNamesFromExpression(mainOccurrence, scope, namePrefix, existing, entityKind, false);
  }

  /**
   * Collects raw names from processCandidates in the order they are reported and expands each into
   * candidates. The LinkedHashSet keeps first-seen order and drops duplicates, so the first entry
   * is the strongest suggestion. Each candidate is made unique against scope and existing on its
   * own, and existing is only read. For an indexed access with a non-negative integer literal
   * index, ordinal names are appended last.
   */
  @NotNull
  public static List<String> generateVariableNamesFromExpression(
    @NotNull JSExpression mainOccurrence,
    @Nullable PsiElement scope,
    @NotNull String namePrefix,
    @NotNull Collection<String> existing,
    @NotNull JSNamedEntityKind entityKind,
    boolean avoidItemsFromTypes) {
    Set<String> results = new LinkedHashSet<>();

    final Processor<String> processor = name -> {
      if (StringUtil.isEmpty(name)) {
        // do not provide empty name
        return true;
      }
      // For an indexed access the candidates are singularized, so "users" gives "user".
      for (String candidate : generateNamesFromQualifiedName(name, (mainOccurrence instanceof JSIndexedPropertyAccessExpression))) {
        // A prefix ending in a letter or digit is joined camel-case, so "my" plus "user" gives
        // "myUser". A prefix ending in any other character, such as "_", is joined as it is,
        // giving "_user".
        if (namePrefix.length() > 0) {
          candidate = Character.isLetterOrDigit(namePrefix.charAt(namePrefix.length() - 1))
                      ? StringUtil.capitalize(candidate)
                      : candidate;
          candidate = namePrefix + candidate;
        }
        results.add(ensureUniqueVariableName(candidate, scope, existing, false));
      }
      return true;
    };

    processCandidates(mainOccurrence, processor, entityKind, avoidItemsFromTypes);

    // The ordinal variants are built from the names collected before the bare ordinal is added, so
    // no "firstFirst" appears. For items[0] with results ["item"], the final order is "item",
    // "first", "firstItem".
    if (mainOccurrence instanceof JSIndexedPropertyAccessExpression) {
      final JSLiteralExpression literalExpression =
        ObjectUtils.tryCast(((JSIndexedPropertyAccessExpression)mainOccurrence).getIndexExpression(), JSLiteralExpression.class);
      if (literalExpression != null && literalExpression.getExpressionKind(true).isInteger()) {
        final Object value = literalExpression.getValue();
        if (value instanceof Number) {
          final int intValue = ((Number)value).intValue();
          // Negative indices are skipped because generateOrdinal asserts a non-negative index.
          if (intValue >= 0) {
            final List<String> ordinalVariants = generateOrdinalVariants(results, intValue);
            results.add(generateOrdinal(intValue));
            results.addAll(ordinalVariants);
          }
        }
      }
    }

    return new ArrayList<>(results);
  }

  /**
   * "UserImpl" becomes "User". The bare word "Impl" is kept, because trimming it would leave an
   * empty name.
   */
  @Nullable
  @Contract("null -> null")
  private static String normalizeTypeName(@Nullable String type) {
    if (type == null) return null;

    if (type.endsWith(IMPL_SUFFIX) && type.length() > IMPL_SUFFIX.length()) {
      // trim Impl suffix
      return type.substring(0, type.length() - IMPL_SUFFIX.length());
    }
    return type;
  }

  /**
   * Fallback names per kind, used when the context gives nothing. Variable and Accessor share "x",
   * and any kind not listed gets "obj".
   */
  @NotNull
  private static String getDefaultVariableNameForEntityKind(@NotNull JSNamedEntityKind entityKind) {
    switch (entityKind) {
      case Variable:
      case Accessor:
        return "x";
      case Parameter:
        return "p";
      case Field:
        return "field";
      case Class:
        return "Class";
      case Interface:
        return "Interface";
      case Enum:
        return "Enum";
      case Function:
        return "f";
      default:
        return "obj";
    }
  }

  /**
   * Turns one type name into its camel-case tails and makes each unique; a type that cannot be
   * named gives an empty list. For example, UserServiceImpl is normalized to "UserService", which
   * gives "userService" and "service".
   */
  @NotNull
  public static List<String> generateVariableNamesFromType(@NotNull JSType type, @NotNull PsiElement scope, @NotNull Collection<String> existing) {
    String fromType = normalizeTypeName(generateNameFromJSTypeOrNull(type, scope));
    if (fromType == null) return ContainerUtil.emptyList();

    return ContainerUtil.map(generateNamesFromQualifiedName(fromType, false), nameCandidate -> ensureUniqueVariableName(nameCandidate, scope, existing, false));
  }

  /**
   * Use this method if you need to generate not variable but type name
   * @param jsType type to generate name for
   * @param scope names are made unique in this scope
   */
  @NotNull
  public static List<String> generateTypeNamesFromType(@Nullable JSType jsType, @NotNull PsiElement scope) {
    // Only indexable and generic types are named here; a plain named type gives an empty list
    // because getNameForComplexType returns null for it. Candidates are capitalized, so an array
    // of User gives "Users". The fresh existing set stays empty, so uniqueness comes from the
    // scope search alone.
    if (jsType == null) return ContainerUtil.emptyList();

    String s = getNameForComplexType(jsType, scope);
    if (s == null) return ContainerUtil.emptyList();

    final Set<String> existing = new HashSet<>();
    return ContainerUtil.map(generateNamesFromQualifiedName(s, false),
                      name -> ensureUniqueVariableName(StringUtil.capitalize(name), scope, existing, false));
  }

  /**
   * Takes the first contextual name, otherwise the kind's fixed fallback, so the result is never
   * null.
   */
  @NotNull
  private static String generateDefaultName(@Nullable PsiElement element) {
    final String nameFromContext = ContainerUtil.getFirstItem(generateDefaultNamesFromContext(element));
    return nameFromContext != null ? nameFromContext : getDefaultVariableNameForEntityKind(getEntityKind(element));
  }

  /**
   * Returns all contextual names followed by the kind's fallback as the last entry.
   */
  @NotNull
  private static Collection<String> generateDefaultNames(@Nullable PsiElement element) {
    final Collection<String> result = new ArrayList<>(generateDefaultNamesFromContext(element));
    result.add(getDefaultVariableNameForEntityKind(getEntityKind(element)));
    return result;
  }

  /**
   * Names the loop item for a collection expression. For a for-each style loop (forIn false), the
   * first name that singularizes wins, so "users" gives "user", and "int" or "uint" map to "i". If
   * no name singularizes, or for a for-in loop, the first name gets "Element" or "Key". Passing
   * true for avoidItemsFromTypes keeps indexable types from outranking the expression's own names.
   */
  @Nullable
  @Contract("null, _ -> null")
  private static String evaluateCollectionItemName(@Nullable JSExpression collectionExpression, boolean forIn) {
    if (collectionExpression == null) return null;
    final List<String> names = generateVariableNamesFromExpression(collectionExpression, null, "", new ArrayList<>(), JSNamedEntityKind.Variable, true);
    if (!forIn) {
      for (String name : names) {
        final String unpluralize = StringUtil.unpluralize(name);
        if (unpluralize != null) {
          if ("int".equals(unpluralize) || "uint".equals(unpluralize)) return "i";
          return unpluralize;
        }
      }
    }

    final String item = ContainerUtil.getFirstItem(names);
    return item != null ? (item + (forIn ? KEY_SUFFIX : ELEMENT_SUFFIX)) : null;
  }

  /**
   * Gathers names for a declaration site from its initializer, an enclosing loop, its declared
   * type, the file name for a lone class, and its position in an array destructuring, in that
   * order. generateDefaultName uses only the first entry, so earlier sources win. The names are
   * raw, and callers apply uniqueness.
   */
  @NotNull
  private static Collection<String> generateDefaultNamesFromContext(@Nullable PsiElement element) {
    if (element == null) return ContainerUtil.emptyList();
    final List<String> variants = ContainerUtil.newSmartList();
    if (element instanceof JSVariable) {
      final JSExpression initializer = ((JSVariable)element).getInitializer();
      if (initializer != null) {
        // Indexable initializer types are kept from outranking the initializer's own names here.
        variants.addAll(generateVariableNamesFromExpression(initializer, null, "", Collections.emptyList(), JSNamedEntityKind.Variable, true));
      }
    }

    final PsiElement parent = element.getParent();
    // Handles a for statement whose header is followed by an error element right after this
    // element; the collection is taken from the loop's last child when that child is an expression
    // statement.
    if (parent instanceof JSForStatement) {
      // support possible 'for each'
      if (element.getNextSibling() instanceof PsiErrorElement) {
        final PsiElement lastChild = parent.getLastChild();
        if (lastChild instanceof JSExpressionStatement) {
          ContainerUtil.addIfNotNull(variants, evaluateCollectionItemName(((JSExpressionStatement)lastChild).getExpression(), false));
        }
      }
    } else if (parent instanceof JSVarStatement) {
      final PsiElement forLoop = parent.getParent();
      // for (var k in obj) gives a key name and for each (var v in obj) an item name, because
      // isForEach flips the forIn flag.
      if (forLoop instanceof JSForInStatement) {
        ContainerUtil.addIfNotNull(variants, evaluateCollectionItemName(((JSForInStatement)forLoop).getCollectionExpression(), !((JSForInStatement)forLoop).isForEach()));
      } else if (forLoop instanceof JSForStatement) {
        variants.addAll(FOR_LOOP_VARS);
      }
    }

    if (element instanceof JSVariable) {
      final JSType type = ((JSVariable)element).getJSType();
      if (type != null) {
        // The declared type adds its candidates, with nothing treated as taken beyond the names
        // found in the element's scope.
        List<String> names = generateVariableNamesFromType(type, element, ContainerUtil.emptyList());
        ContainerUtil.addAll(variants, names);
      }
    }

    // A class that is the only statement in its file is offered a name built from the file name,
    // e.g. "UserList" from "user-list.js".
    if (element instanceof JSClass && parent instanceof JSFile && ((JSFile)parent).getStatements().length == 1) {
      ContainerUtil.addIfNotNull(variants, StringUtil.capitalize(fileNameToElementName((JSClass)element, ((JSFile)parent).getName())));
    }

    // Inside an array destructuring, the item name comes from the destructured initializer, and
    // the element's index adds ordinals. In [a, b] = users, b at index 1 gets "user", then
    // "second", then "secondUser", with the ordinal also put in front of every other name gathered
    // so far.
    if (parent instanceof JSDestructuringArray) {
      final PsiElement parentParent = parent.getParent();
      if (parentParent instanceof JSDestructuringElement) {
        final JSExpression initializer = ((JSDestructuringElement)parentParent).getInitializer();
        final String itemName = evaluateCollectionItemName(initializer, false);
        if (itemName != null) {
          variants.add(itemName);
        }
      }
      final JSInitializerOwner[] elements = ((JSDestructuringArray)parent).getElements();
      for (int i = 0; i < elements.length; i++) {
        final JSInitializerOwner elem = elements[i];
        if (elem == element) {
          final List<String> ordinalVariants = generateOrdinalVariants(variants, i);
          variants.add(generateOrdinal(i));
          variants.addAll(ordinalVariants);
          break;
        }
      }
    }

    return variants;
  }

  /**
   * Builds one ordinal variant per given name, all for the same index, in the collection's order.
   */
  @NotNull
  private static List<String> generateOrdinalVariants(Collection<String> variants, final int i) {
    return ContainerUtil.map(variants, variant -> generateOrdinal(i, variant));
  }

  /**
   * Gives the single best name for a declaration at place, made unique in place's scope.
   */
  @NotNull
  public static String generateUniqueVariableNameAtPlace(@Nullable PsiElement place) {
    final PsiElement context = evaluateProperContext(place);
    final String name = generateDefaultName(context);
    return ensureUniqueVariableName(name, place, new HashSet<>(), false);
  }

  /**
   * Returns every name for place, including the kind fallback, each made unique on its own against
   * the scope.
   */
  @NotNull
  public static List<String> generateVariableNamesAtPlace(@Nullable PsiElement place) {
    final PsiElement context = evaluateProperContext(place);
    final Collection<String> defaultNames = generateDefaultNames(context);
    final Set<String> existingNames = new HashSet<>();
    return ContainerUtil.map(defaultNames, n -> ensureUniqueVariableName(n, place, existingNames, false));
  }

  /**
   * Like the list variant, but without the kind fallback and checked against the caller's names,
   * which this method only reads.
   */
  @NotNull
  public static Collection<String> generateVariableNamesAtPlace(@Nullable PsiElement place, @NotNull Set<String> existingNames) {
    final PsiElement context = evaluateProperContext(place);
    final Collection<String> defaultNames = generateDefaultNamesFromContext(context);
    return ContainerUtil.map(defaultNames, n -> ensureUniqueVariableName(n, place, existingNames, false));
  }

  @NotNull
  public static String ensureUniqueVariableName(@NotNull String originalString,
                                                @Nullable PsiElement scope,
                                                @NotNull Collection<String> existing,
                                                boolean skipSearchInScope) {
    // Searches the whole scope with nothing excluded.
    return ensureUniqueVariableName(originalString, scope, existing, skipSearchInScope, null);
  }

  /**
   * Ensure that given variable name is unique in given scope.
   *
   * @param originalString             will generate name based on this string
   * @param scope                      name is unique in this scope
   * @param existing                   existing names
   * @param skipSearchInScope          if true only check given existing list
   * @param scopeToSkip                search in scope will skip elements inside this element
   * @return unique variable name
   */
  @NotNull
  public static String ensureUniqueVariableName(@NotNull String originalString,
                                                @Nullable PsiElement scope,
                                                @NotNull Collection<String> existing,
                                                boolean skipSearchInScope,
                                                @Nullable PsiElement scopeToSkip) {
    // Input that is not a Java-style identifier, or a call with no scope that does not skip the
    // scope search, is returned untouched.
    String currentVariant = originalString;

    // if it is not java identifier just return name we were generated
    if ((skipSearchInScope || scope != null) && StringUtil.isJavaIdentifier(originalString)) {
      int maxAttempts = 100; // if we can't generate unique name in 100 retries we have problems
      int cnt = 0;
      String originalStringWithoutTrailingNumbers = null;
      // A variant is rejected while it is in existing. When the scope search is not skipped and
      // the variant differs from the scope's full text, it is also rejected while fewer than 100
      // attempts have been made and the name is declared or referenced in or above scope, or is
      // not a valid identifier for the scope's language. When skipSearchInScope is false, the
      // guard above keeps scope non-null here.
      while (existing.contains(currentVariant) ||
             !(skipSearchInScope || currentVariant.equals(scope.getText())) &&
             cnt < maxAttempts &&
             (findExistingInScopeAndUp(currentVariant, scope, scopeToSkip) != null ||
              !isIdentifier(currentVariant, scope)))
      {
        cnt++;
        // On the first clash, trailing digits are stripped so numbering restarts from the base: a
        // clashing "item2" tries "item", then "item1", then "item2". A name without trailing
        // digits goes straight to "item1".
        if (originalStringWithoutTrailingNumbers == null) {
          originalStringWithoutTrailingNumbers = originalString;
          // optimize trailing digits number
          int i = originalStringWithoutTrailingNumbers.length() - 1;
          final int startedPos = i;
          for (; i >= 0 && Character.isDigit(originalStringWithoutTrailingNumbers.charAt(i)); i--) {
          }
          if (i < 0 || startedPos == i) {
            currentVariant = originalStringWithoutTrailingNumbers + cnt;
            continue;
          }
          originalStringWithoutTrailingNumbers = originalStringWithoutTrailingNumbers.substring(0, i + 1);
          currentVariant = originalStringWithoutTrailingNumbers;
          // The counter is undone because the bare base was tried without a number, so the next
          // clash yields base plus 1.
          cnt --;
        } else {
          currentVariant = originalStringWithoutTrailingNumbers + cnt;
        }
      }

      // The last variant is returned even if it still clashes; only a warning is logged.
      if (cnt >= maxAttempts) {
        LOG.warn(String.format("Could not generate a unique name after %s attempts. Returning '%s'", maxAttempts, currentVariant));
      }
    }

    return currentVariant;
  }

  /**
   * Reports raw names for an expression through processor, strongest first, with duplicates
   * removed by the local reported set. Parentheses and TypeScript casts are unwrapped, and the
   * inner expression is handled on its own, so parent-based checks then see the wrapper as the
   * parent. Names come from the expression's shape first, then from its parent, and last come its
   * type name and the shape-based default, ordered by typeHasHigherPriorityThanName.
   */
  private static void processCandidates(@NotNull JSExpression mainOccurrence,
                                        @NotNull Processor<? super String> processor,
                                        @NotNull JSNamedEntityKind entityKind,
                                        boolean avoidItemsFromTypes) {
    if (mainOccurrence instanceof JSParenthesizedExpression) {
      final JSExpression expression = ((JSParenthesizedExpression)mainOccurrence).getInnerExpression();
      if (expression != null) {
        processCandidates(expression, processor, entityKind, avoidItemsFromTypes);
      }
      return;
    }
    if (mainOccurrence instanceof TypeScriptCastExpression) {
      final JSExpression expression = ((TypeScriptCastExpression)mainOccurrence).getExpression();
      if (expression != null) {
        processCandidates(expression, processor, entityKind, avoidItemsFromTypes);
      }
      return;
    }
    final Set<String> reported = new THashSet<>();
    String someDefaultName = null;
    // Parameters start with the type ranked above the shape-based name; calls and indexable types
    // can change this below.
    boolean typeHasHigherPriorityThanName = entityKind == JSNamedEntityKind.Parameter;

    // The type is computed once and used both for the priority decision and for the type-based
    // name.
    JSType expressionType = JSResolveUtil.getExpressionJSType(mainOccurrence);
    if (mainOccurrence instanceof JSXmlLiteralExpression) {
      someDefaultName = mainOccurrence.getName();
    }

    if (mainOccurrence instanceof JSCallLikeExpression) {
      // For a call, the type goes first only when it is known and not indexable, and this replaces
      // the Parameter default either way.
      typeHasHigherPriorityThanName = expressionType != null && !JSTypeUtils.isIndexableType(expressionType);
      final JSCallLikeExpression callExpression = (JSCallLikeExpression)mainOccurrence;

      // Names taken from the callee may be reported right away; the returned value is kept as the
      // default for the final ordering.
      someDefaultName = suggestNameForCallLike(
        callExpression.getMethodExpression(),
        callExpression.getArguments(),
        callExpression instanceof JSNewExpression,
        processor, reported);
    }
    else if (mainOccurrence instanceof JSReferenceExpression) {
      final JSReferenceExpression refExpr = (JSReferenceExpression)mainOccurrence;
      // The default is the reference's last name, with trailing bind calls skipped and any
      // configured field or property prefix removed.
      someDefaultName = trimPrefix(refExpr, getLastMeaningfulName(refExpr));

      if (refExpr.getParent() instanceof JSExpressionStatement) {
        // suggest a meaningful name and forget it to proceed with suggestions by type. Still try parameter matching though
        addName(someDefaultName, processor, reported);
        someDefaultName = null;
      }
    }
    else if (mainOccurrence instanceof JSFunctionExpression) {
      final PsiElement ownNameId = ((JSFunctionExpression)mainOccurrence).getOwnNameIdentifier();
      if (ownNameId != null) {
        someDefaultName = ownNameId.getText();
      }
    }
    else if (mainOccurrence instanceof JSIndexedPropertyAccessExpression) {
      // For items[i], each name of the collection is singularized, so "items" gives "item", or
      // gets the "Element" suffix when no singular form is returned.
      final JSExpression arrayExpr = ((JSIndexedPropertyAccessExpression)mainOccurrence).getQualifier();
      if (arrayExpr != null) {
        for (String name : generateVariableNamesFromExpression(arrayExpr, null, "", new ArrayList<>(), JSNamedEntityKind.Variable, avoidItemsFromTypes)) {
          String unpluralize = StringUtil.unpluralize(name);
          if (unpluralize == null) {
            unpluralize = name + ELEMENT_SUFFIX;
          }
          addName(unpluralize, processor, reported);
        }
      }
    }

    final PsiElement parent = mainOccurrence.getParent();

    if (parent instanceof JSArgumentList && entityKind != JSNamedEntityKind.Parameter) {
      // suggest parameter name
      JSResolveUtil.processParametersForUsedArgument(mainOccurrence, (JSArgumentList)parent, jsParameter -> {
        addName(jsParameter.getName(), processor, reported);
        return true;
      });
    }
    else if (parent instanceof JSAssignmentExpression) {
      final JSExpression lOperand = ((JSAssignmentExpression)parent).getLOperand();
      if (lOperand instanceof JSDefinitionExpression) {
        final JSExpression expression = ((JSDefinitionExpression)lOperand).getExpression();
        if (expression instanceof JSReferenceExpression) {
          final JSReferenceExpression referenceExpression = (JSReferenceExpression)expression;
          final PsiElement resolve = referenceExpression.resolve();
          // Assigning to a property backed by a set accessor offers the setter's parameter name,
          // except the generic "value"; the referenced name itself is offered after it.
          if (resolve instanceof JSFunction) {
            final JSParameterItem parameter = JSResolveUtil.getParameterFromSetAccessor((JSFunction)resolve);
            if (parameter != null) {
              final String name = parameter.getName();
              if (!"value".equals(name)) {
                addName(name, processor, reported);
              }
            }
          }
          final String referencedName = referenceExpression.getReferenceName();
          addName(referencedName, processor, reported);
        }
      }

      if (lOperand != null && mainOccurrence == ((JSAssignmentExpression)parent).getROperand()) {
        // for the right operand, suggest names derived from the assigned left operand
        final List<String> names = generateVariableNamesFromExpression(lOperand, null, "", new ArrayList<>(), JSNamedEntityKind.Variable, avoidItemsFromTypes);
        for (String name : names) {
          addName(name, processor, reported);
        }
      }
    }
    else if (parent instanceof JSProperty) {
      // A value in an object literal such as {user: expr} offers the key "user" when that key is
      // an identifier.
      final String name = ((JSProperty)parent).getName();
      if (isIdentifier(name, mainOccurrence)) {
        addName(name, processor, reported);
      }
    }
    else if (JSPsiImplUtils.isEmbeddedExpressionContent(parent)) {
      // An expression embedded in markup offers the name of the enclosing XML attribute, found by
      // searching upward from the embedded content itself and not past a JS source element.
      XmlAttribute attribute = PsiTreeUtil.getParentOfType(parent, XmlAttribute.class, false, JSSourceElement.class);
      if (attribute != null) {
        addName(attribute.getName(), processor, reported);
      }
    }

    // The declaration being initialized offers its own name only when its kind differs from the
    // requested kind. getEntityKind never yields Parameter, so a parameter request always receives
    // it, while a Variable request for a plain var skips it.
    if (parent instanceof JSInitializerOwner && parent instanceof JSNamedElement) {
      if (getEntityKind(parent) != entityKind) {
        addName(((JSNamedElement)parent).getName(), processor, reported);
      }
    }

    // Indexable types outrank the default name unless the caller avoids item names from types, as
    // loop and destructuring item naming do.
    if (!avoidItemsFromTypes && expressionType != null && JSTypeUtils.isIndexableType(expressionType)) {
      typeHasHigherPriorityThanName = true;
    }

    String typeString = normalizeTypeName(generateNameFromJSTypeOrNull(expressionType, mainOccurrence));

    // addName does nothing for null or already reported names, so this branch only decides which
    // of the two comes first.
    if (typeHasHigherPriorityThanName) {
      addName(typeString, processor, reported);
      addName(someDefaultName, processor, reported);
    }
    else {
      addName(someDefaultName, processor, reported);
      addName(typeString, processor, reported);
    }
  }

  /**
   * @param methodExpression callee reference
   * @param arguments        call arguments
   * @param isNewExpression  whether the call is a 'new' expression
   * @param processor        receives suggestions
   * @param reported         already processed suggestions
   * @return last meaningful name of the callee reference to use as a default name, or null
   */
  @Nullable
  private static String suggestNameForCallLike(@Nullable JSExpression methodExpression,
                                               @NotNull JSExpression[] arguments,
                                               boolean isNewExpression,
                                               @NotNull Processor<? super String> processor,
                                               @NotNull Set<? super String> reported) {
    // Only a call through a named reference gives a name; a call on any other expression yields
    // null.
    if (!(methodExpression instanceof JSReferenceExpression)) return null;
    String s = getLastMeaningfulName((JSReferenceExpression)methodExpression);
    // For new, the class name is reported at once and null is returned, so the type alone decides
    // the remaining order. A generic signature on the callee replaces the name with the pluralized
    // element type.
    if (isNewExpression) {
      final ASTNode node = methodExpression.getNode().findChildByType(JSElementTypes.GENERIC_SIGNATURE);
      if (node != null) {
        final JSReferenceExpression typeReference = ((JSGenericSignature)node.getPsi()).getTypeReference();
        if (typeReference != null) {
          final String typeText = typeReference.getText();
          final JSResolveUtil.GenericSignature gen = JSResolveUtil.extractGenericSignature(typeText);
          s = StringUtil.pluralize(gen == null ? typeText : gen.elementType);
        }
      }

      addName(s, processor, reported);
    }
    else {
      // For a plain call, a property name derived from the callee by the documentation utility is
      // reported when there is one, and null is returned.
      final String propertyName = s != null ? JSDocumentationUtils.getPropertyName(s) : null;
      if (propertyName == null) {
        // The callees $, get, set and require take their name from a leading string literal
        // argument: one leading character that cannot start an identifier is skipped, then the
        // longest identifier run is kept. $("#menu") gives "$menu" and require("lodash") gives
        // "lodash", and the callee name is still returned as the default.
        if ("$".equals(s) || "get".equals(s) || "set".equals(s) || "require".equals(s)) {
          if (arguments.length > 0 && arguments[0] instanceof JSLiteralExpression) {
            final String value = (((JSLiteralExpression)arguments[0])).getStringValue();
            if (value != null) {
              int start = 0;
              if (value.length() > 0 && !Character.isJavaIdentifierStart(value.charAt(0))) {
                start++;
              }
              int index;
              for (index = start; index < value.length() && Character.isJavaIdentifierPart(value.charAt(index)); index++) ;
              if (index > start) {
                String name = value.substring(start, index);
                if ("$".equals(s)) {
                  name = "$" + name;
                }
                addName(name, processor, reported);
              }
            }
          }
        }
        return s;
      }
      else {
        addName(propertyName, processor, reported);
      }
    }
    return null;
  }

  /**
   * Through the shared reported set, each distinct name reaches processor at most once per
   * processCandidates call; the processor's return value is ignored.
   */
  private static void addName(@Nullable String name,
                              @NotNull final Processor<? super String> processor,
                              @NotNull final Set<? super String> reported) {
    if (name != null && reported.add(name)) processor.process(name);
  }

  /**
   * Fields are tested before the broader checks, and classes split into Interface or Class.
   * Anything else, including null, counts as Variable.
   */
  @NotNull
  private static JSNamedEntityKind getEntityKind(@Nullable PsiElement context) {
    if (context instanceof JSField) return JSNamedEntityKind.Field;
    if (context instanceof TypeScriptEnum) return JSNamedEntityKind.Enum;
    if (context instanceof JSClass) return ((JSClass)context).isInterface() ? JSNamedEntityKind.Interface : JSNamedEntityKind.Class;
    if (context instanceof JSFunction) return JSNamedEntityKind.Function;
    return JSNamedEntityKind.Variable;
  }

  /**
   * Climbs from a caret-level element to the declaration to be named: one step out of whitespace,
   * one out of a leaf token, and one out of a reference, each at most once and in that order. For
   * example, a leaf identifier inside a reference ends at the reference's parent.
   */
  @Nullable
  @Contract("null -> null; !null -> !null")
  private static PsiElement evaluateProperContext(@Nullable PsiElement place) {
    PsiElement context = place;
    if (context instanceof PsiWhiteSpace) {
      context = context.getParent();
    }
    if (context instanceof LeafPsiElement) {
      context = context.getParent();
    }
    if (context instanceof JSReferenceExpression) {
      context = context.getParent();
    }
    return context;
  }

  /**
   * Keeps letters, digits and $, drops other characters and capitalizes the next kept character,
   * so "my-var name" becomes "myVarName". If the first kept character cannot start an identifier,
   * a leading "_" is added, so "2d" becomes "_2d".
   */
  @NotNull
  private static String sanitizeJavaScriptIdentifier(@NotNull String name) {
    final StringBuilder result = new StringBuilder();
    boolean capitalize = false;
    for (int i = 0; i < name.length(); i++) {
      final char ch = name.charAt(i);
      if (!Character.isLetterOrDigit(ch) && ch != '$') {
        capitalize = true;
        continue;
      }
      if (result.length() == 0 && !Character.isJavaIdentifierStart(ch) && ch != '$') {
        result.append("_");
      }
      result.append(capitalize ? Character.toUpperCase(ch) : ch);
      capitalize = false;
    }
    return result.toString();
  }

  /**
   * Walks left past any trailing bind, so handler.bind gives "handler". A bind with no qualifier
   * is returned as "bind", and a qualifier that is not a reference, such as a call, ends the walk
   * with null.
   */
  @Nullable
  private static String getLastMeaningfulName(@NotNull JSReferenceExpression referenceExpression) {
    while (referenceExpression != null) {
      final String name = referenceExpression.getReferenceName();
      final JSExpression qualifier = referenceExpression.getQualifier();
      // skip a trailing 'bind' and look at its qualifier instead
      if (!"bind".equals(name) || qualifier == null) return name;
      referenceExpression = ObjectUtils.tryCast(qualifier, JSReferenceExpression.class);
    }
    return null;
  }

  /**
   * Builds camel-case tails of the last dotted component. Each word starts a candidate made of
   * that word in lower case plus the rest of the name, and the words get, set, is and create are
   * skipped. For "getUserName" the result is "userName" and "name"; a tail that is not a
   * Java-style identifier is dropped.
   */
  @NotNull
  private static List<String> generateNamesFromQualifiedName(@NotNull String s, boolean removePlural) {
    List<String> results = new ArrayList<>();
    s = QualifiedName.fromDottedString(s).getLastComponent();
    assert s != null;
    s = sanitizeJavaScriptIdentifier(s);
    if (removePlural) {
      String singular = StringUtil.unpluralize(s);
      if (singular != null) {
        s = singular;
      }
    }
    for (String namePart : NameUtil.nameToWords(s)) {
      if ("get".equals(namePart) || "set".equals(namePart) || "is".equals(namePart) || "create".equals(namePart)) continue;
      final String name = StringUtil.toLowerCase(namePart) + s.substring(s.indexOf(namePart) + namePart.length());
      if (StringUtil.isJavaIdentifier(name)) {
        results.add(name);
      }
    }
    return results;
  }

  /**
   * Returns the declaration that would clash with name at scope, or null. It first walks scope's
   * own tree, where classes and variables with that name count as declarations and unqualified
   * references outside strict type positions are noted separately. If no declaration is found
   * there, the name is resolved upward from scope. Failing that, a noted reference yields an
   * implicit variable, so a name that is used but not declared still counts as taken.
   */
  @Nullable
  public static JSNamedElement findExistingInScopeAndUp(@NotNull final String name, @NotNull final PsiElement scope,
                                                        @Nullable final PsiElement scopeToSkip) {
    final Ref<JSNamedElement> existing = new Ref<>();
    final Ref<JSReferenceExpression> existingRef = new Ref<>();
    scope.accept(new JSElementVisitor() {
      @Override
      public void visitJSFile(JSFile file) {
        // The three container visits stop descending once a declaration is found; references alone
        // do not stop the walk.
        if (existing.isNull()) file.acceptChildren(this);
      }

      @Override
      public void visitJSEmbeddedContent(JSEmbeddedContent embeddedContent) {
        if (existing.isNull()) embeddedContent.acceptChildren(this);
      }

      @Override
      public void visitJSElement(JSElement node) {
        if (existing.isNull()) node.acceptChildren(this);
      }

      // Class bodies are not searched; only the class's own name counts.
      @Override
      public void visitJSClass(JSClass aClass) {
        if (name.equals(aClass.getName())) {
          setExistingIfNotSkipped(aClass, existing);
        }
      }

      @Override
      public void visitJSVariable(JSVariable node) {
        if (name.equals(node.getName())) {
          setExistingIfNotSkipped(node, existing);
        }
        super.visitJSVariable(node);
      }

      private <T extends JSElement> void setExistingIfNotSkipped(final T node, final Ref<T> existingRef) {
        if (scopeToSkip == null || !PsiTreeUtil.isAncestor(scopeToSkip, node, true)) {
          existingRef.set(node);
        }
      }

      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        // References in strict type positions are ignored.
        if (JSResolveUtil.isExprInStrictTypeContext(node)) return;

        if (name.equals(node.getReferenceName()) && node.getQualifier() == null) {
          setExistingIfNotSkipped(node, existingRef);
        }
        super.visitJSReferenceExpression(node);
      }

      // Nested function declarations contribute only their names; only the function that is scope
      // itself is entered, so its parameters and body are searched.
      @Override
      public void visitJSFunctionDeclaration(JSFunction node) {
        if (name.equals(node.getName())) {
          setExistingIfNotSkipped(node, existing);
        }
        if (node == scope) { // at the top -> look in parameters
          super.visitJSFunctionDeclaration(node);
        }
      }
    });

    if (existing.isNull()) {
      // look for js elements or references to elements outside of the scope
      final SinkResolveProcessor<ResolveResultSink> processor = new SinkResolveProcessor<>(name, new ResolveResultSink(null, name));
      JSResolveUtil.treeWalkUp(processor, scope, null, scope);
      final ResolveResult[] resolveResults = processor.getResultsAsResolveResults();
      final PsiElement resolved = ContainerUtil.getFirstItem(JSResolveResult.toElements(resolveResults));

      // Only the first resolve result decides. A class, a result with a different name, one inside
      // scopeToSkip, or one that skipElement filters does not count.
      if (resolved instanceof JSNamedElement
          && !(resolved instanceof JSClass)
          && StringUtil.equals(name, ((JSNamedElement)resolved).getName())
          && !PsiTreeUtil.isAncestor(scopeToSkip, resolved, true)
        && !skipElement(resolved)) {
        existing.set((JSNamedElement)resolved);
      }

      if (existing.isNull() && !existingRef.isNull()) {
        // The implicit variable has no type and serves only to mark the name as used.
        existing.set(new ImplicitJSVariableImpl(name, (JSType)null, scope));
      }
    }
    JSNamedElement element = existing.get();
    // A match that is scope itself is not a clash.
    return element == scope ? null : element;
  }

  /**
   * Only a variable named "name" whose declaration scope is a TypeScript definition file is
   * skipped, so that declaration alone does not force "name1".
   */
  private static boolean skipElement(PsiElement resolved) {
    JSVariable variable = ObjectUtils.tryCast(resolved, JSVariable.class);
    if (variable == null) return false;
    // skip 'name' variable declared in a definition file
    if (!"name".equals(variable.getName())) return false;
    PsiElement scope = variable.getDeclarationScope();
    return scope instanceof JSFile && TypeScriptUtil.isDefinitionFile((PsiFile)scope);
  }

  /**
   * Reports whether the file name fits the element name under the configured file-name style; a
   * missing name, file or virtual file counts as a match. With the relaxed style, case and
   * non-identifier characters are ignored. Otherwise the suggested name must equal the file name
   * without extension, e.g. UserList needs "user-list" under lisp case.
   */
  public static boolean matchesFileNameByCodeStyle(@NotNull JSNamedElement namedElement) {
    String elementName = namedElement.getName();
    if (elementName == null) return true;

    PsiFile file = namedElement.getContainingFile();
    if (file == null) return true;
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return true;

    JSCodeStyleSettings codeStyleSettings = JSCodeStyleSettings.getSettings(file);
    JSCodeStyleSettings.JSFileNameStyle fileNameStyle = codeStyleSettings.FILE_NAME_STYLE;
    if (fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.RELAXED) {
      return matchesFileNameRelaxed(elementName, virtualFile);
    }
    else {
      String suggestedName = suggestFileNameWithoutExtension(elementName, file);
      return suggestedName.equals(virtualFile.getNameWithoutExtension());
    }
  }

  /**
   * Uses the relaxed comparison whatever the configured style is. A missing file or virtual file
   * counts as a match, while a null element name never matches because equalsIgnoreCase returns
   * false for null.
   */
  public static boolean matchesFileNameRelaxed(@NotNull JSNamedElement namedElement) {
    String elementName = namedElement.getName();
    PsiFile file = namedElement.getContainingFile();
    if (file == null) return true;
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return true;

    return matchesFileNameRelaxed(elementName, virtualFile);
  }

  /**
   * Drops characters that cannot appear in an identifier at their position, then compares ignoring
   * case: the file "user-list.js" reduces to "userlist" and matches "UserList".
   */
  private static boolean matchesFileNameRelaxed(String elementName, VirtualFile virtualFile) {
    String fileName = virtualFile.getNameWithoutExtension();
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < fileName.length(); i++) {
      char c = fileName.charAt(i);
      if ((i == 0 && !StringUtil.isJavaIdentifierStart(c)) || (i != 0 && !StringUtil.isJavaIdentifierPart(c))) continue;
      b.append(c);
    }
    return b.toString().equalsIgnoreCase(elementName);
  }

  /**
   * Names the file for a renamed element. Registered name suggesters are asked in extension order
   * and the first non-null answer wins; otherwise the style-based name without extension is used.
   * A file with no virtual file or no extension gives null.
   */
  @Nullable
  public static String fileNameFromElementName(@NotNull JSNamedElement existingElement, @NotNull String newElementName) {
    PsiFile file = existingElement.getContainingFile();
    if (file == null) return null;
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return null;
    String fileExtension = virtualFile.getExtension();
    if (fileExtension == null) return null;

    JSNamesSuggester[] namesSuggesters = JSNamesSuggester.EP_NAME.getExtensions();
    for (JSNamesSuggester suggester : namesSuggesters) {
      String fileName = suggester.suggestFileName(existingElement, newElementName);
      if (fileName != null) return fileName;
    }

    return suggestFileNameWithoutExtension(newElementName, file);
  }

  /**
   * Converts an element name to a file name under the configured style, and a relaxed setting
   * adopts the style detected from the current file's name. UserList becomes "userList" for camel
   * case, "UserList" for Pascal case, "user_list" for snake case and "user-list" for lisp case.
   * Any other style, including an undetected one, copies the capitalization of the file's own
   * name.
   */
  @NotNull
  private static String suggestFileNameWithoutExtension(@NotNull String newElementName, @NotNull PsiFile file) {
    JSCodeStyleSettings codeStyleSettings = JSCodeStyleSettings.getSettings(file);
    JSCodeStyleSettings.JSFileNameStyle fileNameStyle = codeStyleSettings.FILE_NAME_STYLE;
    if (fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.RELAXED) {
      // detect the style from the current file name
      fileNameStyle = tryDetectNamingStyle(file);
    }
    if (fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.CAMEL_CASE) {
      return StringUtil.decapitalize(newElementName);
    } else if (fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.PASCAL_CASE) {
      return StringUtil.capitalize(newElementName);
    } else {
      boolean isSnake = fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.SNAKE_CASE;
      boolean isLisp = fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.LISP_CASE;
      boolean isMixed = fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.MIXED;

      if (isSnake || isLisp || isMixed) {
        final String[] parts = newElementName.split("(?<!^)(?=[A-Z])");

        // 'snake' and 'lisp' cases
        if (isSnake || isLisp) {
          return StringUtil.join(parts, part -> StringUtil.toLowerCase(part), isSnake ? "_" : "-");
        }

        // In mixed style a single word stays lower case with no dot, so "User" gives "user". With
        // several words the last one follows a dot, so "UserListComponent" gives
        // "user-list.component".
        if (parts.length == 1) {
          return StringUtil.toLowerCase(parts[0]);
        }
        else {
          final String[] initialPart = Arrays.copyOf(parts, parts.length - 1);
          return StringUtil.join(initialPart, part -> StringUtil.toLowerCase(part), "-") +
                 "." + StringUtil.toLowerCase(parts[parts.length - 1]);
        }
      }
      else {
        return capitalizeByConvention(file, newElementName);
      }
    }
  }

  /**
   * Guesses the style from the full file name, extension included, and a capital first letter
   * means Pascal case. An underscore after the first character means snake case if there are
   * several underscores, or if the text after the single one, minus the extension, has a
   * non-digit; so "my_file.js" is snake case but "page_2.js" is camel case. A hyphen after the
   * first character means mixed style if another dot comes before the extension, as in
   * "user-list.component.ts", and lisp case otherwise.
   */
  @NotNull
  private static JSCodeStyleSettings.JSFileNameStyle tryDetectNamingStyle(@NotNull PsiFile file) {
    final String name = file.getName();
    if (StringUtil.isCapitalized(name)) {
      return JSCodeStyleSettings.JSFileNameStyle.PASCAL_CASE;
    }
    final int underscore = name.indexOf('_');
    if (underscore > 0) {
      final int lastUnderscore = name.lastIndexOf('_');
      if (underscore != lastUnderscore) {
        return JSCodeStyleSettings.JSFileNameStyle.SNAKE_CASE;
      }
      String lastPart = name.substring(lastUnderscore + 1);
      final int ext = lastPart.lastIndexOf('.');
      if (ext >= 0) {
        lastPart = lastPart.substring(0, ext);
      }
      for (int i = 0; i < lastPart.length(); i++) {
        final char c = lastPart.charAt(i);
        if (!Character.isDigit(c)) {
          return JSCodeStyleSettings.JSFileNameStyle.SNAKE_CASE;
        }
      }
      return JSCodeStyleSettings.JSFileNameStyle.CAMEL_CASE;
    }

    if (name.indexOf('-') > 0) {
      final int lastDot = name.lastIndexOf('.');
      if (lastDot > 0 && name.substring(0, lastDot - 1).indexOf('.') > 0) {
        return JSCodeStyleSettings.JSFileNameStyle.MIXED;
      }
      return JSCodeStyleSettings.JSFileNameStyle.LISP_CASE;
    }

    return JSCodeStyleSettings.JSFileNameStyle.RELAXED;
  }


  /**
   * Strips the extension, splits on runs of non-word characters, capitalizes each part, then
   * matches the element's current capitalization. "user-list.js" gives "UserList", or "userList"
   * if the element's name starts in lower case.
   */
  @NotNull
  public static String fileNameToElementName(@NotNull JSNamedElement namedElement, @NotNull String newFileName) {
    final List<String> words =
      ContainerUtil.map(
        FileUtilRt.getNameWithoutExtension(newFileName).split("\\W+"),
        part -> StringUtil.capitalize(part)
      );

    return capitalizeByConvention(namedElement, StringUtil.join(words, ""));
  }

  /**
   * Capitalizes newName when the element's current name starts with an uppercase letter, and
   * lowers its first letter otherwise.
   */
  private static String capitalizeByConvention(@NotNull PsiNamedElement namedElement, @NotNull String newName) {
    return StringUtil.isCapitalized(namedElement.getName()) ? StringUtil.capitalize(newName) : StringUtil.decapitalize(newName);
  }

  /**
   * Removes the configured field prefix when the reference resolves to a variable that is a class
   * member, using the settings at that declaration. When it resolves to a getter or setter, the
   * property prefix is removed instead, using the settings at the reference. With field prefix
   * "_", "_count" becomes "count"; other names pass through unchanged.
   */
  public static String trimPrefix(@NotNull JSReferenceExpression expression, String name) {
    PsiElement resolved = expression.resolve();

    if (resolved instanceof JSVariable && JSUtils.getMemberContainingClass(resolved) != null) {
      final JSCodeStyleSettings jsCodeStyleSettings = JSCodeStyleSettings.getSettings(resolved);
      return StringUtil.trimStart(name, jsCodeStyleSettings.FIELD_PREFIX);
    }

    if (resolved instanceof JSFunction && JSPsiImplUtils.isGetterOrSetter((JSFunction)resolved)) {
      final JSCodeStyleSettings jsCodeStyleSettings = JSCodeStyleSettings.getSettings(expression);
      return StringUtil.trimStart(name, jsCodeStyleSettings.PROPERTY_PREFIX);
    }

    return name;
  }

  /**
   * The index is zero-based: 0 gives "first" and 41 gives "fortySecond". From index 99 on, the
   * result is "element" plus the one-based number.
   */
  @NotNull
  public static String generateOrdinal(int ordinal) {
    assert ordinal >= 0 : "should pass a valid index but got " + ordinal;
    return NumericNameGenerator.generateOrdinal(ordinal);
  }

  /**
   * Below position 100 the ordinal comes first and the name follows capitalized, so index 0 and
   * "user" give "firstUser". From there on, the one-based number is appended, giving "user100".
   */
  private static String generateOrdinal(int index, String prefixName) {
    return index + 1 < 100 ? (NumericNameGenerator.generateOrdinal(index) + StringUtil.capitalize(prefixName)) : (prefixName + (index + 1));
  }

  /**
   * Zero-based like generateOrdinal: 0 gives "one" and 20 gives "twentyOne".
   */
  @SuppressWarnings({"UnusedDeclaration"})
  @NotNull
  public static String generateCardinal(int cardinal) {
    assert cardinal >= 0 : "should pass a valid index but got " + cardinal;
    return NumericNameGenerator.generateCardinal(cardinal);
  }

  /**
   * Holds English number words for one-based positions 1 to 99; the tables are filled once in the
   * static initializer and only read afterwards.
   */
  private static class NumericNameGenerator {
    private final static TIntObjectHashMap<String> belowTenOrdinals = new TIntObjectHashMap<>();
    private final static TIntObjectHashMap<String> belowTenCardinals = new TIntObjectHashMap<>();
    private final static TIntObjectHashMap<String> xtensOrdinals = new TIntObjectHashMap<>();
    private final static TIntObjectHashMap<String> xtensCardinals = new TIntObjectHashMap<>();
    /**
     * Tens words from 20 to 90, keyed by value and shared by ordinals and cardinals, so an exact
     * tens value has the same word in both forms.
     */
    private final static TIntObjectHashMap<String> rounds = new TIntObjectHashMap<>();

    static {
      belowTenOrdinals.put(1, "first");
      belowTenOrdinals.put(2, "second");
      belowTenOrdinals.put(3, "third");
      belowTenOrdinals.put(4, "fourth");
      belowTenOrdinals.put(5, "fifth");
      belowTenOrdinals.put(6, "sixth");
      belowTenOrdinals.put(7, "seventh");
      belowTenOrdinals.put(8, "eighth");
      belowTenOrdinals.put(9, "ninth");

      belowTenCardinals.put(1, "one");
      belowTenCardinals.put(2, "two");
      belowTenCardinals.put(3, "three");
      belowTenCardinals.put(4, "four");
      belowTenCardinals.put(5, "five");
      belowTenCardinals.put(6, "six");
      belowTenCardinals.put(7, "seven");
      belowTenCardinals.put(8, "eight");
      belowTenCardinals.put(9, "nine");

      xtensOrdinals.put(10, "tenth");
      xtensOrdinals.put(11, "eleventh");
      xtensOrdinals.put(12, "twelfth");
      xtensOrdinals.put(13, "thirteenth");
      xtensOrdinals.put(14, "fourteenth");

      xtensOrdinals.put(15, "fifteenth");
      xtensOrdinals.put(16, "sixteenth");
      xtensOrdinals.put(17, "seventeenth");
      xtensOrdinals.put(18, "eighteenth");
      xtensOrdinals.put(19, "nineteenth");

      xtensCardinals.put(10, "ten");
      xtensCardinals.put(11, "eleven");
      xtensCardinals.put(12, "twelve");
      xtensCardinals.put(13, "thirteen");
      xtensCardinals.put(14, "fourteen");

      xtensCardinals.put(15, "fifteen");
      xtensCardinals.put(16, "sixteen");
      xtensCardinals.put(17, "seventeen");
      xtensCardinals.put(18, "eighteen");
      xtensCardinals.put(19, "nineteen");

      rounds.put(20, "twenty");
      rounds.put(30, "thirty");
      rounds.put(40, "forty");
      rounds.put(50, "fifty");
      rounds.put(60, "sixty");
      rounds.put(70, "seventy");
      rounds.put(80, "eighty");
      rounds.put(90, "ninety");
    }

    private static String generateOrdinal(int i) {
      return generateNumericName(i, belowTenOrdinals, xtensOrdinals);
    }

    private static String generateCardinal(int i) {
      return generateNumericName(i, belowTenCardinals, xtensCardinals);
    }

    /**
     * Works on number = i + 1, so callers pass zero-based indices. Numbers 1 to 9 and 10 to 19 are
     * answered by table lookups. For 20 to 99, exactly one tens key either equals the number or
     * lies 1 to 9 below it, so the hash map's unspecified key order does not matter; ordinal 57
     * gives "fifty" plus "Seventh".
     */
    private static String generateNumericName(int i, TIntObjectHashMap<String> belowTen, TIntObjectHashMap<String> xtens) {
      final int number = i + 1;
      if (number < 10) {
        return belowTen.get(number);
      }
      if (number < 20) {
        return xtens.get(number);
      }
      for (int key : rounds.keys()) {
        if (number == key) {
          return rounds.get(key);
        }
        final int diff = number - key;
        if (diff > 0 && diff < 10) {
          return rounds.get(key) + StringUtil.capitalize(belowTen.get(diff));
        }
      }
      // Numbers of 100 and above fall back to "element" followed by the number, e.g. "element100".
      return "element" + number; // can do only this hack for big numbers
    }
  }
}
