/*
 * Generates source text for members that a TypeScript class or object literal still lacks compared
 * with its base types or its contextual expected type, and inserts the parsed PSI into that owner.
 * The public entry points build a map from member info to the class that declared the member.
 * invokeOnMemberList then sorts those members into properties, functions and string or numeric
 * indexers. Each one is appended after a moving anchor, so the new members come out in order.
 * Several declarations sharing one function name are merged by getParametersAndReturnType into a
 * single implementation signature. Method bodies come from a code template, while ambient or
 * abstract targets get a terminator instead of a body.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptMemberInfo;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.generation.JSChooserElementNode;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamedElementBase;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContextualUnionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureInfo;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.TypeScriptFunctionSignatureGenerator;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kotlin.NotImplementedError;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every member is static, and the only shared state is the two constants below; each insertion
 * works on the owner element passed in.
 */
@SuppressWarnings("StringBufferReplaceableByString")
public class TypeScriptImplementMemberUtil {
  /**
   * One generator instance serves both buildSignatureText overloads. It turns a
   * JSFunctionSignatureInfo into signature text in the context of the given owner.
   */
  private final static TypeScriptFunctionSignatureGenerator TS_SIGNATURE_GENERATOR = new TypeScriptFunctionSignatureGenerator();
  /**
   * Name of the code template looked up through FileTemplateManager.getCodeTemplate in
   * appendDefaultMethodBody to produce the text between a generated method's braces.
   */
  private final static String ourImplementedMethodBodyTemplate = "TypeScript Implemented Method Body.ts";

  /**
   * Result of merging several declarations in getParametersAndReturnType. A null returnType paired
   * with returnTypeString "any" marks return types that disagreed and could not be combined;
   * accessType stays null until some function supplies one.
   */
  public static class Signature {
    public List<ParameterInfo> params = new ArrayList<>();
    public String returnTypeString;
    public JSType returnType;
    public JSAttributeList.AccessType accessType = null;
  }

  /**
   * One merged parameter position. A null name makes buildCommonSignature invent p1, p2 and so on;
   * a null type means the merged declarations agreed on no single type text.
   */
  public static class ParameterInfo {
    public String name;
    public String type;
    public boolean isOptional;
    public boolean isRest;
  }

  /**
   * Inserts every required member the owner still lacks. The false arguments exclude optional
   * members and abstract output. Owners with no left-brace child node are left unchanged.
   */
  public static void implementAllMissingMembersForMemberOwner(@NotNull final PsiElement memberOwner, @Nullable final JSType expectedType) {
    final ASTNode anchorNode = memberOwner.getNode().findChildByType(JSTokenTypes.LBRACE);
    if (anchorNode == null) return;

    final JSClass jsClass = memberOwner instanceof JSClass ? (JSClass)memberOwner : null;
    if (jsClass != null) {
      Map<TypeScriptMemberInfo, JSClass> members = TypeScriptUtil.getUnimplementedMembers(jsClass, false);
      invokeOnMemberList(jsClass, anchorNode, members, false);
      return;
    }

    final JSObjectLiteralExpression objectLiteral = memberOwner instanceof JSObjectLiteralExpression ? (JSObjectLiteralExpression)memberOwner : null;
    if (objectLiteral != null) {
      // Without an expected type there is nothing to compare the literal against, so nothing is
      // added.
      if (expectedType != null) {
        final Map<TypeScriptMemberInfo, JSClass> members = getUnimplementedMembersForLiteral(objectLiteral, expectedType, false);
        // The literal's first child is the anchor, so the new properties are added right after it,
        // at the start of the literal.
        invokeOnMemberList(objectLiteral, objectLiteral.getFirstChild().getNode(), members, false);
      }
      return;
    }

    // Any owner that is neither a class nor an object literal ends here, with an error naming its
    // runtime class.
    throw new NotImplementedError("Please implement me for: " + memberOwner.getClass());
  }

  /**
   * Narrows a contextual type to the parts that object members can implement. Evaluable-only types
   * yield null. After expansion, union members that are arrays, tuples or primitives are dropped,
   * so string | Foo | number[] becomes a union of just Foo. If every member or no member would be
   * dropped, the expanded type is returned unchanged.
   */
  public static @Nullable JSType filterExpectedTypeForImplement(@Nullable JSType expectedType) {
    if (expectedType instanceof JSEvaluableOnlyType) return null;
    expectedType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(expectedType);
    if (expectedType instanceof JSUnionType || expectedType instanceof JSContextualUnionTypeImpl) {
      final List<JSType> types = ((JSUnionOrIntersectionType)expectedType).getTypes();
      List<JSType> filteredTypes = new ArrayList<>(types.size());
      for (JSType type : types) {
        if (type instanceof JSArrayType || type instanceof JSTupleType || type instanceof JSPrimitiveType) continue;
        filteredTypes.add(type);
      }
      if (!filteredTypes.isEmpty() && filteredTypes.size() != types.size()) {
        // A TypeScript type gets a contextual union and other dialects get a plain composite type;
        // both keep the original type source.
        return expectedType.isTypeScript()
               ? JSContextualUnionTypeImpl.getContextualUnionType(filteredTypes, expectedType.getSource())
               : new JSCompositeTypeImpl(expectedType.getSource(), filteredTypes);
      }
    }
    return expectedType;
  }

