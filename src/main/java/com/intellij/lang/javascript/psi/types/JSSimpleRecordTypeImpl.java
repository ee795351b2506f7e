/*
 * Record type whose identity rests on its source element. Outside generic processing, a record
 * whose source element is equivalent to this one's is treated as equivalent, and the hash uses
 * only the class and the source. createInstance decides whether a rebuilt record stays a simple
 * record. getDefaultValue renders an object literal of the required properties, sorted by name.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSimpleRecordTypeImpl extends JSRecordTypeImpl {
  public JSSimpleRecordTypeImpl(@NotNull JSTypeSource source, @NotNull List<? extends TypeMember> typeMembers) {
    super(source, typeMembers);
  }

  public JSSimpleRecordTypeImpl(@NotNull JSTypeSource source, @NotNull List<? extends TypeMember> typeMembers, boolean removeFreshness) {
    super(source, typeMembers, removeFreshness);
  }

  protected JSSimpleRecordTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
  }

  public JSSimpleRecordTypeImpl(@NotNull JSTypeSource source,
                                @NotNull List<TypeMember> allTypeMembers,
                                @NotNull List<CallSignature> callSignatures,
                                @Nullable IndexSignature stringIndexer,
                                @Nullable IndexSignature numericIndexer,
                                @NotNull Map<String, PropertySignature> properties,
                                @NotNull List<PropertySignature> computedProperties,
                                boolean isWeakType) {
    super(source, allTypeMembers, callSignatures, stringIndexer, numericIndexer, properties, computedProperties, isWeakType);
  }

  @NotNull
  @Override
  protected JSRecordTypeImpl createInstance(@NotNull JSTypeSource source, @NotNull List<TypeMember> newMembers, boolean membersChanged) {
    // When members changed, the copy stays simple only if areMembersEqual finds the new members
    // equal to the current ones; otherwise a plain JSRecordTypeImpl is built.
    if (membersChanged) {
      return areMembersEqual(newMembers, getTypeMembers(), null, false)
             ? new JSSimpleRecordTypeImpl(source, newMembers)
             : new JSRecordTypeImpl(source, newMembers);
    }
    // With unchanged members, the existing split tables (signatures, indexers, properties, weak
    // flag) are passed through instead of being rebuilt from the member list.
    return new JSSimpleRecordTypeImpl(source, myAllTypeMembers, myCallSignatures, myStringIndexer, myNumericIndexer, myProperties, myComputedProperties, myIsWeakType);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType targetType,
                                             ProcessingContext processingContext,
                                             boolean strict) {
    PsiElement targetElem = targetType.getSource().getSourceElement();
    PsiElement thisElem = getSource().getSourceElement();
    // Shortcut: equivalent source elements mean equal types unless generic processing is in
    // progress. A null target source, or generic processing, falls through to the superclass
    // comparison.
    if (targetElem != null && targetElem.getManager().areElementsEquivalent(targetElem, thisElem) &&
        !JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext)) {
      return true;
    }

    return super.isEquivalentToWithSameClass(targetType, processingContext, strict);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Two records from the same source hash equally even if their members differ, matching the
    // source-based shortcut above.
    return Objects.hash(this.getClass(), getSourceHashCode());
  }

  @NotNull
  @Override
  public String getDefaultValue() {
    StringBuilder type = new StringBuilder("{");

    Collection<PropertySignature> properties = getProperties();
    List<PropertySignature> props = new ArrayList<>(properties);
    // Sorting by name makes the text independent of property order; properties b and a render as
    // {a: ..., b: ...}, each value coming from defaultValueOfType.
    Collections.sort(props, Comparator.comparing(PropertySignature::getMemberName));

    for (PropertySignature property : props) {
      // Optional properties are left out, so a record whose properties are all optional renders as
      // "{}".
      if(!property.isOptional()) {
        type.append(property.getMemberName()).append(": ").append(JSTypeUtils.defaultValueOfType(property.getJSType())).append(",");
      }
    }

    // Drops the trailing comma left by the last appended property before closing the brace.
    return StringUtil.trimEnd(type.toString(), ",") + '}';
  }
}
