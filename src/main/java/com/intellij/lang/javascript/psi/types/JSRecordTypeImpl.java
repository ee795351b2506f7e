/*
 * Models a structural object type built from an ordered list of members (named properties,
 * computed properties, index signatures and call signatures) and decides whether another type may
 * be assigned to it. The main constructor sorts the members into lookup tables once. Named
 * properties are keyed by name, with duplicates merged in place. Computed properties are kept
 * apart because their names are resolved lazily. The first string indexer and the first numeric
 * indexer are kept, and call signatures are collected. isDirectlyAssignableTypeImpl turns the
 * other type into a record where it can, then runs a fixed chain of checks over those tables that
 * stops at the first failure.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptLiteralKeyUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeAssignableErrorMessage;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.recordImpl.CallSignatureCommonImpl;
import com.intellij.lang.javascript.psi.types.recordImpl.IndexSignatureCommonImpl;
import com.intellij.lang.javascript.psi.types.recordImpl.PropertySignatureCommonImpl;
import com.intellij.lang.javascript.settings.JSSymbolPresentationProvider;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;
import gnu.trove.TObjectIntHashMap;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable once built: every collection field is either an unmodifiable wrapper or shared
 * unchanged from another instance, so instances and their tables can be handed out and reused by
 * createInstance.
 */
public class JSRecordTypeImpl extends JSTypeBaseImpl implements JSRecordType, JSType.CompositeStructure {

  /**
   * Every member in declaration order, with duplicate named properties collapsed into the slot of
   * their first occurrence; this list alone drives serialization, text output, equality and
   * hashing.
   */
  @NotNull
  protected final List<TypeMember> myAllTypeMembers;
  @NotNull
  protected final List<CallSignature> myCallSignatures;
  /**
   * First string-keyed index signature met in the member list; later string indexers stay in
   * myAllTypeMembers but are not consulted by the assignability checks.
   */
  @Nullable
  protected final IndexSignature myStringIndexer;
  @Nullable
  protected final IndexSignature myNumericIndexer;
  /**
   * Named properties only; computed properties are excluded because their names are not known
   * until resolved, so lookups must also scan myComputedProperties.
   */
  @NotNull
  protected final Map<String, PropertySignature> myProperties;
  /**
   * True when the type has at least one member and every member is an optional, non-computed or
   * computed property, e.g. {a?: number; b?: string}; an empty record is not weak.
   */
  protected final boolean myIsWeakType;
  protected final List<PropertySignature> myComputedProperties;

  public JSRecordTypeImpl(@NotNull JSTypeSource source, @NotNull List<? extends TypeMember> typeMembers) {
    this(source, typeMembers, true);
  }