  /**
   * Lists the property signatures of the filtered expected type whose names are not yet properties
   * of the literal. Each is mapped to the class that contains its source element. An empty map is
   * returned when filtering yields null, and entries come back in HashMap order.
   */
  public static @NotNull Map<TypeScriptMemberInfo, JSClass> getUnimplementedMembersForLiteral(@NotNull JSObjectLiteralExpression objectLiteral,
                                                                                              @NotNull JSType expectedType,
                                                                                              boolean includeOptional) {
    final JSType filteredType = filterExpectedTypeForImplement(expectedType);
    final Map<TypeScriptMemberInfo, JSClass> members = new HashMap<>();
    if (filteredType == null) return members;
    final JSRecordType recordType = filteredType.asRecordType();
    // Properties whose name is null are skipped. Matching is by name only, so any existing
    // property of that name counts as implemented, whatever its type.
    final Set<String> propNames = Arrays.stream(objectLiteral.getProperties()).map(p -> p.getName()).filter(n -> n != null).collect(Collectors.toSet());
    for (JSRecordType.TypeMember prop : recordType.getTypeMembers()) {
      if (prop instanceof JSRecordType.PropertySignature) {
        if (!propNames.contains(((JSRecordType.PropertySignature)prop).getMemberName())) {
          final JSRecordType.MemberSource source = prop.getMemberSource();
          // A member with no source declaration is turned into a local implicit property element,
          // anchored on the record type's own source element. If that source is null as well, the
          // member is skipped. The optional filter below does not apply to this case.
          if (source.isEmpty()) {
            final PsiElement sourceElement = recordType.getSource().getSourceElement();
            if (sourceElement != null) {
              members.put(TypeScriptMemberInfo.create(
                                prop,
                                new JSLocalImplicitElementImpl(
                                  ((JSRecordType.PropertySignature)prop).getMemberName(),
                                  ((JSRecordType.PropertySignature)prop).getJSType(),
                                  sourceElement, JSImplicitElement.Type.Property)),
                          JSResolveUtil.getClassOfContext(sourceElement));
            }
            continue;
          }
          // Each declaration of the member becomes its own map entry, keyed by the type member
          // together with that declaration.
          for (PsiElement singleElement : source.getAllSourceElements()) {
            // When includeOptional is false, declarations that report themselves as optional are
            // left out, so only required members are added.
            if (!includeOptional && singleElement instanceof JSOptionalOwner && ((JSOptionalOwner)singleElement).isOptional()) {
              continue;
            }
            // A function declaration expands to all of its overload signatures, so each overload
            // gets an entry; invokeOnMemberList later groups them by name.
            if (singleElement instanceof TypeScriptFunction) {
              for (JSFunctionItem item : TypeScriptPsiUtil.getAllOverloadSignatures((TypeScriptFunction)singleElement)) {
                members.put(TypeScriptMemberInfo.create(prop, item), JSResolveUtil.getClassOfContext(item));
              }
            }
            else {
              members.put(TypeScriptMemberInfo.create(
                                prop,
                                (JSElement)singleElement),
                          JSResolveUtil.getClassOfContext(singleElement));
            }
          }
        }
      }
    }
    return members;
  }

  /**
   * Adds a chooser node for each unimplemented member, optional ones included, whose element
   * passes the filter. A null container, a container of any other kind, or a literal without a
   * contextual expected type adds nothing.
   */
  public static void addUnimplementedMemberCandidates(@Nullable PsiElement memberContainer,
                                                      @NotNull Collection<? super JSChooserElementNode> candidates,
                                                      @NotNull Predicate<? super JSElement> filter) {
    final Map<TypeScriptMemberInfo, JSClass> members;
    if (memberContainer instanceof JSClass) {
      members = TypeScriptUtil.getUnimplementedMembers((JSClass)memberContainer, true);
    }
    else if (memberContainer instanceof JSObjectLiteralExpression) {
      final JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(((JSExpression)memberContainer), JSExpectedTypeKind.CONTEXTUAL);
      members = expectedType == null ? null : getUnimplementedMembersForLiteral((JSObjectLiteralExpression)memberContainer, expectedType, true);
    }
    else {
      members = null;
    }
    if (members == null) return;
    for (Map.Entry<TypeScriptMemberInfo, JSClass> entry : members.entrySet()) {
      final JSElement key = entry.getKey().getElement();
      if (filter.test(key)) {
        candidates.add(JSChooserElementNode.create(key));
      }
    }
  }

  /**
   * Implements only the members listed in toImplement. A null anchor means insertion after the
   * owner's opening brace. Otherwise insertion starts at the given node after stepping back over
   * whitespace and comments. Object literals never get abstract members, and a literal without an
   * expected type is left unchanged.
   */
  public static void implementMembersForMemberOwner(@NotNull final PsiElement memberOwner,
                                                    @NotNull final Set<? extends JSNamedElement> toImplement,
                                                    @Nullable ASTNode anchorNode,
                                                    boolean implementAsAbstract) {
    anchorNode = fixAnchorNode(memberOwner, anchorNode);
    if (anchorNode == null) return;

    if (memberOwner instanceof JSClass) {
      doImplementMembers(memberOwner,
                         toImplement,
                         anchorNode,
                         TypeScriptUtil.getUnimplementedMembers((JSClass)memberOwner, false),
                         implementAsAbstract);
    }
    else if (memberOwner instanceof JSObjectLiteralExpression) {
      final JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(((JSExpression)memberOwner), JSExpectedTypeKind.CONTEXTUAL);
      if (expectedType != null) {
        // includeOptional is true so that optional members named in toImplement can be matched;
        // doImplementMembers then discards everything that was not selected.
        doImplementMembers(memberOwner, toImplement, anchorNode, getUnimplementedMembersForLiteral((JSObjectLiteralExpression)memberOwner, expectedType, true), false);
      }
    }
    else {
      throw new NotImplementedError("Please implement me for " + memberOwner.getClass());
    }
  }

  /**
   * Finds the insertion point. With no anchor this is the owner's left-brace child; otherwise it
   * is the given node moved back over whitespace and comment siblings, so new members follow the
   * last real token. Returns null if no such node exists.
   */
  private static @Nullable ASTNode fixAnchorNode(@NotNull PsiElement owner, @Nullable ASTNode anchorNode) {
    if (anchorNode == null) {
      anchorNode = owner.getNode().findChildByType(JSTokenTypes.LBRACE);
    }
    else {
      while (anchorNode != null && TreeUtil.isWhitespaceOrComment(anchorNode)) {
        anchorNode = anchorNode.getTreePrev();
      }
    }
    if (anchorNode == null) return null;
    return anchorNode;
  }

