/*
 * Turns an arbitrary JS type into a record type, a flat list of members. getTypeAsRecord expands
 * the type and returns record types as they are. It gives up on types whose source reports isEcma,
 * and it merges the members of union parts, or of an extending type and its parent, by recursing
 * through mergeMappedRecordTypes. Otherwise it uses the type's own asRecordType in TypeScript
 * contexts or for JSDoc and TypeScript-type sources. As a last step it builds a name-only record
 * from the TypeScript interfaces linked to the type.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.types.JSExtendingTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSVariantRecordTypeConverter {
  @Nullable
  public static JSRecordType getTypeAsRecord(@Nullable JSType type, @Nullable final PsiElement resolveScope) {
    if (type == null) return null;
    // Expansion happens before every instanceof check, so those checks see the expanded type, not
    // the one passed in.
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);

    if (type instanceof JSRecordType) {
      return (JSRecordType)type;
    }
    else if (type.getSource().isEcma()) {
      // This test comes before the union and extending branches, so such types get no record even
      // when they are unions.
      return null;
    }
    else if (type instanceof JSUnionType) {
      // If no part yields any member, this falls through to the later fallbacks instead of
      // returning null.
      JSRecordType mergedMembers = mergeMappedRecordTypes(type, resolveScope, ((JSUnionType)type).getTypes());
      if (mergedMembers != null) return mergedMembers;
    }
    else if (type instanceof JSExtendingTypeImpl) {
      List<JSType>
        types = ContainerUtil.newArrayList(((JSExtendingTypeImpl)type).getType(), ((JSExtendingTypeImpl)type).getParentType());
      JSRecordType mergedMembers = mergeMappedRecordTypes(type, resolveScope, types);
      if (mergedMembers != null) return mergedMembers;
    }

    // Needs a resolve scope. Either a TypeScript scope or a TypeScript type is enough to return
    // asRecordType directly, even when that record is empty.
    if (resolveScope != null && (DialectDetector.isTypeScript(resolveScope) || type.isTypeScript())) {
      return type.asRecordType();
    }

    if (resolveScope != null && type.isJavaScript()) {
      PsiElement sourceElement = type.getSource().getSourceElement();
      // In plain JavaScript only types sourced from JSDoc or a TypeScript type node are asked for
      // a record. An empty record is dropped so the interface fallback below can still run.
      if (sourceElement instanceof JSDocComment || sourceElement instanceof TypeScriptType) {
        JSRecordType recordType = type.asRecordType();
        if (recordType.hasProperties()) {
          return recordType;
        }
      }
    }

    Collection<TypeScriptInterface>
      classTypes = JSTypeUtils.getTypeScriptInterfaceInJavaScriptContext(type);
    return buildSimpleRecordType(type, classTypes);
  }

  @Nullable
  private static JSRecordType mergeMappedRecordTypes(@NotNull JSType type, @Nullable final PsiElement resolveScope,
                                                     @NotNull List<JSType> types) {
    // Members are concatenated in part order with no de-duplication, so a name present in two
    // parts appears twice.
    List<JSRecordType.TypeMember> typeMembers = new ArrayList<>();

    for (JSType jsType : types) {
      // Recursing through getTypeAsRecord flattens nested unions and extending types, and parts
      // that give null are simply skipped.
      JSRecordType record = getTypeAsRecord(jsType, resolveScope);
      if (record != null) typeMembers.addAll(record.getTypeMembers());
    }

    if (!typeMembers.isEmpty()) {
      // The merged record takes the source of the whole type, not of its parts.
      return new JSRecordTypeImpl(type.getSource(), typeMembers);
    }
    return null;
  }

  @Nullable
  public static JSRecordType buildSimpleRecordType(@NotNull JSType type, final Collection<? extends TypeScriptInterface> classTypes) {
    // Null means no interface applies. A non-empty collection always yields a record, possibly one
    // with no members.
    if (classTypes.isEmpty()) return null;

    ArrayList<JSRecordType.TypeMember> recordMembers = new ArrayList<JSRecordType.TypeMember>();

    for (JSClass<?> myType : classTypes) {
      Collection<JSClass<?>> anInterface = TypeScriptUtil.getNonStrictParents(myType, true);

      for (JSClass aClass: anInterface) {
        for (JSElement member : aClass.getMembers()) { // TODO visibility check
          if (member instanceof JSFunction || member instanceof JSProperty || member instanceof TypeScriptPropertySignature) {
            String name = member.getName();

            if (name != null) {
              // Only names are kept: each signature gets a null type and two false flags, so
              // method and property members look alike. A name reached through several interfaces
              // is added once per occurrence.
              recordMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(member.getName(), null, false, false));
            }
          }
        }
      }
    }

    return new JSRecordTypeImpl(type.getSource(), recordMembers);
  }
}