  /**
   * Rebuilds the type from text written by serialize; the members are decoded and then pass
   * through the normal constructor, so tables are rebuilt and freshness is removed.
   */
  protected JSRecordTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    this(source, JSTypeSerializer.TYPE_MEMBERS_SERIALIZER.read(source, inputStream));
  }

  /**
   * Single pass over the members that fills all lookup tables; removeFreshness strips fresh object
   * literal types from property types before they are stored.
   */
  public JSRecordTypeImpl(@NotNull JSTypeSource source, @NotNull List<? extends TypeMember> typeMembers, boolean removeFreshness) {
    super(source);

    Map<String, PropertySignature> nameToPropertySignature = new THashMap<>();
    List<TypeMember> allMembers = new ArrayList<>(typeMembers.size());
    IndexSignature stringIndex = null;
    IndexSignature numericIndex = null;
    List<CallSignature> callSignatures = null;
    List<ComputedPropertySignatureImpl> computedProperties = null;
    // Maps a property name to its slot in allMembers so a later duplicate can replace the first
    // occurrence in place.
    TObjectIntHashMap<String> propertyIndices = new TObjectIntHashMap<>();
    boolean isPossiblyWeak = true;
    // Tracks allMembers.size() - 1; it is advanced only when a member is actually appended, so a
    // merged duplicate, which appends nothing, does not shift later indices.
    int positionInAllMembers = -1;

    for (TypeMember member : typeMembers) {
      if (member instanceof PropertySignature) {
        PropertySignature propertySignature = (PropertySignature)member;
        if (removeFreshness) {
          member = propertySignature = removePropertyTypeFreshness(propertySignature);
        }
        // Checked before the computed-property branch, so a required computed property also makes
        // the type non-weak.
        if (!propertySignature.isOptional()) {
          isPossiblyWeak = false;
        }
        // Computed properties bypass name merging: two computed members with the same resolved
        // name both stay in allMembers.
        if (propertySignature instanceof ComputedPropertySignatureImpl) {
          if (computedProperties == null) {
            computedProperties = new ArrayList<>();
          }
          computedProperties.add((ComputedPropertySignatureImpl)propertySignature);
          positionInAllMembers++;
          allMembers.add(propertySignature);
          continue;
        }
        String name = propertySignature.getMemberName();

        PropertySignature storedSignature = nameToPropertySignature.get(name);
        if (storedSignature != null) {
          // Example: members [f(): void, x: number, f(n: number): void] give allMembers [composite
          // f, x]; the second f merges into slot 0 and nothing is appended.
          PropertySignature mergedSignature = mergeSignatures(name, propertySignature, storedSignature, source);
          int index = propertyIndices.get(name);
          allMembers.set(index, mergedSignature);
          nameToPropertySignature.put(name, mergedSignature);
          continue;
        }
        else {
          nameToPropertySignature.put(name, propertySignature);
          // positionInAllMembers + 1 equals the index this member receives when it is appended at
          // the end of the loop body.
          propertyIndices.put(name, positionInAllMembers + 1);
        }
      }
      else {
        if (member instanceof IndexSignature) {
          IndexSignatureKind kind = ((IndexSignature)member).getIndexSignatureKind();
          // Only the first indexer of each kind is kept; UNKNOWN kinds match no case and are
          // recorded only in allMembers.
          switch (kind) {
            case NUMERIC:
              numericIndex = numericIndex == null ? (IndexSignature)member : numericIndex;
              break;
            case STRING:
              stringIndex = stringIndex == null ? (IndexSignature)member : stringIndex;
              break;
          }
        }
        else if (member instanceof CallSignature) {
          if (callSignatures == null) {
            callSignatures = new ArrayList<>();
          }
          callSignatures.add((CallSignature)member);
        }
        // Any index or call signature, and any other non-property member, rules out a weak type.
        isPossiblyWeak = false;
      }
      positionInAllMembers++;
      allMembers.add(member);
    }

    // An empty member list would otherwise count as weak, since no member cleared the flag.
    myIsWeakType = isPossiblyWeak && !allMembers.isEmpty();
    myStringIndexer = stringIndex;
    myNumericIndexer = numericIndex;
    myCallSignatures = callSignatures == null ? ContainerUtil.emptyList() : Collections.unmodifiableList(callSignatures);
    myAllTypeMembers = Collections.unmodifiableList(allMembers);
    myProperties = Collections.unmodifiableMap(nameToPropertySignature);
    myComputedProperties = computedProperties == null ? ContainerUtil.emptyList() : Collections.unmodifiableList(computedProperties);
  }

  /**
   * Stores the given collections without rebuilding them; callers must pass tables that are
   * already consistent with allTypeMembers, as createInstance does with this instance's own
   * fields.
   */
  protected JSRecordTypeImpl(@NotNull JSTypeSource source,
                             @NotNull List<TypeMember> allTypeMembers,
                             @NotNull List<CallSignature> callSignatures,
                             @Nullable IndexSignature stringIndexer,
                             @Nullable IndexSignature numericIndexer,
                             @NotNull Map<String, PropertySignature> properties,
                             @NotNull List<PropertySignature> computedProperties,
                             boolean isWeakType) {
    super(source);
    myAllTypeMembers = allTypeMembers;
    myCallSignatures = callSignatures;
    myStringIndexer = stringIndexer;
    myNumericIndexer = numericIndexer;
    myProperties = properties;
    myComputedProperties = computedProperties;
    myIsWeakType = isWeakType;
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    // Writes only the ordered member list; the lookup tables are rebuilt from it by the
    // CharacterIterator constructor.
    JSTypeSerializer.TYPE_MEMBERS_SERIALIZER.write(myAllTypeMembers, outputStream);
  }

  /**
   * Combines two signatures declared under the same name. The merged signature is optional only if
   * both are, and readonly only if both are const. Example: stored f?(): void with new f(x:
   * number): void gives a required composite. When the stored signature is neither a composite nor
   * a function type, it is returned unchanged and the new signature is dropped.
   */
  @NotNull
  private static PropertySignature mergeSignatures(@NotNull String name,
                                                   @NotNull PropertySignature newSignature,
                                                   @NotNull PropertySignature stored,
                                                   @NotNull JSTypeSource source) {
    final boolean isOptional = newSignature.isOptional() && stored.isOptional();
    final boolean isReadonly = newSignature.isConst() && stored.isConst();
    // An existing composite absorbs the other signature, so overloads accumulate in one flat
    // composite instead of nesting.
    if (stored instanceof JSCompositeFunctionPropertySignatureImpl) {
      return addPropertyToCompositeFunctions(name, (JSCompositeFunctionPropertySignatureImpl)stored, newSignature, source, isOptional, isReadonly);
    }
    if (newSignature instanceof JSCompositeFunctionPropertySignatureImpl) {
      return addPropertyToCompositeFunctions(name, (JSCompositeFunctionPropertySignatureImpl)newSignature, stored, source, isOptional, isReadonly);
    }
    // Only the stored signature's type decides whether a new composite is formed; the new
    // signature's type is not inspected here.
    if (stored.getJSType() instanceof JSFunctionTypeImpl) {
      return new JSCompositeFunctionPropertySignatureImpl(name,
                                                          ContainerUtil.newArrayList(stored, newSignature),
                                                          isOptional, isReadonly ,source);
    }
    return stored;
  }

  /**
   * Builds a new composite holding the composite's members first, then the other property; if the
   * other property is itself a composite, its members are spliced in, so the result is always one
   * level deep.
   */
  @NotNull
  private static PropertySignature addPropertyToCompositeFunctions(@NotNull String name,
                                                                   @NotNull JSCompositeFunctionPropertySignatureImpl composite,
                                                                   @NotNull PropertySignature newProperty,
                                                                   @NotNull JSTypeSource source,
                                                                   boolean isOptional, boolean isReadonly) {
    List<PropertySignature> members = composite.getMembers();
    List<PropertySignature> list = new ArrayList<>(members.size() + 1);
    list.addAll(members);
    if (newProperty instanceof JSCompositeFunctionPropertySignatureImpl) {
      list.addAll(((JSCompositeFunctionPropertySignatureImpl)newProperty).getMembers());
    }
    else {
      list.add(newProperty);
    }

    return new JSCompositeFunctionPropertySignatureImpl(name, list, isOptional, isReadonly, source);
  }

  /**
   * Returns the same instance unless the type is a fresh object literal type; in that case a copy
   * is made with the non-fresh type and the same name, optional flag, readonly flag and member
   * source.
   */
  @NotNull
  private static PropertySignature removePropertyTypeFreshness(@NotNull PropertySignature propertySignature) {
    JSType type = propertySignature.getJSType();
    if (!(type instanceof JSFreshObjectLiteralType)) {
      return propertySignature;
    }
    return new PropertySignatureImpl(propertySignature.getMemberName(), ((JSFreshObjectLiteralType)type).removeFreshness(),
                                     propertySignature.isOptional(), propertySignature.isConst(), propertySignature.getMemberSource());
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    builder.append("{");
    boolean useTypeScriptRecordTypeFormat = format == TypeTextFormat.CODE && isTypeScript();
    String prefix = "";
    final String nextPrefix = useTypeScriptRecordTypeFormat ? "; " : ", ";
    final String separator = getTypeSeparator();
    final char quote = getQuote();
    for (TypeMember typeMember : myAllTypeMembers) {
      builder.append(prefix);
      typeMember.appendMemberPresentation(format, builder,separator, quote);
      prefix = nextPrefix;
    }
    builder.append("}");
  }

  /**
   * Uses only the first character of the quote string reported for the source element.
   */
  protected char getQuote() {
    String quote = JSSymbolPresentationProvider.getDefaultQuote(getSource().getSourceElement());
    return quote.charAt(0);
  }

  @Override
  protected final boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // A TypeScript record with an index signature never accepts a primitive such as number or
    // string, even though boxed members might otherwise match.
    if (isTypeScript() && hasIndexers() && elementType instanceof JSPrimitiveType && ((JSPrimitiveType)elementType).isPrimitive()) {
      return false;
    }

    // For function, named, generic, alias and union or intersection types, the check first
    // recurses on the substituted type; only if substitution returns the same instance is the type
    // turned into its record form.
    if (canSubstitute(elementType)) {
      final JSType substitute = elementType.substitute();
      if (elementType != substitute) {
        return isDirectlyAssignableType(substitute, processingContext);
      }
      elementType = convertToRecordTypeIfPossible(elementType);
    }

    // Arrays are compared structurally through their generic form, e.g. as a record with length
    // and a numeric indexer where asRecordType provides one.
    if (elementType instanceof JSArrayType) {
      elementType = convertToRecordTypeIfPossible(((JSArrayType)elementType).asGenericType());
    }

    if (elementType instanceof JSRecordType) {
      return isDirectlyAssignableRecordType((JSRecordType)elementType, processingContext);
    }

    // Any object-typed value is accepted without member checks.
    if (elementType instanceof JSObjectType) return true;

    // A record with no members, such as {}, accepts every type whose source is JavaScript.
    if (!hasMembers() && elementType.isJavaScript()) return true;

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @NotNull
  private static JSType convertToRecordTypeIfPossible(@NotNull JSType elementType) {
    JSRecordType recordTypeCandidate = elementType.asRecordType();
    return recordTypeCandidate == JSTypeCastUtil.NO_RECORD_TYPE ? elementType : recordTypeCandidate;
  }

  /**
   * Lists the type kinds whose substitute may differ from themselves and so must be substituted
   * before a structural comparison.
   */
  protected static boolean canSubstitute(@NotNull JSType elementType) {
    if (elementType instanceof JSFunctionTypeImpl) {
      return true;
    } else if (elementType instanceof JSNamedType || elementType instanceof JSGenericTypeImpl || elementType instanceof JSAliasTypeImpl) {
      return true;
    } else if (elementType instanceof JSUnionOrIntersectionType) {
      return true;
    }
    return false;
  }

  /**
   * Recognizes the global Object interface by its qualified name; the weak-type rule below exempts
   * it.
   */
  private static boolean isObject(@NotNull JSRecordType recordType) {
    PsiElement sourceElement = recordType.getSource().getSourceElement();
    return sourceElement instanceof TypeScriptInterface && "Object".equals(((TypeScriptInterface)sourceElement).getQualifiedName());
  }

  /**
   * Runs the structural checks in a fixed order: weak-type overlap, call signature presence,
   * string indexer, numeric indexer, property presence and types, call signature types, then extra
   * object literal properties. The first failing check ends the comparison, so later checks never
   * run and never record anything in the context.
   */
  private boolean isDirectlyAssignableRecordType(@NotNull JSRecordType sourceType, @NotNull ProcessingContext processingContext) {
    List<CallSignature> rTypeCallSignatures = sourceType.getCallSignatures();
    boolean hasMembers = sourceType.hasMembers();
    boolean rTypeWithCallSignatures = !rTypeCallSignatures.isEmpty();

    if (!checkWeakTypeCondition(sourceType, hasMembers)) return false;
    if (!checkCallSignatureExistence(rTypeWithCallSignatures, processingContext)) return false;

    if (!checkStringIndexerTypes(sourceType, processingContext)) return false;
    if (!checkNumericIndexerTypes(sourceType, processingContext)) return false;

    if (!checkPropertyTypes(sourceType, rTypeWithCallSignatures, processingContext)) return false;
    if (!checkCallSignatureTypes(processingContext, rTypeCallSignatures)) return false;

    if (!checkObjectLiteralProperties(sourceType, processingContext)) return false;

    return true;
  }

  /**
   * Applies only while subtyping, when this type comes from an object literal and the source is
   * object-like. Each source property absent here must have undefined type. Example: this {a: 1}
   * against source {a: number, b: string} fails on b; against {a: number, b: undefined} it passes.
   */
  private boolean checkObjectLiteralProperties(@NotNull JSRecordType sourceType, @NotNull ProcessingContext processingContext) {
    if (isObjectLiteralType(this) && isObjectType(sourceType) &&
        processingContext.get(JSTypeComparingCache.SUBTYPING_CONTEXT) != null) {
      for (PropertySignature property : sourceType.getProperties()) {
        if (!this.hasProperty(property.getMemberName())) {
          final JSType type = property.getJSType();
          if (!(type instanceof JSUndefinedType)) {
            return false;
          }
        }
      }
      return true;
    }
    return true;
  }

  /**
   * Example: weak {a?: number} against source {b: string} shares no property names and fails; a
   * source with no members, or the Object interface, is not subject to this rule.
   */
  private boolean checkWeakTypeCondition(@NotNull JSRecordType recordType, boolean hasMembers) {
    if (myIsWeakType && hasMembers) {
      if (!isObject(recordType)) {
        Set<String> rNames = recordType.getPropertyNames();
        Set<String> lNames = new HashSet<>(this.getPropertyNames());
        lNames.retainAll(rNames);
        if (lNames.isEmpty()) return false;
      }
    }
    return true;
  }

  /**
   * A callable target needs a callable source; the failure reason is recorded in the context under
   * a message key before returning false.
   */
  private boolean checkCallSignatureExistence(boolean rTypeWithCallSignatures, @NotNull ProcessingContext processingContext) {
    if (!myCallSignatures.isEmpty() && !rTypeWithCallSignatures) {
      JSTypeAssignableErrorMessage.addMessageToContext("javascript.no.call.signatures", processingContext);
      return false;
    }
    return true;
  }

  /**
   * Subtyping is switched off for sources built from object or array literal expressions, so an
   * optional target property may then be absent from the source.
   */
  private boolean checkPropertyTypes(@NotNull JSRecordType sourceType, boolean hasCallSignatures, @NotNull ProcessingContext processingContext) {
    boolean subtyping = processingContext.get(JSTypeComparingCache.SUBTYPING_CONTEXT) != null && !isExpressionBasedType(sourceType);

    JSType undefinedType = null;
    JSRecordType additionalMembers = null;
    List<PropertyTypeChecker> toCheck = null;
    for (PropertySignature lProperty : this.getProperties()) {
      String lPropName = lProperty.getMemberName();
      PropertySignature rProperty = sourceType.findPropertySignature(lPropName);

      // In TypeScript an optional source property cannot satisfy a required target property, e.g.
      // {a?: number} is rejected for {a: number}.
      if (rProperty != null && rProperty.isOptional() && !lProperty.isOptional() && isTypeScript()) return false;

      // A missing property is a failure unless one of two escapes below applies: a
      // JavaScript-to-JavaScript comparison where the target property type fits undefined, or a
      // callable source that supplies the property through the function type members.
      if (rProperty == null && (!lProperty.isOptional() || subtyping)) {
        if (isJavaScript() && sourceType.isJavaScript()) {
          if (undefinedType == null) undefinedType = new JSUndefinedType(sourceType.getSource());
          if (isUndefinedProperty(lProperty, undefinedType, processingContext)) continue;
        }
        if (hasCallSignatures) {
          if (additionalMembers == null) {
            // The function type members are looked up at most once per call and only if a callable
            // source is missing a property.
            additionalMembers = TypeScriptUtil.getFunctionTypeMembers(this.getSource().getSourceElement());
          }
          if (additionalMembers != null) {
            if (checkFunctionInterfaceProperties(processingContext, additionalMembers, lProperty)) {
              continue;
            }
          }
        }

        return false;
      }
      else if (rProperty != null) {
        if (toCheck == null) toCheck = new ArrayList<>();
        // Type comparisons for matched properties are deferred until every property has passed the
        // presence checks, so a missing property fails before any nested type comparison runs.
        toCheck.add(context -> checkPropertySignatureAssignable(lProperty, rProperty, context));
      }
    }

    if (toCheck != null) {
      for (PropertyTypeChecker checker : toCheck) {
        if (!checker.check(processingContext)) return false;
      }
    }

    return true;
  }

  private boolean checkCallSignatureTypes(@NotNull ProcessingContext processingContext,
                                          @NotNull List<CallSignature> callSignatures) {
    // Every call signature of this type must be matched by at least one source call signature.
    for (CallSignature lCallSignature : myCallSignatures) {
      if (!checkCallSignaturesAssignable(lCallSignature, callSignatures, processingContext)) {
        return false;
      }
    }
    return true;
  }

  /**
   * With a string indexer here: a source string indexer is compared by value type only. Otherwise
   * an object-like source, or an any-typed indexer, requires every source property type to be
   * assignable to the indexer type. Example: {[k: string]: number} against the literal {a: 1, b:
   * "x"} fails on b. Any other source is accepted only if it is empty.
   */
  private boolean checkStringIndexerTypes(@NotNull JSRecordType recordType, @NotNull ProcessingContext processingContext) {
    if (myStringIndexer == null) return true;

    final IndexSignature stringIndexSignature = recordType.findIndexer(IndexSignatureKind.STRING);

    final JSType memberType = myStringIndexer.getMemberType();
    if (stringIndexSignature == null) {
      if (isObjectType(recordType) || memberType instanceof JSAnyType) {
        if (hasPropertyNotAssignableToIndexer(recordType, p -> true, myStringIndexer, processingContext)) return false;
      }
      else if (!acceptEmptyObjectForIndexer(recordType, processingContext, memberType)) return false;
    }
    else {
      return memberType.isDirectlyAssignableType(stringIndexSignature.getMemberType(), processingContext);
    }
    return true;
  }

  /**
   * Source indexers are preferred in this order: numeric, then string, then plain properties. With
   * only a string indexer, an object-like source must also have all its properties fit. Without
   * indexers, only numerically named properties are checked. Example: {[i: number]: string}
   * against {0: "a", name: 5} checks 0 and ignores name.
   */
  private boolean checkNumericIndexerTypes(@NotNull JSRecordType recordType, @NotNull ProcessingContext processingContext) {
    if (myNumericIndexer == null) return true;

    final IndexSignature stringIndexSignature = recordType.findIndexer(IndexSignatureKind.STRING);
    final IndexSignature numericIndexSignature = recordType.findIndexer(IndexSignatureKind.NUMERIC);

    final JSType memType = myNumericIndexer.getMemberType();
    if (numericIndexSignature != null) {
      return memType.isDirectlyAssignableType(numericIndexSignature.getMemberType(), processingContext);
    }
    else if (stringIndexSignature != null) {
      if (!memType.isDirectlyAssignableType(stringIndexSignature.getMemberType(), processingContext)) {
        return false;
      }
      if (isObjectType(recordType) && hasPropertyNotAssignableToIndexer(recordType, p -> true, myNumericIndexer, processingContext)) {
        return false;
      }
    }
    else if (isObjectType(recordType) || memType instanceof JSAnyType){
        if (hasPropertyNotAssignableToIndexer(recordType, JSRecordTypeImpl::isNumericallyNamedProperty, myNumericIndexer, processingContext)) {
          return false;
        }
    }
    else if (!acceptEmptyObjectForIndexer(recordType, processingContext, memType)) {
      return false;
    }

    return true;
  }

  /**
   * Accepts a source with no members when the indexer value type is a generic parameter or
   * a memberless record. While a generic parameter is being applied, an empty record is offered to
   * it for its side effect on inference; the result is ignored.
   */
  private static boolean acceptEmptyObjectForIndexer(@NotNull JSRecordType recordType, @NotNull ProcessingContext processingContext, @Nullable JSType memType) {
    // Only a source with no members at all qualifies; any other source, or any other indexer value
    // type, returns false.
    if (recordType.getTypeMembers().isEmpty()) {
      if (memType instanceof JSGenericParameterImpl) {
        if (JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext) && ((JSGenericParameterImpl)memType).isApplying()) {
          memType.isDirectlyAssignableType(new JSRecordTypeImpl(recordType.getSource(), ContainerUtil.emptyList()), processingContext);
        }
        return true;
      }
      if (memType instanceof JSRecordType && !((JSRecordType)memType).hasMembers()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Enum fields always count as numerically named; other names must pass both the numeric-start
   * test and a successful numeric parse.
   */
  private static boolean isNumericallyNamedProperty(@NotNull PropertySignature p) {
    if (p instanceof TypeScriptEnumField) return true;

    final String memberName = p.getMemberName();
    return JSStringUtil.isNumericValueStart(memberName, false) && JSNumberParser.tryParseNumericValue(memberName, false) != null;
  }

  /**
   * Literal expressions get no subtyping treatment in checkPropertyTypes.
   */
  private static boolean isExpressionBasedType(@NotNull JSRecordType type) {
    PsiElement sourceElement = type.getSourceElement();

    return sourceElement instanceof JSObjectLiteralExpression || sourceElement instanceof JSArrayLiteralExpression;
  }

  /**
   * Object-like sources are object literals, TypeScript object type literals and enums; their
   * declared properties are checked against an indexer when the source lacks a matching indexer.
   */
  private static boolean isObjectType(@NotNull JSRecordType type) {
    PsiElement sourceElement = type.getSourceElement();

    return sourceElement instanceof JSObjectLiteralExpression ||
           sourceElement instanceof TypeScriptObjectType ||
           sourceElement instanceof TypeScriptEnum;
  }

  private static boolean isObjectLiteralType(@NotNull JSRecordType type) {
    PsiElement sourceElement = type.getSourceElement();

    return sourceElement instanceof JSObjectLiteralExpression;
  }

  /**
   * Returns true as soon as one filtered source property has a type not assignable to the indexer
   * value type; properties with no type are skipped. The comparison uses the context supplied by
   * JSTypeCastUtil.executeJoinInferredGenerics, not oldProcessingContext directly.
   */
  private boolean hasPropertyNotAssignableToIndexer(@NotNull JSRecordType recordType, @NotNull Predicate<PropertySignature> propertyFilter,
                                                    @NotNull IndexSignature typeMember, @NotNull ProcessingContext oldProcessingContext) {
    return JSTypeCastUtil.executeJoinInferredGenerics(context -> {
      JSType memberType = typeMember.getMemberType();
      return recordType.getProperties().stream().filter(propertyFilter).map(v -> v.getJSType()).anyMatch(t -> {
        return t != null && !memberType.isDirectlyAssignableType(t, context);
      });
    }, oldProcessingContext, getSource());
  }

  /**
   * True when the property has no type or its type is assignable to undefined; used to let
   * JavaScript sources omit such properties.
   */
  private static boolean isUndefinedProperty(@NotNull PropertySignature typeMember, @NotNull JSType undefinedType,
                                             @Nullable ProcessingContext processingContext) {
    final JSType propertyType = typeMember.getJSType();
    if (propertyType != null && !undefinedType.isDirectlyAssignableType(propertyType, processingContext)) return false;
    return true;
  }

  /**
   * Equivalent signatures pass at once. A null type on either side passes, and so does, in
   * TypeScript, a type whose source is not strict. Otherwise the other signature's type must be
   * assignable to this one's.
   */
  private boolean checkPropertySignatureAssignable(@NotNull PropertySignature signature,
                                                   @NotNull PropertySignature otherSignature,
                                                   @Nullable ProcessingContext processingContext) {
    if (signature.isEquivalentTo(otherSignature, processingContext, true)) return true;
    JSType type = signature.getJSType();
    JSType otherType = otherSignature.getJSType();
    if (skipTypeChecking(type) || skipTypeChecking(otherType)) return true;

    return type.isDirectlyAssignableType(otherType, processingContext);
  }

  private static boolean checkCallSignaturesAssignable(@NotNull CallSignature currentSignature,
                                                       @NotNull List<CallSignature> callSignatures,
                                                       @Nullable ProcessingContext processingContext) {
    // An exactly equivalent source signature settles the check without any assignability work.
    for (CallSignature callSignature : callSignatures) {
      if (currentSignature.isEquivalentTo(callSignature, processingContext, true)) {
        return true;
      }
    }

    // Outside generic processing, with several source signatures, those with the same parameter
    // count as the target are tried first. Example: target (a, b) against sources [(x), (x, y)]
    // tries (x, y) first and falls back to (x) only if that fails.
    if (JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext) || callSignatures.size() == 1) {
      return simpleCheckCallSignatureAssignable(currentSignature, callSignatures, processingContext);
    } else {
      final int size = currentSignature.getParameterTypeDecorators().size();
      List<CallSignature> rest = ContainerUtil.newSmartList();
      for (CallSignature signature : callSignatures) {
        List<JSParameterTypeDecorator> params = signature.getParameterTypeDecorators();
        if (params.size() != size) {
          rest.add(signature);
          continue;
        }
        if (checkAssignableForCallSignatures(currentSignature, processingContext, signature)) {
          return true;
        }
      }
      return simpleCheckCallSignatureAssignable(currentSignature, rest, processingContext);
    }
  }

  private static boolean simpleCheckCallSignatureAssignable(@NotNull CallSignature currentSignature,
                                                            @NotNull List<CallSignature> rest,
                                                            @Nullable ProcessingContext processingContext) {
    for (CallSignature callSignature : rest) {
      if (checkAssignableForCallSignatures(currentSignature, processingContext, callSignature)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Construct signatures match only construct signatures, and plain call signatures only plain
   * ones; both function types are cast to JSFunctionTypeImpl.
   */
  private static boolean checkAssignableForCallSignatures(@NotNull CallSignature typeMember,
                                                          @Nullable ProcessingContext processingContext,
                                                          @NotNull CallSignature callSignature) {
    if (typeMember.hasNew() == callSignature.hasNew()) {
      JSFunctionTypeImpl functionType = (JSFunctionTypeImpl)typeMember.getFunctionType();
      JSFunctionTypeImpl otherFunctionType = (JSFunctionTypeImpl)callSignature.getFunctionType();
      if (checkFunctionsArgumentsAndReturnType(functionType, otherFunctionType, processingContext)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Marks the context as a call environment while comparing parameters and return type, and
   * restores the previous flag in finally so an exception or nested call leaves the context as it
   * was. A null context skips the flag handling.
   */
  public static boolean checkFunctionsArgumentsAndReturnType(@NotNull JSFunctionType functionType,
                                                             @NotNull JSFunctionType otherFunctionType,
                                                             @Nullable ProcessingContext processingContext) {


    boolean oldCallEnv = false;
    if (processingContext != null) {
      oldCallEnv = processingContext.get(CALL_ENV_KEY) == Boolean.TRUE;
      JSTypeComparingContextService.setCallEnvironment(processingContext, true);
    }

    try {
      if (!JSTypeUtils.areArgumentsAssignable(functionType.getParameters(),
                                              otherFunctionType.getParameters(),
                                              processingContext, true,
                                              !functionType.isTypeScript(), functionType.isTypeScript())) return false;

      JSType returnType = functionType.getReturnType();
      JSType otherReturnType = otherFunctionType.getReturnType();
      // A target with no declared return type, or a void one, accepts any source return type.
      if (returnType == null || returnType instanceof JSVoidType) return true;

      return returnType.isDirectlyAssignableType(otherReturnType, processingContext);
    } finally {
      if (processingContext != null) {
        JSTypeComparingContextService.setCallEnvironment(processingContext, oldCallEnv);
      }
    }
  }

  /**
   * Supplies a property missing on a callable source from the function type members. Identical
   * sources or equivalent signatures pass; otherwise the member's type must be assignable to this
   * property's type.
   */
  private boolean checkFunctionInterfaceProperties(@NotNull ProcessingContext processingContext,
                                                   @NotNull JSRecordType functionRecord,
                                                   @NotNull PropertySignature typeMember) {
    PropertySignature signature = functionRecord.findPropertySignature(typeMember.getMemberName());
    if (signature == null) return false;
    if (checkSources(typeMember, signature, processingContext)) return true;
    return checkPropertySignatureAssignable(typeMember, signature, processingContext);
  }

  /**
   * Two members match when they come from the same PSI element, or failing that when the
   * signatures are equivalent.
   */
  private static boolean checkSources(@NotNull PropertySignature typeMember,
                                      @NotNull TypeMember member,
                                      @NotNull ProcessingContext processingContext) {
    MemberSource source = member.getMemberSource();
    PsiElement memberSource = source.getSingleElement();
    MemberSource typeMemberSource = typeMember.getMemberSource();
    return memberSource != null && memberSource.isEquivalentTo(typeMemberSource.getSingleElement()) ||
           typeMember.isEquivalentTo(member, processingContext, true);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {
    // The cast relies on the caller having already checked that both types are of the same class.
    JSRecordType otherType = (JSRecordType)type;

    List<TypeMember> otherMembers = otherType.getTypeMembers();
    List<TypeMember> members = this.getTypeMembers();

    return areMembersEqual(otherMembers, members, processingContext, allowResolve);
  }

  /**
   * Comparison is positional, so member order matters: {a; b} and {b; a} are not equivalent even
   * with identical members.
   */
  protected static boolean areMembersEqual(@NotNull List<? extends TypeMember> otherMembers,
                                           @NotNull List<? extends TypeMember> members,
                                           @Nullable ProcessingContext processingContext,
                                           boolean allowResolve) {
    if (otherMembers.size() != members.size()) return false;

    for (int i = 0; i < members.size(); i++) {
      TypeMember otherMember = otherMembers.get(i);
      TypeMember member = members.get(i);
      if (!otherMember.isEquivalentTo(member, processingContext, allowResolve)) {
        return false;
      }
    }
    return true;
  }

  @Override
  @NotNull
  public List<TypeMember> getTypeMembers() {
    return myAllTypeMembers;
  }

  @Override
  public final boolean hasProperty(@NotNull String name) {
    // Named properties are found by hash lookup; computed properties need a linear scan that
    // resolves each name.
    if (myProperties.containsKey(name)) return true;

    return ContainerUtil.exists(myComputedProperties, p -> name.equals(p.getMemberName()));
  }

  @Override
  public final boolean hasIndexers() {
    return myStringIndexer != null || myNumericIndexer != null;
  }

  @Override
  @NotNull
  public final List<CallSignature> getCallSignatures() {
    return myCallSignatures;
  }

  @Override
  @NotNull
  public final Set<String> getPropertyNames() {
    // Without computed properties the map's own key set is returned; otherwise a new set holds
    // computed names and named keys together.
    final Set<String> keys = myProperties.keySet();
    if (myComputedProperties.isEmpty()) return keys;

    final Set<String> strings = ContainerUtil.map2Set(myComputedProperties, p -> p.getMemberName());
    strings.addAll(keys);
    return strings;
  }

  @Override
  @NotNull
  public final Collection<PropertySignature> getProperties() {
    // Named properties come first, then computed ones; a new list is built only when computed
    // properties exist.
    final Collection<PropertySignature> props = myProperties.values();
    if (myComputedProperties.isEmpty()) return props;

    final List<PropertySignature> result = new ArrayList<>(props.size() + myComputedProperties.size());
    result.addAll(props);
    result.addAll(myComputedProperties);
    return result;
  }

  @Override
  public final boolean hasMembers() {
    return !myAllTypeMembers.isEmpty();
  }

  @Override
  public final boolean hasProperties() {
    return !myProperties.isEmpty() || !myComputedProperties.isEmpty();
  }

  @Override
  @Nullable
  public final PropertySignature findPropertySignature(@NotNull String name) {
    // A named property takes precedence over a computed property that resolves to the same name.
    final PropertySignature signature = myProperties.get(name);
    if (signature == null && !myComputedProperties.isEmpty()) {
      for (PropertySignature property : myComputedProperties) {
        if (name.equals(property.getMemberName())) return property;
      }
      return null;
    }
    return signature;
  }

  @Override
  public final void accept(@NotNull JSRecursiveTypeVisitor visitor) {
    visitor.visitJSRecordType(this);
  }

  private boolean skipTypeChecking(@Nullable JSType type) {
    // A null type always skips checking; in TypeScript, so does a type whose source is not strict.
    return type == null || isTypeScript() && !type.getSource().isStrict();
  }

  @Override
  public final void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    for (TypeMember typeMember : myAllTypeMembers) {
      typeMember.acceptChildren(visitor);
    }
  }

  @Override
  @NotNull
  protected final JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    final List<TypeMember> oldMembers = getTypeMembers();
    ArrayList<TypeMember> newMembers = new ArrayList<>(oldMembers.size());
    for (TypeMember member : oldMembers) {
      newMembers.add(member.copyTypeHierarchy(childTransform));
    }
    // Compares by identity: if every member's copyTypeHierarchy returned the same instance, this
    // type itself is returned and nothing is rebuilt.
    final boolean membersChanged = !ContainerUtil.equalsIdentity(oldMembers, newMembers);

    if (membersChanged) {
      return createInstance(getSource(), newMembers, true);
    }
    return this;
  }

  /**
   * With membersChanged the full constructor rebuilds every table from the new members, merging
   * duplicates and removing freshness again; without it, this instance's tables are shared as they
   * are. Subclasses override this to keep their own class.
   */
  @NotNull
  protected JSRecordTypeImpl createInstance(@NotNull JSTypeSource source,
                                            @NotNull List<TypeMember> newMembers,
                                            boolean membersChanged) {
    return membersChanged ? new JSRecordTypeImpl(source, newMembers)
                          : new JSRecordTypeImpl(source, myAllTypeMembers, myCallSignatures, myStringIndexer,
                                                 myNumericIndexer, myProperties, myComputedProperties, myIsWeakType);
  }

  @Override
  @NotNull
  protected final JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // The members are unchanged, so the existing tables are reused under the new source.
    return createInstance(source, myAllTypeMembers, false);
  }

  @Override
  @Nullable
  public final IndexSignature findIndexer(@NotNull IndexSignatureKind kind) {
    switch (kind) {
      case NUMERIC:
        return myNumericIndexer;
      case STRING:
        return myStringIndexer;
      // UNKNOWN kinds are never stored as indexers by the constructor, so they always yield null.
      default:
        return null;
    }
  }

  @Override
  @NotNull
  protected JSRecordType asRecordTypeNoCache() {
    return this;
  }

  @NotNull
  @Override
  protected Stream<JSType> getFunctionTypesImpl(@NotNull ProcessingContext processingContext,
                                                boolean newCallSignatures) {
    // Keeps construct signatures when newCallSignatures is true and plain call signatures
    // otherwise.
    Stream<CallSignature> newSignatures = getCallSignatures().stream().filter(typeMember -> typeMember.hasNew() == newCallSignatures);
    return newSignatures.map(typeMember -> typeMember.getFunctionType());
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashes the ordered member list, matching the order-sensitive comparison in areMembersEqual.
    return JSTypeResolvedHashCodeUtil.getResolvedHashCodeForMembers(getTypeMembers());
  }

  @Override
  public final boolean isWeak() {
    return myIsWeakType;
  }

  /**
   * A deferred property comparison, created in checkPropertyTypes and run after all presence
   * checks have passed.
   */
  private interface PropertyTypeChecker {
    boolean check(@NotNull ProcessingContext context);
  }

  /**
   * Plain named property; the readonly flag is exposed through isConst.
   */
  public static final class PropertySignatureImpl implements PropertySignatureCommonImpl {
    @NotNull private final String name;
    @Nullable private final JSType type;
    private final boolean optional;
    private final boolean isReadonly;
    @NotNull private final MemberSource mySource;

    /**
     * Older forms that default isReadonly to false.
     */
    @Deprecated
    public PropertySignatureImpl(@NotNull String name, @Nullable JSType type, boolean optional, @Nullable PsiElement singleSource) {
      this(name, type, optional, false, singleSource);
    }
    public PropertySignatureImpl(@NotNull String name, @Nullable JSType type, boolean optional, boolean isReadonly, @Nullable PsiElement singleSource) {
      this(name, type, optional, isReadonly, JSRecordMemberSourceFactory.createSource(singleSource));
    }
    @Deprecated
    public PropertySignatureImpl(@NotNull String name, @Nullable JSType type, boolean optional, @NotNull MemberSource source) {
      this(name, type, optional, false, source);
    }
    public PropertySignatureImpl(@NotNull String name, @Nullable JSType type, boolean optional, boolean isReadonly, @NotNull MemberSource source) {
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.mySource = source;
      this.isReadonly = isReadonly;
    }
    @Deprecated
    public PropertySignatureImpl(@NotNull String name, @Nullable JSType type, boolean optional) {
      this(name, type, optional, false);
    }
    /**
     * Constructors without a PSI element use an empty member source.
     */
    public PropertySignatureImpl(@NotNull String name, @Nullable JSType type, boolean optional, boolean isReadonly) {
      this(name, type, optional, isReadonly, JSRecordMemberSourceFactory.createEmptySource());
    }

    @Override
    @NotNull
    public String getMemberName() {
      return name;
    }

    @Override
    @Nullable
    public JSType getJSType() {
      return type;
    }

    @Override
    public boolean isOptional() {
      return optional;
    }

    @Override
    @NotNull
    public MemberSource getMemberSource() {
      return mySource;
    }

    @Override
    public String toString() {
      return "PropertySignatureImpl@" + name;
    }

    @Override
    public boolean isConst() {
      return isReadonly;
    }
  }

  /**
   * Property whose name comes from a computed expression. nameRef is the stored reference text,
   * and getMemberName resolves it against the PSI element in the member source. Presentation
   * outside PRESENTABLE format, equality without resolving, hashing and toString all use nameRef
   * rather than the resolved name.
   */
  public static final class ComputedPropertySignatureImpl implements PropertySignature {
    @NotNull private final String nameRef;
    @Nullable private final JSType type;
    private final boolean optional;
    private final boolean isReadonly;
    @NotNull private final MemberSource mySource;

    /**
     * Returned by identity when a name cannot be computed, so hasValidName can compare references.
     */
    private static final String INVALID_NAME = "[unknown]";
    private static final Key<ParameterizedCachedValue<String, String>> PROP_NAME_KEY = new Key("ComputedPropertySignatureImpl.PROP_NAME_KEY");

    public ComputedPropertySignatureImpl(@NotNull String propertyNameRef,
                                         @Nullable JSType type,
                                         boolean optional,
                                         boolean isReadonly,
                                         @NotNull MemberSource source) {
      this.nameRef = propertyNameRef;
      this.type = type;
      this.optional = optional;
      this.isReadonly = isReadonly;
      this.mySource = source;
    }

    @Override
    @NotNull
    public String getMemberName() {
      // The member source must wrap a computed property name owner; the assert fails when
      // assertions are enabled and it does not.
      PsiElement psiElement = mySource.getSingleElement();
      assert psiElement instanceof JSComputedPropertyNameOwner;

      return computeValue(((JSComputedPropertyNameOwner)psiElement).getComputedPropertyName(), nameRef);
    }

    @Override
    public boolean isConst() {
      return isReadonly;
    }

    @Override
    public boolean hasValidName() {
      // computeValue hands back the INVALID_NAME instance itself when the name can't be computed
      return getMemberName() != INVALID_NAME;
    }

    @NotNull
    private static String computeValue(@Nullable ES6ComputedName computedName, @NotNull String nameRef) {
      if (computedName == null) return INVALID_NAME;

      return CachedValuesManager.getManager(computedName.getProject())
                                .getParameterizedCachedValue(computedName, PROP_NAME_KEY, actualNameRef -> {
                                  JSType type = TypeScriptLiteralKeyUtil.getTypeForComputedName(computedName, actualNameRef);
                                  final String name = TypeScriptTypeMemberParser.getComputedPropNameFromType(type);
                                  return new CachedValueProvider.Result<>(name == null ? INVALID_NAME : name, computedName);
                                },
                                                                false, nameRef);
    }

    @Override
    @Nullable
    public JSType getJSType() {
      return type;
    }

    @Override
    public boolean isOptional() {
      return optional;
    }

    @Override
    @NotNull
    public MemberSource getMemberSource() {
      return mySource;
    }

    @Override
    public String toString() {
      return "ComputedPropertySignatureImpl@" + nameRef;
    }

    @NotNull
    @Override
    public PropertySignature copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
      final JSType oldType = getJSType();
      final JSType type = JSTypeUtils.transformTypeHierarchySafe(oldType, childTransform);
      if (oldType == type) return this;

      final MemberSource sourceElement = getMemberSource();
      return new ComputedPropertySignatureImpl(nameRef, type, isOptional(), isConst(), sourceElement);

    }

    @Override
    public int resolvedHashCode() {
      // Includes nameRef, the resolved hash of the type and the optional flag, so it needs no name
      // resolution.
      return Objects.hash(ComputedPropertySignatureImpl.class.hashCode(),
                          nameRef, JSTypeResolvedHashCodeUtil.getResolvedHashCodeSafe(getJSType()),
                          isOptional());
    }

    @Override
    public boolean isEquivalentTo(@Nullable TypeMember other, @Nullable ProcessingContext context, boolean allowResolve) {
      return arePropertySignaturesEqual(this, other, context, allowResolve);
    }

    /**
     * With allowResolve the shared property comparison is used. Without it, only another computed
     * signature can match: nameRef must be equal, the types equivalent without resolving (or both
     * null), and the optional flags the same.
     */
    static boolean arePropertySignaturesEqual(@NotNull ComputedPropertySignatureImpl first, @Nullable TypeMember otherRaw, @Nullable ProcessingContext processingContext, boolean allowResolve) {
      if (allowResolve) return PropertySignatureCommonImpl.arePropertySignaturesEqual(first, otherRaw, processingContext, true);

      if (otherRaw == first) return true;
      if (!(otherRaw instanceof ComputedPropertySignatureImpl)) return false;
      ComputedPropertySignatureImpl other = (ComputedPropertySignatureImpl)otherRaw;

      return first.nameRef.equals(other.nameRef)
             && (first.getJSType() != null ? first.getJSType().isEquivalentTo(other.getJSType(), processingContext, false)
                                           : other.getJSType() == null)
             && first.isOptional() == other.isOptional();
    }

    @Override
    public void appendMemberPresentation(@NotNull TypeTextFormat format,
                                         @NotNull JSTypeTextBuilder builder,
                                         @NotNull String typeSeparator,
                                         char quote) {
      // PRESENTABLE output shows the resolved name; other formats keep the source form in
      // brackets, e.g. [nameRef].
      PropertySignatureCommonImpl.appendPresentation(this, format, builder, typeSeparator, quote,
                                                     format == TypeTextFormat.PRESENTABLE ? getMemberName() : "[" + nameRef + "]");
    }

    @Override
    public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
      JSType type = getJSType();
      if (type != null) {
        type.accept(visitor);
      }
    }

    @NotNull
    public String getNameRef() {
      return nameRef;
    }
  }

  /**
   * Index signature whose kind comes from its parameter type; a missing parameter or value type
   * reads as any.
   */
  public static final class IndexSignatureImpl implements IndexSignatureCommonImpl {
    @Nullable private final JSType parameterType;
    @Nullable private final JSType type;
    private final boolean myIsForComputedProperty;
    @NotNull private final MemberSource mySource;

    public IndexSignatureImpl(@Nullable JSType parameterType, @Nullable JSType type, @Nullable PsiElement singleSource,
                              boolean isForComputedProperty) {
      this(parameterType, type, JSRecordMemberSourceFactory.createSource(singleSource), isForComputedProperty);
    }

    public IndexSignatureImpl(@Nullable JSType parameterType, @Nullable JSType type, @NotNull MemberSource source,
                              boolean isForComputedProperty) {
      this.mySource = source;
      this.parameterType = parameterType;
      this.type = type;
      this.myIsForComputedProperty = isForComputedProperty;
    }

    @Override
    @NotNull
    public final JSType getMemberParameterType() {
      // A missing parameter type becomes any, which getIndexerKindFromType maps to UNKNOWN.
      return parameterType != null ? parameterType : JSAnyType.get(null, false);
    }

    @Override
    @NotNull
    public IndexSignatureKind getIndexSignatureKind() {
      return getIndexerKindFromType(getMemberParameterType());
    }

    @Override
    @NotNull
    public final JSType getMemberType() {
      return type != null ? type : JSAnyType.get(null, false);
    }

    @Override
    @NotNull
    public final MemberSource getMemberSource() {
      return mySource;
    }

    @Override
    public boolean isForComputedProperty() {
      return myIsForComputedProperty;
    }

    /**
     * Example: a string parameter gives STRING, a number parameter gives NUMERIC, and anything
     * else, including any, gives UNKNOWN.
     */
    @NotNull
    public static IndexSignatureKind getIndexerKindFromType(@Nullable JSType memberParameterType) {
      if (memberParameterType instanceof JSStringType) return IndexSignatureKind.STRING;
      if (memberParameterType instanceof JSNumberType) return IndexSignatureKind.NUMERIC;
      return IndexSignatureKind.UNKNOWN;
    }
  }

  /**
   * Call or construct signature wrapping one function type; hasNew selects construct.
   */
  public static final class CallSignatureImpl implements CallSignatureCommonImpl {
    private final boolean hasNew;
    @NotNull private final JSFunctionType functionType;

    public CallSignatureImpl(boolean hasNew, @NotNull JSFunctionType functionType) {
      this.hasNew = hasNew;
      this.functionType = functionType;
    }

    @Override
    public boolean hasNew() {
      return hasNew;
    }

    @Override
    @NotNull
    public JSFunctionType getFunctionType() {
      return functionType;
    }

    @Override
    @NotNull
    public MemberSource getMemberSource() {
      // Builds a new member source from the function type's source element on every call.
      return JSRecordMemberSourceFactory.createSource(functionType.getSource().getSourceElement());
    }
  }
}
