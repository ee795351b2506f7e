/*
 * Merges several function-typed declarations of one property into a single signature. The member
 * list is copied and frozen at construction. The type is computed on the first getJSType call as
 * the intersection of the members' non-null types, and then cached. Transformation is applied
 * member by member, and a new composite is built only when some member came back as a different
 * object.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.recordImpl.PropertySignatureCommonImpl;
import com.intellij.util.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A property declared more than once with function types (e.g. a method declared in several
 * places): its type is the intersection of the function types, so a call may match any of them.
 * The property itself has no source; each of its parts keeps its own.
 */
public final class JSCompositeFunctionPropertySignatureImpl implements PropertySignatureCommonImpl {
  @NotNull private final String myName;
  @NotNull private final List<JSRecordType.PropertySignature> myMembers;
  private final boolean myOptional;
  private final boolean myReadonly;
  @NotNull private final JSTypeSource mySource;
  /**
   * Filled lazily by getJSType; it is volatile so a value written by one thread is seen by others,
   * and two threads may both compute it, with the last write kept.
   */
  @Nullable private volatile JSType myType;

  public JSCompositeFunctionPropertySignatureImpl(@NotNull String name,
                                                  @NotNull List<? extends JSRecordType.PropertySignature> members,
                                                  boolean optional,
                                                  boolean readonly,
                                                  @NotNull JSTypeSource source) {
    myName = name;
    // Copied, so later changes to the caller's list do not reach this signature.
    myMembers = Collections.unmodifiableList(new ArrayList<>(members));
    myOptional = optional;
    myReadonly = readonly;
    mySource = source;
  }

  /**
   * The declarations that were merged, in declaration order.
   */
  @NotNull
  public List<JSRecordType.PropertySignature> getMembers() {
    return myMembers;
  }

  @NotNull
  @Override
  public String getMemberName() {
    return myName;
  }

  @Nullable
  @Override
  public JSType getJSType() {
    JSType type = myType;
    if (type == null) {
      List<JSType> types = new ArrayList<>(myMembers.size());
      for (JSRecordType.PropertySignature member : myMembers) {
        JSType memberType = member.getJSType();
        if (memberType != null) types.add(memberType);
      }
      // When no member has a type, null is returned and nothing is cached, so the next call scans
      // the members again.
      if (types.isEmpty()) return null;
      // A single typed member is used as is: members typed (a)=>void and null give just (a)=>void,
      // while two or more typed members give an intersection with this signature's source.
      type = types.size() == 1 ? types.get(0) : new JSIntersectionTypeImpl(mySource, types);
      myType = type;
    }
    return type;
  }

  @Override
  public boolean isOptional() {
    return myOptional;
  }

  @Override
  public boolean isConst() {
    return myReadonly;
  }

  @NotNull
  @Override
  public JSRecordType.MemberSource getMemberSource() {
    return JSRecordMemberSourceFactory.createEmptySource();
  }

  @NotNull
  @Override
  public JSRecordType.PropertySignature copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    List<JSRecordType.PropertySignature> newMembers = new ArrayList<>(myMembers.size());
    boolean changed = false;
    for (JSRecordType.PropertySignature member : myMembers) {
      JSRecordType.PropertySignature newMember = member.copyTypeHierarchy(childTransform);
      // Reference comparison: a member whose copy is the same object counts as unchanged.
      changed |= newMember != member;
      newMembers.add(newMember);
    }
    return changed ? new JSCompositeFunctionPropertySignatureImpl(myName, newMembers, myOptional, myReadonly, mySource) : this;
  }

  @Override
  public String toString() {
    return "JSCompositeFunctionPropertySignatureImpl@" + myName;
  }
}
