/*
 * Builds and models intersection types such as A & B. The static factory flattens and deduplicates
 * the members, collapses the whole type to any when an any member is present, and otherwise
 * distributes the intersection over the first union member. Instances check assignability
 * component by component and merge the members into one record type, where same-named properties
 * are grouped and their types intersected. When this object is a JSContextualUnionTypeImpl, the
 * assignability and optionality rules switch to union-like behaviour.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecordType.MemberSource;
import com.intellij.lang.javascript.psi.JSRecordType.MemberSourceKind;
import com.intellij.lang.javascript.psi.JSRecordType.PropertySignature;
import com.intellij.lang.javascript.psi.JSRecordType.TypeMember;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl.PropertySignatureImpl;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.LinkedMultiMap;
import com.intellij.util.containers.MultiMap;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory.createSource;

public class JSIntersectionTypeImpl extends JSCompositeTypeBaseImpl implements JSIntersectionType {
  /**
   * Joins the member types in the text form through getTypeSeparator.
   */
  public static final String SEPARATOR = "&";

  @NotNull
  public static JSType getIntersectionType(@NotNull final Collection<? extends JSType> types, @NotNull JSTypeSource source) {
    // Defaults to no resolving, so flattening uses OPTIMIZED_NO_RESOLVE.
    return getIntersectionType(types, source, false);
  }

  @NotNull
  public static JSType getIntersectionType(@NotNull final Collection<? extends JSType> types,
                                           @NotNull JSTypeSource source, boolean allowResolve) {

    // Passing asIntersection as true enables the any-collapse and the union distribution below.
    Collection<? extends JSType> resultTypes = optimizeIntersectionTypes(types, source, allowResolve, true);

    // A single surviving type is returned unwrapped, so A & A yields A itself and not an
    // intersection of one.
    return resultTypes.size() == 1 ? resultTypes.iterator().next() : new JSIntersectionTypeImpl(source, resultTypes);
  }

  /**
   * @param types target types to cleanup
   * @param source source of new types
   * @return one or some types that are basically equivalent for the specified input
   */
  @NotNull
  public static Collection<? extends JSType> optimizeIntersectionTypes(@NotNull final Collection<? extends JSType> types,
                                                                       @NotNull JSTypeSource source,
                                                                       boolean allowResolve, boolean asIntersection) {
    // allowResolve picks the optimization mode, and the last flag is the negation of
    // asIntersection.
    Collection<? extends JSType> plainTypes = JSCompositeTypeImpl.flattenAndDeduplicate(
      types, Collections.emptySet(), allowResolve ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE :
                                     JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE, !asIntersection);

    // Zero or one type leaves nothing to simplify.
    if (plainTypes.size() == 0) return plainTypes;
    if (plainTypes.size() == 1) return plainTypes;

    // any absorbs every other member, so string & any & Foo becomes any with the given source.
    if (asIntersection && hasAnyType(plainTypes)) {
      JSType firstItem = ContainerUtil.getFirstItem(plainTypes);
      assert firstItem != null;
      return Collections.singletonList(JSAnyType.get(source));
    }
    else {
      // Reached only when no any is present. The call returns null when the list holds no union or
      // when asIntersection is false.
      final JSType simplifiedType = normalizeIfPossible(plainTypes, source, allowResolve, asIntersection);
      if (simplifiedType != null) {
        return Collections.singletonList(simplifiedType);
      }
    }

    return plainTypes;
  }

  /**
   * Check is intersection types {@code type1 & type2 & ... & typeN} can be substitute with equivalent "intersection of union"
   * like {@code (type1E1 & type2E1 & type3E1 & ... & typeNE1) | (type1E1 & type2E2 & type3E1 & ... & typeNE1) | ...}
   * in order to be simplified, where {@code typeXEY} is y-th member of union type number x.
   *
   * @return a {@link JSUnionType} that will be equivalent for the specified input or {@code null}.
   */
  @Nullable
  protected static JSType normalizeIfPossible(@NotNull final Collection<? extends JSType> plainTypes,
                                              final JSTypeSource source, final boolean allowResolve, final boolean intersection) {
    ProgressManager.checkCanceled();

    if (!intersection) {
      return null;
    }

    // find u = first union in types
    int index = -1;
    // index tracks the position of the current type. The loop returns at the first union it finds,
    // so only that union is distributed here.
    for (JSType type : plainTypes) {
      index++;
      if (!(type instanceof JSUnionType)) continue;
      List<JSType> parts = ((JSUnionType)type).getTypes();
      List<JSType> newParts = new ArrayList<>(parts.size());
      // Holds a fresh copy of the member list for this union. Its slot at index is overwritten
      // with each union part in turn.
      final List<JSType> typesCopy = new ArrayList<>(plainTypes);
      // create |_i finalTypes[index] = parts[i] E types excluding types[index]
      for (JSType part : parts) {
        ProgressManager.checkCanceled();
        // For A & (B | C) & D, typesCopy becomes [A, B, D] and then [A, C, D]. The result is (A &
        // B & D) | (A & C & D). Each part passes back through getIntersectionType, so a second
        // union in the list is distributed by that recursive call.
        typesCopy.set(index, part);
        JSType newPart = getIntersectionType(typesCopy, source, allowResolve);
        newParts.add(newPart);
      }

      // Combines the distributed intersections as the alternatives of one composite type.
      return new JSCompositeTypeImpl(source, newParts);
    }

    return null;
  }

  public static boolean hasAnyType(@NotNull final Collection<? extends JSType> types) {
    for (JSType type : types) {
      if (type instanceof JSAnyType) {
        return true;
      }
    }
    return false;
  }

  public JSIntersectionTypeImpl(@NotNull final JSTypeSource source, @NotNull final Collection<? extends JSType> _types) {
    super(source, _types);
  }

  protected JSIntersectionTypeImpl(@NotNull JSTypeSource source, @NotNull final CharacterIterator inputStream) {
    super(source, inputStream);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // allAssignable records whether every component accepts elementType. hadAssignable records
    // whether at least one component does.
    boolean allAssignable = true;
    boolean hadAssignable = false;
    List<JSType> types = getTypes();

    // Collects the rejecting components so the weak-type check below looks only at them.
    Set<JSType> notAssignableTypes = new HashSet<>();

    for (JSType type : types) {
      if (!type.isDirectlyAssignableType(elementType, processingContext)) {
        allAssignable = false;
        notAssignableTypes.add(type);
      }
      else {
        // for a contextual union a single assignable component is enough
        if (this instanceof JSContextualUnionTypeImpl) {
          return true;
        }
        hadAssignable = true;
      }
    }

    // Every component accepts elementType, so the intersection accepts it too.
    if (allAssignable) {
      return true;
    }
    else {
      // Rejections from weak or property-less record components are not treated as decisive. One
      // accepting component is then enough; if none accepted, the merged record decides. Any other
      // rejection defers to the base class check.
      boolean allAreWeakOrWithoutProperties = notAssignableTypes.stream().allMatch(JSIntersectionTypeImpl::isWeakOrWithoutProperties);
      if (allAreWeakOrWithoutProperties) {
        if (hadAssignable) {
          return true;
        }
        JSRecordType record = asRecordType();
        return record.isDirectlyAssignableType(elementType, processingContext);
      }
      else {
        return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
      }
    }
  }

  private static boolean isWeakOrWithoutProperties(@Nullable JSType t) {
    // Substitution runs first, so an alias or generic is judged by what it resolves to. Primitives
    // and null never count as weak.
    t = t == null ? null : t.substitute();
    if (t instanceof JSPrimitiveType) t = null;
    if (t != null) t = t.asRecordType();
    return t != null && (((JSRecordType)t).isWeak() || !((JSRecordType)t).hasProperties());
  }

  @NotNull
  @Override
  protected String getTypeSeparator() {
    return SEPARATOR;
  }

  @NotNull
  @Override
  protected JSType createType(@NotNull List<JSType> transformedTypes, @NotNull JSTypeSource newSource, boolean sourceOnly) {
    // With sourceOnly the transformed list is kept exactly as given. Otherwise it is re-optimized,
    // which may collapse the list to a single type.
    if (sourceOnly) {
      return new JSIntersectionTypeImpl(newSource, transformedTypes);
    }
    else {
      return getIntersectionType(transformedTypes, newSource);
    }
  }

  @Override
  @Nullable
  public JSType substituteImpl(@NotNull final JSTypeSubstitutionContext context) {
    // A ready result from the base class is used when available. Otherwise TypeScriptTypeRelations
    // expands the intersection.
    final JSType result = getSimpleCompositeTypeResult();
    if (result != null) return result;

    return TypeScriptTypeRelations.expandUnionOrIntersectionType(this, context);
  }

  @NotNull
  @Override
  public JSRecordType asRecordTypeNoCache() {
    final Collection<JSRecordType> resolvedTypes = getNestedTypesAsRecordType();

    // No record-convertible components gives an empty record carrying this type's source.
    if (resolvedTypes.isEmpty()) {
      return new JSRecordTypeImpl(getSource(), ContainerUtil.emptyList());
    }

    final List<TypeMember> resultMembers = new ArrayList<>();
    // The linked multimap keeps names in first-seen order, so merged properties follow component
    // order. Non-property members are copied through unmerged.
    MultiMap<String, PropertySignature> propertySignatures = new LinkedMultiMap<>();

    for (JSRecordType resolvedType : resolvedTypes) {
      for (final TypeMember member : resolvedType.getTypeMembers()) {
        ProgressManager.checkCanceled();
        if (member instanceof PropertySignature) {
          PropertySignature propertySignature = (PropertySignature)member;
          final String name = propertySignature.getMemberName();
          propertySignatures.putValue(name, propertySignature);
        }
        else {
          resultMembers.add(member);
        }
      }
    }

    if (propertySignatures.size() > 0) {
      for (Map.Entry<String, Collection<PropertySignature>> entry : propertySignatures.entrySet()) {
        ProgressManager.checkCanceled();
        final Collection<PropertySignature> value = entry.getValue();

        // For an intersection, a property starts optional and becomes required once any signature
        // is required: {x?: A} & {x: B} gives a required x. For a contextual union the default is
        // reversed, so one optional signature makes it optional.
        boolean startOptional = !(this instanceof JSContextualUnionTypeImpl);
        boolean isOptional = startOptional;
        // The merged property stays readonly only if every processed signature is const.
        boolean isReadonly = true;
        final ArrayList<JSType> types = new ArrayList<>();
        List<PsiElement> propertySources = new ArrayList<>(value.size());
        Collection<PropertySignature> processedSignatures = new ArrayList<>();
        for (PropertySignature signature : value) {
          // Skips a signature equivalent to an earlier one that comes from the same single source
          // element, so a member reached twice through one declaration is counted once.
          if (processedSignatures.stream().anyMatch(s -> signaturesAreSkippablyEquivalent(signature, s))) continue;
          processedSignatures.add(signature);
          if (startOptional != signature.isOptional()) isOptional = signature.isOptional();
          if (!signature.isConst()) isReadonly = false;
          // A signature with no type still affects optionality and sources, but contributes no
          // type to intersect.
          if (signature.getJSType() != null) {
            types.add(signature.getJSType());
          }
          final MemberSource source = signature.getMemberSource();
          propertySources.addAll(source.getAllSourceElements());
        }
        // Same-named property types are themselves intersected, so x: string and x: "a" merge
        // through getIntersectionType.
        JSType resultType = getSubIntersectionType(types);

        // For a contextual union, a property is also optional when the number of its signatures
        // differs from the number of component records. That count includes skipped duplicates.
        boolean finalOptional = isOptional || this instanceof JSContextualUnionTypeImpl && value.size() != resolvedTypes.size();


        resultMembers.add(new PropertySignatureImpl(entry.getKey(),
                                                    resultType,
                                                    finalOptional,
                                                    isReadonly,
                                                    createSource(propertySources, MemberSourceKind.Intersection)));
      }
    }

    return new JSRecordTypeImpl(getSource(), resultMembers);
  }

  @NotNull
  protected JSType getSubIntersectionType(@NotNull Collection<JSType> types) {
    // Property types are intersected under this type's own source. Overriding this hook changes
    // how same-named properties combine.
    return getIntersectionType(types, getSource());
  }

  private static boolean signaturesAreSkippablyEquivalent(PropertySignature propertySignature, PropertySignature s) {
    // Being equivalent is not enough on its own.
    if (!s.isEquivalentTo(propertySignature, true)) return false;
    MemberSource memberSource = s.getMemberSource();
    MemberSource otherSource = propertySignature.getMemberSource();
    // Both sources must be identity sources that point to the very same element, compared by
    // reference.
    return memberSource.isIdentity() && otherSource.isIdentity() && memberSource.getSingleElement() == otherSource.getSingleElement();
  }
}
