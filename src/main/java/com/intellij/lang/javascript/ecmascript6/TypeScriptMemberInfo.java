/*
 * Pairs a PSI element with an optional record-type member that describes it. Equality and hashing
 * look only at the element, so two instances for the same element but different members count as
 * equal and collapse into one entry in hash-based collections.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSRecordType;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptMemberInfo {
  @Nullable private final JSRecordType.TypeMember member;
  @NotNull private final JSElement element;

  private TypeScriptMemberInfo(@Nullable JSRecordType.TypeMember member, @NotNull JSElement element) {
    this.member = member;
    this.element = element;
  }

  public static TypeScriptMemberInfo create(@Nullable JSRecordType.TypeMember member, @NotNull JSElement element) {
    return new TypeScriptMemberInfo(member, element);
  }

  @Nullable
  public JSRecordType.TypeMember getMember() {
    return member;
  }

  @NotNull
  public JSElement getElement() {
    return element;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    TypeScriptMemberInfo that = (TypeScriptMemberInfo)o;
    // The member is left out on purpose of matching, and hashCode below hashes the same single
    // field to keep the equals/hashCode contract.
    return Objects.equals(element, that.element);
  }

  @Override
  public int hashCode() {
    return Objects.hash(element);
  }
}