  /**
   * Reduces the member map to the selection, then inserts it. The parameter named jsClass may also
   * be an object literal, and the map passed in is modified in place.
   */
  private static void doImplementMembers(final @NotNull PsiElement jsClass,
                                         final @NotNull Set<? extends JSNamedElement> toImplement,
                                         final @NotNull ASTNode anchorNode,
                                         final Map<TypeScriptMemberInfo, JSClass> members,
                                         final boolean implementAsAbstract) {
    // Looping over a copy of the keys lets entries be removed from members inside the loop without
    // a ConcurrentModificationException.
    List<TypeScriptMemberInfo> keySet = new ArrayList<>(members.keySet());
    for (TypeScriptMemberInfo element : keySet) {
      JSElement jsElement = element.getElement();

      // Only entries whose element is a named element contained in toImplement survive.
      if (jsElement instanceof JSNamedElement && toImplement.contains(jsElement)) {
        continue;
      }
      members.remove(element);
    }

    // A selected element that is not yet a key is added with a null type member, mapped to the
    // class resolved from its context. The containsKey check relies on TypeScriptMemberInfo
    // equality with that null-member info.
    for (JSElement element : toImplement) {
      final TypeScriptMemberInfo info = TypeScriptMemberInfo.create(null, element);
      if (!members.containsKey(info)) {
        members.put(info, JSResolveUtil.getClassOfContext(element));
      }
    }

    invokeOnMemberList(jsClass, anchorNode, members, implementAsAbstract);
  }

  /**
   * Output order is numeric indexers, then string indexers (classes only), then properties sorted
   * by name, then functions sorted by name. Each add returns the inserted element, which becomes
   * the anchor for the next one. Finally, a trailing comma left in an object literal is removed.
   */
  private static void invokeOnMemberList(final @NotNull PsiElement jsClass,
                                         final @NotNull ASTNode anchorNode,
                                         final  @NotNull Map<TypeScriptMemberInfo, JSClass> members,
                                         final boolean implementAsAbstract) {
    // Key-ordered multimaps sort the names and gather every declaration of one name under a single
    // key, so each name is handled by exactly one addPropertyToClass or addFunctionToClass call.
    final MultiMap<String, TypeScriptMemberInfo> properties = new ContainerUtil.KeyOrderedMultiMap<>();
    final MultiMap<String, TypeScriptMemberInfo> functions = new ContainerUtil.KeyOrderedMultiMap<>();
    final List<TypeScriptMemberInfo> stringIndexers = new ArrayList<>();
    final List<TypeScriptMemberInfo> numericIndexers = new ArrayList<>();
    collectPropertiesFunctionsAndIndexersForImplementation(members, properties, functions, stringIndexers, numericIndexers);

    PsiElement anchor = anchorNode.getPsi();
    // Index signatures are emitted only into classes; indexers collected for an object literal
    // produce no output.
    if (jsClass instanceof JSClass) {
      anchor = addIndexerToClass(jsClass, anchor, numericIndexers, members, JSRecordType.IndexSignatureKind.NUMERIC);
      anchor = addIndexerToClass(jsClass, anchor, stringIndexers, members, JSRecordType.IndexSignatureKind.STRING);
    }

    for (Map.Entry<String, Collection<TypeScriptMemberInfo>> entry : properties.entrySet()) {
      anchor = addPropertyToClass(jsClass, anchor, entry.getKey(), entry.getValue(), members, implementAsAbstract);
    }

    for (Map.Entry<String, Collection<TypeScriptMemberInfo>> entry : functions.entrySet()) {
      anchor = addFunctionToClass(jsClass, entry.getKey(), entry.getValue(), members, anchor, implementAsAbstract);
    }

    fixRedundantTrailingComma(jsClass);
  }

  /**
   * Every generated literal member ends with a comma, so the literal can end in a comma before its
   * closing token. The last child is stepped over and then any whitespace and comments before it;
   * if the nearest remaining sibling's text is a comma, it is deleted. Classes are untouched.
   */
  private static void fixRedundantTrailingComma(@NotNull PsiElement jsClass) {
    if (jsClass instanceof JSObjectLiteralExpression) {
      PsiElement child = jsClass.getLastChild();
      if (child != null) {
        child = child.getPrevSibling();
      }
      while (child != null && TreeUtil.isWhitespaceOrComment(child.getNode())) {
        child = child.getPrevSibling();
      }
      if (child == null || !(",".equals(child.getText()))) return;
      jsClass.deleteChildRange(child, child);
    }
  }

  /**
   * Classifies each member once. Methods go by name into functions, and properties, local implicit
   * elements and plain JSProperty nodes go by name into properties. Index signatures go into the
   * list for their kind. Anything else, including index signatures of another kind, is ignored. A
   * name may be null, and the add methods then skip it.
   */
  private static void collectPropertiesFunctionsAndIndexersForImplementation(@NotNull Map<TypeScriptMemberInfo, JSClass> membersToImplement,
                                                                             @NotNull MultiMap<String, TypeScriptMemberInfo> properties,
                                                                             @NotNull MultiMap<String, TypeScriptMemberInfo> functions,
                                                                             @NotNull List<TypeScriptMemberInfo> stringIndexers,
                                                                             @NotNull List<TypeScriptMemberInfo> numericIndexers) {
    for (TypeScriptMemberInfo member : membersToImplement.keySet()) {
      if (TypeScriptUtil.isTypeScriptMethod(member.getElement())) {
        functions.putValue(JSPsiImplUtils.getNameOrComputedPropertyName(((JSNamedElementBase)member.getElement()), false), member);
      }
      else if (TypeScriptUtil.isTypeScriptProperty(member.getElement()) ||
               member.getElement() instanceof JSLocalImplicitElementImpl ||
               member.getElement() instanceof JSProperty) {
        properties.putValue(JSPsiImplUtils.getNameOrComputedPropertyName(((JSNamedElementBase)member.getElement()), false), member);
      }
      else if (member.getElement() instanceof TypeScriptIndexSignature) {
        JSRecordType.IndexSignatureKind indexSignatureKind = ((TypeScriptIndexSignature)member.getElement()).getIndexSignatureKind();
        if (indexSignatureKind == JSRecordType.IndexSignatureKind.STRING) {
          stringIndexers.add(member);
        }
        else if (indexSignatureKind == JSRecordType.IndexSignatureKind.NUMERIC) {
          numericIndexers.add(member);
        }
      }
    }
  }

