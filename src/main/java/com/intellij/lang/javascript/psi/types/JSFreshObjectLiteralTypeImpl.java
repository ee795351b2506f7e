/*
 * Represents a record type marked as fresh, which a subclass of JSSimpleRecordTypeImpl can keep or
 * drop. removeFreshness and the uncached record conversion both return a plain
 * JSSimpleRecordTypeImpl with the same members. When a copy is made through createInstance,
 * freshness survives only if the new member list equals the current one. Otherwise the copy
 * becomes an ordinary JSRecordTypeImpl.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;

import java.text.CharacterIterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSFreshObjectLiteralTypeImpl extends JSSimpleRecordTypeImpl implements JSFreshObjectLiteralType {
  public JSFreshObjectLiteralTypeImpl(@NotNull JSTypeSource source, @NotNull List<? extends JSRecordType.TypeMember> typeMembers) {
    super(source, typeMembers, false);
  }

  protected JSFreshObjectLiteralTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
  }

  private JSFreshObjectLiteralTypeImpl(@NotNull JSTypeSource source,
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
  public JSRecordTypeImpl removeFreshness() {
    // The result keeps the source and members but is no longer a fresh literal type.
    return new JSSimpleRecordTypeImpl(getSource(), getTypeMembers());
  }

  @Override
  protected boolean useCacheForRecordType() {
    // Always asks the superclass to cache the record-type conversion for this type.
    return true;
  }

  @NotNull
  @Override
  protected JSRecordTypeImpl createInstance(@NotNull JSTypeSource source, @NotNull List<TypeMember> newMembers, boolean membersChanged) {
    if (membersChanged) {
      // Changed members that still compare equal to the current ones (with a null context and
      // false flag) keep freshness, while any real difference gives a plain JSRecordTypeImpl.
      return areMembersEqual(newMembers, getTypeMembers(), null, false)
             ? new JSFreshObjectLiteralTypeImpl(source, newMembers)
             : new JSRecordTypeImpl(source, newMembers);
    }
    else {
      // With unchanged members, the already split members, signatures, indexers, property maps and
      // weak-type flag go straight to the private constructor instead of being derived again from
      // a member list.
      return new JSFreshObjectLiteralTypeImpl(source, myAllTypeMembers, myCallSignatures, myStringIndexer, myNumericIndexer, myProperties,
                                              myComputedProperties, myIsWeakType);
    }
  }

  @NotNull
  @Override
  protected JSRecordType asRecordTypeNoCache() {
    // The uncached record view is the non-fresh copy.
    return removeFreshness();
  }
}
