/*
 * An attribute-list owner that is also a record type member, with a shared empty array and
 * factory.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.util.ArrayFactory;

/**
 * A member of an object type or an interface.
 */
public interface TypeScriptTypeMember extends JSAttributeListOwner, JSRecordType.TypeMember {
  TypeScriptTypeMember[] EMPTY_ARRAY = new TypeScriptTypeMember[0];
  /**
   * A count of zero returns the shared empty array.
   */
  ArrayFactory<TypeScriptTypeMember> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new TypeScriptTypeMember[count];
}