  /**
   * Emits one index signature for all indexers of one kind. Declared value types are adjusted for
   * generics against the owner and merged by getBestTypeAnnotationType; indexers without a type
   * annotation are left out of the merge. If the merged type is null or renders as empty text, the
   * value-type annotation is omitted.
   */
  private static PsiElement addIndexerToClass(@NotNull PsiElement jsClass,
                                              @Nullable PsiElement anchor,
                                              @NotNull List<TypeScriptMemberInfo> indexers,
                                              @NotNull Map<TypeScriptMemberInfo, JSClass> interfacesForImplement,
                                              @NotNull JSRecordType.IndexSignatureKind indexSignatureKind) {
    if (indexers.size() == 0) return anchor;
    final JSType returnType = getBestTypeAnnotationType(jsClass, indexers.stream()
      .filter(i -> ((TypeScriptIndexSignature)i.getElement()).getType() != null)
      .map(i -> fixTypeWithBaseTypes(jsClass, interfacesForImplement, i, ((TypeScriptIndexSignature)i.getElement()).getType().getJSType()))
      .collect(Collectors.toList()));
    // The declared key name is kept only when exactly one indexer contributes, since several
    // indexers could name the key differently; otherwise p is used. For example, a single [key:
    // string]: T gives [key: string]: T followed by the file's terminator.
    String paramName = "p";
    if (indexers.size() == 1) {
      PsiElement parameterNameElement = ((TypeScriptIndexSignature)indexers.get(0).getElement()).getParameterNameElement();
      if (parameterNameElement != null) {
        paramName = parameterNameElement.getText();
      }
    }
    final StringBuilder builder = new StringBuilder("[");
    builder.append(paramName);
    builder.append(": ");
    builder.append(indexSignatureKind == JSRecordType.IndexSignatureKind.NUMERIC ? "number" : "string");
    builder.append("]");
    if (returnType != null) {
      final String text = BaseCreateFix.getTypeText(returnType, jsClass);
      if (!StringUtil.isEmpty(text)) {
        builder.append(": ").append(text);
      }
    }
    builder.append(JSCodeStyleSettings.getSemicolon(jsClass.getContainingFile()));
    return createAndAppendMember(jsClass, anchor, builder.toString());
  }

  /**
   * Emits one property for all declarations of a name, merging their types and taking the
   * attribute text of the last declaration whose attribute list is non-empty. A class gets a type
   * annotation and the file's terminator. A literal gets a default value for the type after the
   * colon, or undefined when there is none, and ends with a comma. Unnamed properties produce
   * nothing.
   */
  private static PsiElement addPropertyToClass(@NotNull PsiElement jsClass,
                                               @Nullable PsiElement anchor,
                                               @Nullable String name,
                                               @NotNull Collection<TypeScriptMemberInfo> properties,
                                               @NotNull Map<TypeScriptMemberInfo, JSClass> interfacesForImplement,
                                               boolean implementAsAbstract) {
    if (name == null) return anchor;
    final StringBuilder builder = new StringBuilder();

    List<JSType> types = new ArrayList<>();
    String attributes = "";
    for (TypeScriptMemberInfo propertyInfo : properties) {
      JSType type = null;
      JSElement property = propertyInfo.getElement();
      if (property instanceof JSTypeInfoOwner) {
        type = ((JSTypeInfoOwner)property).getJSType();
      }
      if (type != null) {
        type = fixTypeWithBaseTypes(jsClass, interfacesForImplement, propertyInfo, type);
        types.add(type);
      }

      if (property instanceof JSAttributeListOwner) {
        String attributeListText = getAttributeListString(jsClass, (JSAttributeListOwner)property);
        if (!StringUtil.isEmpty(attributeListText)) {
          attributes = attributeListText;
        }
      }
    }

    if (!StringUtil.isEmpty(attributes)) {
      builder.append(attributes);
      builder.append(' ');
    }
    // The copied attribute text has abstract switched off, so the keyword appears only here,
    // giving for example protected abstract x followed by its type.
    if (implementAsAbstract) {
      builder.append("abstract");
      builder.append(' ');
    }
    builder.append(name);
    JSType type = getBestTypeAnnotationType(jsClass, types);
    if (type != null) {
      // Here the same merged type becomes the type text in a class but the output of
      // defaultValueOfType in an object literal.
      String text = jsClass instanceof JSClass ? BaseCreateFix.getTypeText(type, jsClass) : JSTypeUtils.defaultValueOfType(type);
      if (!StringUtil.isEmpty(text)) {
        builder.append(": ").append(text);
      }
      else if (jsClass instanceof JSObjectLiteralExpression) {
        builder.append(": ").append("undefined");
      }
    }
    else if (jsClass instanceof JSObjectLiteralExpression) {
      builder.append(": ").append("undefined");
    }
    builder.append(jsClass instanceof JSClass ? JSCodeStyleSettings.getSemicolon(jsClass.getContainingFile()) : ",");
    return createAndAppendMember(jsClass, anchor, builder.toString());
  }

  /**
   * Object literals get no modifiers. For classes, the source declaration's attributes are copied
   * with abstract turned off and rendered in the owner's dialect, so implementing an abstract
   * member yields a concrete one unless implementAsAbstract adds the keyword back.
   */
  private static @NotNull String getAttributeListString(@NotNull PsiElement jsClass, @NotNull JSAttributeListOwner attributeListOwner) {
    if (jsClass instanceof JSObjectLiteralExpression) return "";

    JSAttributeListWrapper wrapper = new JSAttributeListWrapper(attributeListOwner);
    wrapper.overrideModifier(JSAttributeList.ModifierType.ABSTRACT, false);
    return wrapper.computeText(attributeListOwner, DialectDetector.dialectOfElement(jsClass), true);
  }

  /**
   * Rewrites generics in a member type through fixGenericsByOwner, using the owner and the
   * declaring class recorded for that member in the map.
   */
  private static JSType fixTypeWithBaseTypes(@NotNull PsiElement jsClass,
                                             @NotNull Map<TypeScriptMemberInfo, JSClass> interfacesForImplement,
                                             TypeScriptMemberInfo property,
                                             JSType type) {
    return BaseCreateMembersFix.fixGenericsByOwner(type, jsClass, interfacesForImplement.get(property));
  }

  /**
   * Reduces candidate types to one annotation. The result is null when nothing survives
   * optimizeTypeSet, the single survivor when there is one, and otherwise an intersection sourced
   * at the anchor. An intersection is used because a member implementing several declarations has
   * to satisfy all of them.
   */
  private static @Nullable JSType getBestTypeAnnotationType(@NotNull PsiElement anchor, @NotNull List<JSType> types) {
    types = optimizeTypeSet(types, anchor);
    if (types.size() == 0) return null;
    if (types.size() == 1) return types.get(0);

    return JSIntersectionTypeImpl.getIntersectionType(types, JSTypeSourceFactory.createTypeSource(anchor, true));
  }

  /**
   * Removes types made redundant by others, using direct assignability checks in a cached
   * comparison context. If the current type accepts a kept type, the current one is skipped.
   * Otherwise every kept type that accepts the current one is removed and the current one is
   * added. With Base then Derived, where Base accepts Derived, only Derived remains.
   */
  private static @NotNull List<JSType> optimizeTypeSet(@NotNull List<JSType> types, @NotNull PsiElement contextElement) {
    List<JSType> newTypes = new ArrayList<>(types.size());
    final ProcessingContext context = JSTypeComparingContextService.getProcessingContextWithCache(contextElement);
    for (JSType currentType : types) {
      // An any type short-circuits everything: the result becomes a one-element list holding it,
      // and types kept so far are discarded.
      if (currentType instanceof JSAnyType) {
        @SuppressWarnings("unchecked") final List list = ContainerUtil.createMaybeSingletonList(currentType);
        return list;
      }
      boolean add = true;
      final List<JSType> toRemove = new ArrayList<>();
      for (JSType resultedType : newTypes) {
        if (currentType.isDirectlyAssignableType(resultedType, context)) {
          add = false;
          break; // don't add
        }
        if (resultedType.isDirectlyAssignableType(currentType, context)) {
          toRemove.add(resultedType);
        }
      }
      newTypes.removeAll(toRemove);
      if (add) {
        newTypes.add(currentType);
      }
    }
    return newTypes;
  }

  /**
   * Unnamed functions are skipped. A name with one declaration becomes a single method with its
   * own signature and body. A name with several declarations, such as overloads or declarations
   * from several bases, goes through doAddFunctions.
   */
  private static @Nullable PsiElement addFunctionToClass(@NotNull PsiElement jsClass,
                                                         @Nullable String name,
                                                         final @NotNull Collection<TypeScriptMemberInfo> functions,
                                                         final @NotNull Map<TypeScriptMemberInfo, JSClass> allMembers,
                                                         @Nullable PsiElement anchor,
                                                         boolean implementAsAbstract) {
    if (name == null) return anchor;
    assert !functions.isEmpty();

    if (functions.size() == 1) {
      TypeScriptMemberInfo function = ContainerUtil.getFirstItem(functions);
      assert function != null;
      return addDistinctFunctionToClass(function, name, jsClass, anchor, allMembers, implementAsAbstract);
    }

    return doAddFunctions(functions, name, jsClass, anchor, allMembers, implementAsAbstract);
  }

  /**
   * In a class, every declaration is first written as a bodiless signature ending in the file's
   * terminator. Then, unless the owner is ambient or the members are abstract, one merged
   * implementation with a template body follows. An object literal gets only the merged
   * implementation, because overload signatures cannot appear as literal members.
   */
  private static PsiElement doAddFunctions(@NotNull Collection<TypeScriptMemberInfo> functions,
                                           @NotNull String name,
                                           @NotNull PsiElement jsClass,
                                           @Nullable PsiElement anchor,
                                           @NotNull Map<TypeScriptMemberInfo, JSClass> allMembers,
                                           boolean implementAsAbstract) {
    if (jsClass instanceof JSClass) {
      for (TypeScriptMemberInfo function : functions) {
        final StringBuilder result = buildSignatureText(function, jsClass, name, allMembers, implementAsAbstract);
        // The generator may return null for a declaration; such a declaration is skipped and the
        // anchor stays where it is.
        if (result == null) continue;

        fixSemicolon(jsClass, result);
        final PsiElement element = JSChangeUtil.createClassMemberPsiFromTextWithContext(result.toString(), jsClass, PsiElement.class);
        // A signature that fails to parse as a class member is dropped without moving the anchor.
        if (element != null) {
          anchor = jsClass.addAfter(element, anchor);
        }
      }
    }

    if (!TypeScriptPsiUtil.isAmbientDeclaration(jsClass) && !implementAsAbstract) {
      Signature signatureInfo = getParametersAndReturnType(functions, jsClass, allMembers);
      final StringBuilder signature = buildCommonSignature(name, jsClass, signatureInfo);
      // The body uses the merged return type. That type is null when the declarations disagreed
      // and no union replaced them, so the template's RETURN_TYPE becomes any.
      appendFunctionBody(jsClass, signatureInfo.returnType, signature, false, name);
      if (jsClass instanceof JSObjectLiteralExpression) {
        signature.append(',');
      }
      return createAndAppendMember(jsClass, anchor, signature.toString());
    }

    return anchor;
  }

  /**
   * Renders a merged Signature with class scope and its access type, if any. Unnamed parameters
   * are numbered in order from p1. A rest parameter gets a "... " prefix and never a question
   * mark, even when also marked optional. For example, an unnamed optional parameter followed by
   * an unnamed rest parameter becomes p1? and ... p2, each with its type text.
   */
  public static StringBuilder buildCommonSignature(@NotNull String name,  @NotNull PsiElement jsClass, Signature signatureInfo) {
    final JSFunctionSignatureInfo info = new JSFunctionSignatureInfo(name);
    info.setScope(JSFunctionSignatureInfo.Scope.CLASS);

    JSAttributeList.AccessType type = signatureInfo.accessType;
    if (type != null) info.setAccessType(type);
    info.setReturnType(signatureInfo.returnTypeString);

    int count = 1;
    for (TypeScriptImplementMemberUtil.ParameterInfo param : signatureInfo.params) {
      String parameterName = param.name;
      if (parameterName == null) {
        parameterName = "p" + count++;
      }
      if (param.isRest) {
        parameterName = "... " + parameterName;
      }
      else if (param.isOptional) {
        parameterName += "?";
      }
      info.addParameterAndType(parameterName, param.type);
    }
    return buildSignatureText(jsClass, info);
  }

  /**
   * Parses the text as an object literal property or a class member, depending on the owner, and
   * inserts it after the anchor. The returned element is the anchor for the next insertion. The
   * assertion requires the text to parse.
   */
  private static PsiElement createAndAppendMember(PsiElement jsClass, PsiElement anchor, String signatureText) {
    boolean isObjectLiteral = jsClass instanceof JSObjectLiteralExpression;
    final PsiElement element = isObjectLiteral ?
                               JSChangeUtil.createObjectLiteralPropertyFromText(signatureText, jsClass) :
                               JSChangeUtil.createClassMemberPsiFromTextWithContext(signatureText, jsClass, PsiElement.class);
    assert element != null;
    anchor = jsClass.addAfter(element, anchor);
    return anchor;
  }

  /**
   * Merges several function declarations into one signature for a single implementation. The first
   * declaration sets the initial return type text, and any later one whose processed text differs
   * turns it into any. Access type starts from the first declaration that has one. A later,
   * different access type widens protected to public; any other conflict keeps the earlier value.
   * Parameters are merged position by position, then reconciled in a second pass.
   */
  public static @NotNull Signature getParametersAndReturnType(@NotNull Collection<? extends TypeScriptMemberInfo> functions,
                                                              final @NotNull PsiElement jsResultClass,
                                                              final @NotNull Map<TypeScriptMemberInfo, JSClass> allMembers) {
    Signature result = new Signature();
    List<ParameterInfo> infos = result.params;

    boolean isFirst = true;
    boolean hasTypeParametersList = false;
    // Tracks the smallest parameter count across the declarations, and positions beyond it become
    // optional because some declaration can be called without them. For example, f(a) and f(a, b)
    // give a and b?.
    int minParameterCount = Integer.MAX_VALUE;
    List<JSType> returnTypes = new ArrayList<>();
    // A linked multimap keeps the fixed types for each parameter index in the order the
    // declarations were seen.
    MultiMap<Integer, JSType> paramTypes = MultiMap.createLinked();

    for (TypeScriptMemberInfo functionInfo : functions) {
      final JSClass surroundClass = allMembers.get(functionInfo);
      final JSFunction function = (JSFunction)functionInfo.getElement();
      final JSType returnType = function.getReturnType();

      final JSType fixedType = fixTypeWithBaseTypes(jsResultClass, allMembers, functionInfo, returnType);
      if (fixedType != null) returnTypes.add(fixedType);

      if (isFirst) {
        result.returnTypeString = BaseCreateMembersFix.getProcessedType(returnType, jsResultClass, surroundClass);
        result.returnType = returnType;
        isFirst = false;
      }
      else if (result.returnType != null) {
        String newReturnType = BaseCreateMembersFix.getProcessedType(returnType, jsResultClass, surroundClass);
        if (!StringUtil.equals(newReturnType, result.returnTypeString)) {
          result.returnTypeString = "any";
          result.returnType = null;
        }
      }

      JSAttributeList.AccessType accessType = function.getAccessType();
      if (result.accessType != accessType) {
        if (result.accessType == null) {
          result.accessType = accessType;
        }
        else if (result.accessType == JSAttributeList.AccessType.PROTECTED) {
          result.accessType = JSAttributeList.AccessType.PUBLIC;
        }
      }

      // Records whether any declaration has its own type parameter list. In that case, parameter
      // types that mention foreign generic parameters are cleared in the second pass.
      if (!hasTypeParametersList && function instanceof TypeScriptFunction) {
        hasTypeParametersList = ((TypeScriptFunction)function).getTypeParameterList() != null;
      }

      final JSParameterListElement[] parameters = function.getParameters();
      if (minParameterCount > parameters.length) {
        minParameterCount = parameters.length;
      }

      for (int i = 0, parametersLength = parameters.length; i < parametersLength; i++) {
        JSParameterListElement parameter = parameters[i];
        // The first declaration to reach position i creates its ParameterInfo, and later ones only
        // weaken it. A differing type text clears the type, and any disagreement on optional or
        // rest marks the position optional or rest.
        ParameterInfo info = infos.size() > i ? infos.get(i) : null;

        JSType parameterType = getParameterType(parameter);
        JSType fixedParamType = fixTypeWithBaseTypes(jsResultClass, allMembers, functionInfo, parameterType);
        if (fixedParamType != null && parameter.isRest()) {
          // A rest parameter contributes its component type rather than the array type, so it can
          // be combined with plain parameters at the same or later positions.
          fixedParamType = JSTypeUtils.getIterableComponentType(fixedParamType, false, true);
        }
        if (fixedParamType != null) paramTypes.putValue(i, fixedParamType);

        if (info == null) {
          info = new ParameterInfo();
          String type = BaseCreateMembersFix.getProcessedType(parameterType, jsResultClass, surroundClass);
          info.name = parameter.getName();
          info.type = type;
          info.isOptional = parameter.isOptional();
          info.isRest = parameter.isRest();
          infos.add(info);
        }
        else {
          String type = BaseCreateMembersFix.getProcessedType(parameterType, jsResultClass, surroundClass);
          if (!StringUtil.equals(type, info.type)) {
            info.type = null;
          }
          if (info.isOptional != parameter.isOptional()) {
            info.isOptional = true;
          }
          if (info.isRest != parameter.isRest()) {
            info.isRest = true;
          }
        }
      }
    }

    // For classes, disagreeing return types are replaced by the optimized union of all fixed
    // return types, so string and number returns become a union of both. If that union mentions a
    // foreign generic parameter, any is kept instead. Object literals keep any.
    if (result.returnType == null && returnTypes.size() > 1 && jsResultClass instanceof JSClass) {
      JSType union = createCompositeType(jsResultClass, returnTypes);
      boolean hasGenericParameter = JSTypeUtils.hasForeignGenericParameter(union);
      result.returnTypeString = hasGenericParameter ? "any" : union.getTypeText(JSType.TypeTextFormat.CODE);
      result.returnType = hasGenericParameter ? null : union;
    }

    int restIndex = -1;
    for (int i = 0; i < infos.size(); i++) {
      int parameterNumber = i + 1;
      ParameterInfo info = infos.get(i);
      // A position with collected types but no agreed type text gets the union text of those
      // types, wrapped as an array if it is a rest parameter. When type parameter lists are
      // involved and any collected type has a foreign generic parameter, the type is cleared
      // instead.
      if (paramTypes.containsKey(i)) {
        final Collection<JSType> types = paramTypes.get(i);
        if (hasTypeParametersList && types.stream().anyMatch(t -> JSTypeUtils.hasForeignGenericParameter(t))) {
          info.type = null;
        }
        else {
          if (info.type == null) {
            info.type = createCompositeTypeText(jsResultClass, ((List)types));
            if (info.isRest) {
              info.type = wrapTypeDescAsRest(info.type);
            }
          }
        }
      }
      if (parameterNumber > minParameterCount) {
        info.isOptional = true;
      }
      // A rest parameter that is not the last position cannot stay where it is. The loop stops and
      // records its index so that everything from there on is folded into one rest parameter.
      if (info.isRest && parameterNumber != infos.size()) {
        info.type = null;
        restIndex = i;
        break;
      }
    }

    // For example, f(...a: number[]) merged with f(x: string, y: boolean) marks position 0 as rest
    // while position 1 exists. The result is a single rest parameter named a, whose type is the
    // array of the union of number, string and boolean.
    if (restIndex != -1) {
      List<ParameterInfo> newList = new ArrayList<>(restIndex);
      for (int i = 0; i < restIndex; i++) newList.add(infos.get(i));

      final List<JSType> allTypesForRest = new ArrayList<>();
      for (int i = restIndex; i < infos.size(); i++) {
        if (paramTypes.containsKey(i)) allTypesForRest.addAll(paramTypes.get(i));
      }

      final ParameterInfo rest = infos.get(restIndex);
      rest.type = wrapTypeDescAsRest(createCompositeTypeText(jsResultClass, allTypesForRest));
      newList.add(rest);
      result.params = newList;
    }

    return result;
  }

  /**
   * Parentheses keep a union grouped before [] is added, so a union of string and number becomes
   * (string|number)[]. A null description passes through as null.
   */
  private static @Nullable @Contract("null -> null") String wrapTypeDescAsRest(@Nullable String typeDesc) {
    if (typeDesc == null) return null;
    return "(" + typeDesc + ")" + "[]";
  }

  private static @NotNull String createCompositeTypeText(@Nullable PsiElement jsResultClass, @NotNull List<JSType> types) {
    JSType union = createCompositeType(jsResultClass, types);
    return union.getTypeText(JSType.TypeTextFormat.CODE);
  }

  /**
   * Builds a composite of the given types, sourced at the result element, and lets
   * optimizeTypeIfComposite simplify it. Both return-type merging and parameter type text go
   * through here.
   */
  private static @NotNull JSType createCompositeType(@Nullable PsiElement jsResultClass, @NotNull List<JSType> types) {
    JSType union = new JSCompositeTypeImpl(
      JSTypeSourceFactory.createTypeSource(jsResultClass, true),
      types);
    union = JSCompositeTypeImpl.optimizeTypeIfComposite(union);
    return union;
  }

  /**
   * Writes one declaration with its own signature. The body comes from the template, or a
   * terminator is used when the owner is ambient or the member is abstract. A comma is appended
   * for object literal members. If the generator returns no text, the anchor is returned
   * unchanged.
   */
  private static @Nullable PsiElement addDistinctFunctionToClass(final @NotNull TypeScriptMemberInfo function,
                                                                 final @NotNull String name,
                                                                 final @NotNull PsiElement jsClass,
                                                                 final @Nullable PsiElement anchor,
                                                                 final @NotNull Map<TypeScriptMemberInfo, JSClass> allMembers,
                                                                 final boolean implementAsAbstract) {
    StringBuilder result = buildSignatureText(function, jsClass, name, allMembers, implementAsAbstract);
    if (result == null) return anchor;

    appendFunctionBody(jsClass, ((JSFunction)function.getElement()).getReturnType(), result, implementAsAbstract, name);
    if (jsClass instanceof JSObjectLiteralExpression) {
      result.append(',');
    }
    return createAndAppendMember(jsClass, anchor, result.toString());
  }

  /**
   * Combines buildFunctionInfo with the shared generator; the result may be null.
   */
  public static @Nullable StringBuilder buildSignatureText(final @NotNull TypeScriptMemberInfo function,
                                                           @NotNull PsiElement jsResultClass,
                                                           @NotNull String name,
                                                           final @NotNull Map<TypeScriptMemberInfo, JSClass> allMembers,
                                                           final boolean implementAsAbstract) {
    JSFunctionSignatureInfo info = buildFunctionInfo(function, jsResultClass, name, allMembers, implementAsAbstract);
    return buildSignatureText(jsResultClass, info);
  }

  public static StringBuilder buildSignatureText(@NotNull PsiElement jsResultClass, JSFunctionSignatureInfo info) {
    return TS_SIGNATURE_GENERATOR.getSignature(info, jsResultClass);
  }

  /**
   * Copies one declaration into signature info with class scope, including access type, getter,
   * setter, generator and async flags, parameters and return type. Each type is processed relative
   * to the result owner and the declaring class taken from allMembers. Unnamed parameters are
   * omitted entirely, unlike in buildCommonSignature, which numbers them. Type parameters are
   * written only when the declaration has a list and the generic text built for the owner is not
   * empty.
   */
  public static @NotNull JSFunctionSignatureInfo buildFunctionInfo(final @NotNull TypeScriptMemberInfo functionInfo,
                                                                   @NotNull PsiElement jsResultClass,
                                                                   @NotNull String name,
                                                                   final @NotNull Map<TypeScriptMemberInfo, JSClass> allMembers,
                                                                   final boolean implementAsAbstract) {
    final JSClass interfaceForImplement = allMembers.get(functionInfo);
    final JSFunction function = (JSFunction)functionInfo.getElement();
    final JSFunctionSignatureInfo info = new JSFunctionSignatureInfo(name);

    if (implementAsAbstract) {
      info.setAbstract(true);
    }

    info.setScope(JSFunctionSignatureInfo.Scope.CLASS);
    info.setAccessType(function.getAccessType());
    info.setIsGetter(function.isGetProperty());
    info.setIsSetter(function.isSetProperty());
    info.setIsGenerator(function.isGenerator());
    info.setAsync(JSPsiImplUtils.hasModifier(function, JSAttributeList.ModifierType.ASYNC));

    final JSParameterItem[] parameters = function.getParameters();
    for (JSParameterItem parameter : parameters) {
      String parameterName = parameter.getName();
      if (parameterName != null) {
        if (parameter.isRest()) {
          parameterName = "... " + parameterName;
        }
        else if (parameter.isOptional()) {
          parameterName += "?";
        }

        info.addParameterAndType(parameterName,
                                 BaseCreateMembersFix.getProcessedType(getParameterType(parameter), jsResultClass, interfaceForImplement));
      }
    }

    if (function instanceof TypeScriptFunction) {
      TypeScriptFunction typeScriptFunction = (TypeScriptFunction)function;
      TypeScriptTypeParameterList list = typeScriptFunction.getTypeParameterList();
      if (list != null) {
        String generics = TypeScriptUtil.buildParameterTypeListStringWithApplyingGenerics(typeScriptFunction, jsResultClass);
        if (!StringUtil.isEmpty(generics)) {
          info.setTypeParameterList(generics);
        }
      }
    }

    final JSType returnType = function.getReturnType();
    info.setReturnType(BaseCreateMembersFix.getProcessedType(returnType, jsResultClass, interfaceForImplement));
    return info;
  }

  /**
   * A stub-based rest parameter takes its type from its declaration instead of getSimpleType;
   * getParametersAndReturnType then reduces that type to its component.
   */
  private static @Nullable JSType getParameterType(@NotNull JSParameterItem parameter) {
    if (parameter.isRest() && parameter instanceof StubBasedPsiElementBase) {
      return TypeScriptPsiUtil.getTypeFromDeclaration((StubBasedPsiElementBase)parameter);
    }
    return parameter.getSimpleType();
  }

  /**
   * Ambient owners and abstract members get only the file's terminator. Otherwise the template
   * text is wrapped in braces, with the closing brace on its own line.
   */
  private static void appendFunctionBody(@NotNull PsiElement jsClass,
                                         @Nullable JSType returnType,
                                         @NotNull StringBuilder builder,
                                         boolean implementAsAbstract,
                                         String name) {
    if (TypeScriptPsiUtil.isAmbientDeclaration(jsClass) || implementAsAbstract) {
      fixSemicolon(jsClass, builder);
      return;
    }

    builder.append("{");
    appendDefaultMethodBody(jsClass, returnType, builder, name);
    builder.append("\n"+"}");
  }

  /**
   * Fills the implemented-method-body template with the project's default properties plus
   * RETURN_TYPE (any when the type is null), DEFAULT_RETURN_VALUE from defaultValueOfType and
   * METHOD_NAME, then appends the rendered text.
   */
  public static void appendDefaultMethodBody(@NotNull PsiElement contextNode, @Nullable JSType returnType, @NotNull StringBuilder builder, @NotNull String name) {
    final FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(contextNode.getProject());
    FileTemplate template = fileTemplateManager.getCodeTemplate(ourImplementedMethodBodyTemplate);
    Properties properties = fileTemplateManager.getDefaultProperties();
    properties.setProperty("RETURN_TYPE", returnType == null ? "any" : BaseCreateFix.getTypeText(returnType, contextNode));
    properties.setProperty("DEFAULT_RETURN_VALUE", JSTypeUtils.defaultValueOfType(returnType));
    properties.setProperty("METHOD_NAME", name);
    builder.append(getBodyTextFromTemplate(template, properties));
  }

  /**
   * Cancellation is rethrown unchanged so the running operation can be aborted. Any other failure
   * while rendering becomes an IncorrectOperationException that wraps the cause.
   */
  public static @NotNull String getBodyTextFromTemplate(@NotNull FileTemplate template, @NotNull Properties properties) {
    String bodyText;
    try {
      bodyText = template.getText(properties);
    }
    catch (ProcessCanceledException e) {
      throw e;
    }
    catch (Exception e) {
      throw new IncorrectOperationException("Failed to parse file template", e);
    }
    return bodyText;
  }

  /**
   * Appends the statement terminator that the code style settings of the context's file select.
   */
  private static void fixSemicolon(@NotNull PsiElement context, @NotNull StringBuilder builder) {
    builder.append(JSCodeStyleSettings.getSemicolon(context.getContainingFile()));
  }
}
