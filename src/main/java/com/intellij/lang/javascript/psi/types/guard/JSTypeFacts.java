/*
 * Maps JavaScript/TypeScript types to sets of SimpleFact values that describe which typeof,
 * null/undefined and truthiness checks a value of that type could pass, and filters types by those
 * facts. getFacts substitutes and unwraps a type, then dispatches on its kind to one of the
 * precomputed EnumSet constants in SimpleFact. It recurses through generic constraints and union
 * or intersection members, sharing one set of visited resolved type ids. getTypeWithFact and
 * getTypeWithFacts turn that result into a predicate for TypeScriptTypeRelations.filterType. The
 * enum builds its sets in declaration order from strict base sets, and the non-strict variants add
 * the null/undefined facts.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSSymbolType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Computes the set of simple facts known about a type, used for type narrowing.
 */
public class JSTypeFacts {

    /**
     * Returns the fact implied by a "typeof x === name" (or "!==" when {@code ifTrue} is false) check.
     * Unknown names map to the host object facts.
     */
    @SuppressWarnings("unused")
    @NotNull
    public static SimpleFact getFactsForPrimitiveType(@NotNull String primitiveTypeName, boolean ifTrue) {
        // Looks the name up in the map for the requested polarity. Any name outside the eight
        // typeof results falls back to the host-object fact: ("string", true) gives
        // TypeofEQString, while ("date", false) gives TypeofNEHostObject. The name "undefined"
        // yields EQUndefined or NEUndefined rather than a Typeof constant.
        SimpleFact result;

        if (ifTrue) {
            result = SimpleFact.typeofEQFacts.get(primitiveTypeName);
            if (result == null) {
                result = SimpleFact.TypeofEQHostObject;
            }
        }
        else {
            result = SimpleFact.typeofNEFacts.get(primitiveTypeName);
            if (result == null) {
                result = SimpleFact.TypeofNEHostObject;
            }
        }

        return result;
    }

    /**
     * Entry point with no visited set; one is created lazily only when a generic constraint or a
     * union/intersection is followed. The returned set may be one of the shared static constants
     * in SimpleFact, so callers must not modify it.
     */
    @NotNull
    public Set<SimpleFact> getFacts(@Nullable JSType jsType, @NotNull PsiElement context, boolean strictNullChecks) {
        //noinspection unchecked
        return getFacts(jsType, context, strictNullChecks, null);
    }

    @NotNull
    private Set<SimpleFact> getFacts(@Nullable JSType jsType, @NotNull PsiElement context, boolean strictNullChecks,
                                     @Nullable Set<JSResolvedTypeId> processedTypeIds) {
        // A null type has no facts. The visited-id check applies only during recursion: when an id
        // was already added, add returns false and the branch contributes an empty set, which
        // stops cycles through constraints or nested unions.
        if (jsType == null ||
            (processedTypeIds != null && !processedTypeIds.add(jsType.getResolvedTypeId()))) {
            //noinspection unchecked
            return Collections.emptySet();
        }

        // Substitution and unwrapping happen before every instanceof test, so wrapper types are
        // classified by what they contain.
        jsType = JSTypeUtils.unwrapType(jsType.substitute());

        // StringLiteral
        if (jsType instanceof JSStringLiteralTypeImpl) {
            final JSStringLiteralTypeImpl slt = (JSStringLiteralTypeImpl)jsType;
            // Only the literal's emptiness matters. "" is falsy and gets the set without Truthy.
            // Any other literal gets Truthy, and in the non-strict variant it still keeps Falsy
            // because null or undefined remain possible.
            boolean isEmpty = StringUtil.isEmpty(slt.getLiteral());
            return strictNullChecks
                   ? isEmpty ? SimpleFact.EmptyStringStrictFacts : SimpleFact.NonEmptyStringStrictFacts
                   : isEmpty ? SimpleFact.EmptyStringFacts : SimpleFact.NonEmptyStringFacts;
        }

        // string
        if (jsType instanceof JSStringType) {
            return strictNullChecks ? SimpleFact.StringStrictFacts : SimpleFact.StringFacts;
        }

        if (jsType instanceof JSNumberLiteralTypeImpl) {
            double literal = ((JSNumberLiteralTypeImpl)jsType).getLiteral().doubleValue();
            // Compared as a double, so both 0 and -0 count as zero; a NaN value compares unequal
            // and lands in the non-zero sets.
            boolean isZero = literal == 0;
            return strictNullChecks
                   ? isZero ? SimpleFact.ZeroStrictFacts : SimpleFact.NonZeroStrictFacts
                   : isZero ? SimpleFact.ZeroFacts : SimpleFact.NonZeroFacts;
        }

        if (jsType instanceof JSBigIntLiteralTypeImpl) {
            final BigInteger literal = ((JSBigIntLiteralTypeImpl)jsType).getLiteral();
            // Uses equals because BigInteger values are objects; any value equal to
            // BigInteger.ZERO selects the zero sets.
            final boolean isZero = literal.equals(BigInteger.ZERO);
            return strictNullChecks
                   ? isZero ? SimpleFact.BigIntZeroStrictFacts : SimpleFact.BigIntNonZeroStrictFacts
                   : isZero ? SimpleFact.BigIntZeroFacts : SimpleFact.BigIntNonZeroFacts;
        }

        // A constrained type parameter takes the facts of its constraint. An unconstrained one
        // falls through to the later checks and, unless it matches one of them, ends with the
        // object facts.
        if (jsType instanceof JSGenericParameterImpl) {
            JSType constraintType = ((JSGenericParameterImpl)jsType).getConstraintType();
            if (constraintType != null) {
                if (processedTypeIds == null) {
                    processedTypeIds = new THashSet<JSResolvedTypeId>();
                }
                // Records the unwrapped parameter's own id too, so a constraint that refers back
                // to it produces an empty set instead of recursing again.
                processedTypeIds.add(jsType.getResolvedTypeId());
                return getFacts(constraintType, context, strictNullChecks, processedTypeIds);
            }
        }

        if (jsType instanceof JSNumberType) {
            return strictNullChecks ? SimpleFact.NumberStrictFacts : SimpleFact.NumberFacts;
        }

        if (jsType instanceof JSBigIntType) {
            return strictNullChecks ? SimpleFact.BigIntStrictFacts : SimpleFact.BigIntFacts;
        }

        if (jsType instanceof JSResolvableType) {
            // Every resolvable type reaching this point is resolved. Enums and enum members get
            // number facts, and other resolvable types continue to the checks below.
            JSResolvedTypeInfo resolvedType = ((JSResolvableType)jsType).resolveType();
            if (resolvedType.isEnum() || resolvedType.isEnumLiteral()) {
                return strictNullChecks ? SimpleFact.NumberStrictFacts : SimpleFact.NumberFacts;
            }
        }

        if (jsType instanceof JSBooleanType) {
            // A boolean literal that allows widening is treated like plain boolean; only a fixed
            // true or false picks the single-truthiness sets.
            if (jsType instanceof JSBooleanLiteralTypeImpl && !((JSBooleanLiteralTypeImpl)jsType).allowWidening()) {
                final JSBooleanLiteralTypeImpl lt = (JSBooleanLiteralTypeImpl)jsType;
                final boolean value = lt.getLiteral();
                return strictNullChecks ? !value ? SimpleFact.FalseStrictFacts : SimpleFact.TrueStrictFacts
                                        : !value ? SimpleFact.FalseFacts : SimpleFact.TrueFacts;
            }
            return strictNullChecks ? SimpleFact.BooleanStrictFacts : SimpleFact.BooleanFacts;
        }

        if (jsType instanceof JSVoidType || jsType instanceof JSUndefinedType) {
            // Void and undefined share one set with no strict variant, and it is returned whatever
            // the flag says.
            return SimpleFact.UndefinedFacts;
        }

        if (jsType instanceof JSNullType) {
            return SimpleFact.NullFacts;
        }

        if (jsType instanceof JSSymbolType) {
            return strictNullChecks ? SimpleFact.SymbolStrictFacts : SimpleFact.SymbolFacts;
        }

        // Unions and intersections
        if (jsType instanceof JSUnionOrIntersectionType) {
            // Creating the visited set here lets nested unions and constraints share it, so a
            // member type reached a second time contributes an empty set.
            if (processedTypeIds == null) {
                processedTypeIds = new HashSet<JSResolvedTypeId>();
            }
            final Collection<JSType> types = ((JSUnionOrIntersectionType)jsType).getTypes();
            return getTypeFactsOfTypes(types, context, strictNullChecks, processedTypeIds);
        }

        // Function
        if (jsType instanceof JSFunctionTypeImpl || jsType instanceof JSPrimitiveFunctionType) {
            return strictNullChecks ? SimpleFact.FunctionStrictFacts : SimpleFact.FunctionFacts;
        }

        // Remaining primitive types (JSPrimitiveFunctionType is handled above) may have any fact
        if (jsType instanceof JSPrimitiveType) {
            return EnumSet.of(SimpleFact.All);
        }

        // A record with any call signature counts as callable. One with no members at all gets the
        // empty-object sets, which in non-strict mode is just All. A record with members but no
        // call signatures falls through to the object facts.
        if (jsType instanceof JSRecordType) {
            JSRecordType recordType = (JSRecordType)jsType;
            if (recordType.getCallSignatures().size() > 0) {
                return strictNullChecks ? SimpleFact.CallableObjectStrictFacts : SimpleFact.CallableObjectFacts;
            }
            else if (!recordType.hasMembers()) {
                return strictNullChecks ? SimpleFact.EmptyObjectStrictFacts : SimpleFact.EmptyObjectFacts;
            }
        }

        // Any other Object type
        return strictNullChecks ? SimpleFact.ObjectStrictFacts : SimpleFact.ObjectFacts;
    }

    /**
     * fact union for a type list. Stops at All
     */
    @NotNull
    private Set<SimpleFact> getTypeFactsOfTypes(@NotNull Collection<JSType> types,
                                                @NotNull PsiElement context,
                                                boolean strictNullChecks,
                                                @Nullable Set<JSResolvedTypeId> processedTypeIds) {
        // Unions the member facts; an empty collection returns an empty set.
        Set<SimpleFact> result = EnumSet.noneOf(SimpleFact.class);
        for (JSType jsType : types) {
            Set<SimpleFact> typeFacts = getFacts(jsType, context, strictNullChecks, processedTypeIds);
            // Once a member can have any fact, the union is All as well, so the loop returns that
            // member's set at once instead of adding the rest.
            if (typeFacts.contains(SimpleFact.All)) {
                return typeFacts;
            }
            result.addAll(typeFacts);
        }
        return result;
    }

    /**
     * Keeps only the parts of the type that may have the given fact.
     */
    @NotNull
    public JSType getTypeWithFact(@Nullable JSType jsType,
                                  @NotNull SimpleFact fact,
                                  @NotNull PsiElement context,
                                  boolean strictNullChecks) {

        // The predicate treats a part whose facts contain All as also having the requested fact.
        return TypeScriptTypeRelations.filterType(
                jsType, t -> hasFact(t, fact, context, strictNullChecks), context);
    }

    public JSType getTypeWithFacts(@Nullable JSType jsType,
                                   @NotNull Set<SimpleFact> facts,
                                   @NotNull PsiElement context,
                                   boolean strictNullChecks) {

        return TypeScriptTypeRelations.filterType(
                jsType, t -> {
                    // A part is kept when the requested set contains All, when the part's facts
                    // contain All, or when the two sets share at least one fact. With an empty
                    // request, only parts carrying All survive. Each part's facts come from the
                    // public getFacts, so no visited set carries over between parts.
                    Set<SimpleFact> currentFacts = getFacts(t, context, strictNullChecks);
                    return facts.contains(SimpleFact.All) || currentFacts.contains(SimpleFact.All) ||
                           facts.stream().anyMatch(currentFacts::contains);
                }, context);
    }

    private boolean hasFact(@Nullable JSType jsType,
                            @NotNull SimpleFact fact,
                            @NotNull PsiElement context,
                            boolean strictNullChecks) {
        Set<SimpleFact> typeFacts = getFacts(jsType, context, strictNullChecks);
        // All acts as a wildcard that matches any requested fact.
        return typeFacts.contains(SimpleFact.All) || typeFacts.contains(fact);
    }

    // Strict null checks are currently never assumed
    private static boolean isStrictNulls(@NotNull PsiElement context) {
        return false;
    }

    /**
     * Shared instance; the class holds no instance fields, so one object serves every caller.
     */
    public static final JSTypeFacts TYPE_FACTS = new JSTypeFacts();

    /**
     * Simple facts that can be directly reasoned about from some sort of predicate on an expression or a type.
     * e.g. Facts gained from just the literal falsy-ness of a string type or the "typeof string" predicate.
     */
    public enum SimpleFact {

        /**
         * The first eight constants are positive typeof outcomes and the next eight are their
         * negations. HostObject covers typeof names that none of the others match.
         */
        TypeofEQString,
        TypeofEQNumber,
        TypeofEQBigInt,
        TypeofEQBoolean,
        TypeofEQSymbol,
        TypeofEQObject,
        TypeofEQFunction,
        TypeofEQHostObject,

        TypeofNEString,
        TypeofNENumber,
        TypeofNEBigInt,
        TypeofNEBoolean,
        TypeofNESymbol,
        TypeofNEObject,
        TypeofNEFunction,
        TypeofNEHostObject,

        /**
         * Equality and inequality against undefined, null, or either of them.
         */
        EQUndefined,
        EQNull,
        EQUndefinedOrNull,

        NEUndefined,
        NENull,
        NEUndefinedOrNull,

        /**
         * Truthy and Falsy record possible truthiness, and a set may hold both. All means any fact
         * may hold; callers test for it explicitly rather than expanding it.
         */
        Truthy,
        Falsy,
        Discriminatable,
        All;

        /**
         * The strict string base says a value is a string and nothing else: typeof matches only
         * "string", and the value is never null or undefined. Truthiness is left out so each
         * string variant can add its own.
         */
        public static final EnumSet<SimpleFact> BaseStringStrictFacts = EnumSet.of(
                TypeofEQString,
                TypeofNEBigInt, TypeofNENumber, TypeofNEBoolean, TypeofNESymbol, TypeofNEObject, TypeofNEFunction, TypeofNEHostObject,
                NEUndefined, NENull, NEUndefinedOrNull
        );

        /**
         * Non-strict sets admit null and undefined, hence the EQ facts and Falsy. The enum's
         * static fields initialize in textual order, so each set must be declared after the sets
         * it builds on; referring to a later one would pass null to EnumSet.copyOf.
         */
        public static final EnumSet<SimpleFact> BaseStringFacts =
                unionEnumSets(BaseStringStrictFacts, EnumSet.of(EQUndefined, EQNull, EQUndefinedOrNull, Falsy));

        public static final EnumSet<SimpleFact> StringStrictFacts =
                unionEnumSets(BaseStringStrictFacts, EnumSet.of(Truthy, Falsy));

        /**
         * StringFacts is BaseStringFacts plus Truthy, so like StringStrictFacts it holds both
         * truthiness facts.
         */
        public static final EnumSet<SimpleFact> StringFacts = addValues(BaseStringFacts, Truthy);

        public static final EnumSet<SimpleFact> EmptyStringStrictFacts = addValues(BaseStringStrictFacts, Falsy);
        public static final EnumSet<SimpleFact> EmptyStringFacts = BaseStringFacts;
        public static final EnumSet<SimpleFact> NonEmptyStringStrictFacts = addValues(BaseStringStrictFacts, Truthy);
        public static final EnumSet<SimpleFact> NonEmptyStringFacts = addValues(BaseStringFacts, Truthy);

        public static final EnumSet<SimpleFact> BaseNumberStrictFacts = EnumSet.of(
                TypeofEQNumber,
                TypeofNEBigInt, TypeofNEString, TypeofNEBoolean, TypeofNESymbol, TypeofNEObject, TypeofNEFunction, TypeofNEHostObject,
                NEUndefined, NENull, NEUndefinedOrNull
        );
        /**
         * The number, bigint and boolean groups repeat the string pattern: a strict base, a
         * non-strict base with the EQ facts and Falsy, then general sets that hold both truthiness
         * facts.
         */
        public static final EnumSet<SimpleFact> BaseNumberFacts = addValues(BaseNumberStrictFacts, EQUndefined, EQNull, EQUndefinedOrNull, Falsy);
        public static final EnumSet<SimpleFact> NumberStrictFacts = addValues(BaseNumberStrictFacts, Truthy, Falsy);
        public static final EnumSet<SimpleFact> NumberFacts = addValues(BaseNumberFacts, Truthy);

        public static final EnumSet<SimpleFact> BaseBigIntStrictFacts = EnumSet.of(
                TypeofEQBigInt,
                TypeofNENumber, TypeofNEString, TypeofNEBoolean, TypeofNESymbol, TypeofNEObject, TypeofNEFunction, TypeofNEHostObject,
                NEUndefined, NENull, NEUndefinedOrNull
        );
        public static final EnumSet<SimpleFact> BaseBigIntFacts = addValues(BaseBigIntStrictFacts, EQUndefined, EQNull, EQUndefinedOrNull, Falsy);
        public static final EnumSet<SimpleFact> BigIntStrictFacts = addValues(BaseBigIntStrictFacts, Truthy, Falsy);
        public static final EnumSet<SimpleFact> BigIntFacts = addValues(BaseBigIntFacts, Truthy);

        /**
         * Zero sets never gain Truthy. The non-strict zero set is simply the non-strict base,
         * which already holds Falsy.
         */
        public static final EnumSet<SimpleFact> ZeroStrictFacts = addValues(BaseNumberStrictFacts, Falsy);
        public static final EnumSet<SimpleFact> ZeroFacts = BaseNumberFacts;
        public static final EnumSet<SimpleFact> BigIntZeroStrictFacts = addValues(BaseBigIntStrictFacts, Falsy);
        public static final EnumSet<SimpleFact> BigIntZeroFacts = BaseBigIntFacts;

        public static final EnumSet<SimpleFact> NonZeroStrictFacts = addValues(BaseNumberStrictFacts, Truthy);
        public static final EnumSet<SimpleFact> NonZeroFacts = addValues(BaseNumberFacts, Truthy);
        public static final EnumSet<SimpleFact> BigIntNonZeroStrictFacts = addValues(BaseBigIntStrictFacts, Truthy);
        public static final EnumSet<SimpleFact> BigIntNonZeroFacts = addValues(BaseBigIntFacts, Truthy);

        public static final EnumSet<SimpleFact> BaseBooleanStrictFacts = EnumSet.of(
                TypeofEQBoolean,
                TypeofNEString, TypeofNEBigInt, TypeofNENumber, TypeofNESymbol, TypeofNEObject, TypeofNEFunction, TypeofNEHostObject,
                NEUndefined, NENull, NEUndefinedOrNull
        );
        public static final EnumSet<SimpleFact> BaseBooleanFacts = addValues(BaseBooleanStrictFacts, EQUndefined, EQNull, EQUndefinedOrNull, Falsy);
        public static final EnumSet<SimpleFact> BooleanStrictFacts = addValues(BaseBooleanStrictFacts, Truthy, Falsy);
        public static final EnumSet<SimpleFact> BooleanFacts = addValues(BaseBooleanFacts, Truthy);

        /**
         * false and true follow the same split as zero and non-zero numbers.
         */
        public static final EnumSet<SimpleFact> FalseStrictFacts = addValues(BaseBooleanStrictFacts, Falsy);
        public static final EnumSet<SimpleFact> FalseFacts = BaseBooleanFacts;
        public static final EnumSet<SimpleFact> TrueStrictFacts = addValues(BaseBooleanStrictFacts, Truthy);
        public static final EnumSet<SimpleFact> TrueFacts = addValues(BaseBooleanFacts, Truthy);

        /**
         * A symbol is always truthy, so the strict set has Truthy and no Falsy. Only the
         * non-strict set adds Falsy, together with the EQ facts.
         */
        public static final EnumSet<SimpleFact> SymbolStrictFacts = EnumSet.of(TypeofEQSymbol, TypeofNEString, TypeofNEBigInt, TypeofNENumber, TypeofNEBoolean, TypeofNEObject,
                                                                               TypeofNEFunction, TypeofNEHostObject,
                                                                               NEUndefined, NENull, NEUndefinedOrNull, Truthy);
        public static final EnumSet<SimpleFact> SymbolFacts = addValues(SymbolStrictFacts, EQUndefined, EQNull, EQUndefinedOrNull, Falsy);

        /**
         * Common core for every object-like set. It leaves out the object and function typeof
         * facts so each variant can choose them. Among the named sets, Discriminatable appears
         * only through this core and the strict empty-object set.
         */
        private static final EnumSet<SimpleFact> HostObjectFacts = EnumSet.of(TypeofEQHostObject,
                                                                              TypeofNEString, TypeofNEBigInt, TypeofNENumber, TypeofNEBoolean, TypeofNESymbol, NEUndefined, NENull,
                                                                              NEUndefinedOrNull, Truthy, Discriminatable);
        public static final EnumSet<SimpleFact> ObjectStrictFacts = addValues(HostObjectFacts, TypeofEQObject, TypeofNEFunction);
        public static final EnumSet<SimpleFact> ObjectFacts = addValues(ObjectStrictFacts, EQUndefined, EQNull, EQUndefinedOrNull, Falsy);

        public static final EnumSet<SimpleFact> FunctionStrictFacts = addValues(HostObjectFacts, TypeofEQFunction, TypeofNEObject);
        public static final EnumSet<SimpleFact> FunctionFacts = addValues(FunctionStrictFacts, EQUndefined, EQNull, EQUndefinedOrNull, Falsy);

        /**
         * A callable object may satisfy both typeof "function" and typeof "object", so it carries
         * both EQ facts and neither NE fact.
         */
        public static final EnumSet<SimpleFact> CallableObjectStrictFacts = addValues(HostObjectFacts, TypeofEQFunction, TypeofEQObject);
        public static final EnumSet<SimpleFact> CallableObjectFacts = addValues(CallableObjectStrictFacts, EQUndefined, EQNull, EQUndefinedOrNull, Falsy);

        public static final EnumSet<SimpleFact> UndefinedFacts = EnumSet.of(TypeofNEString,
                                                                            TypeofNEBigInt, TypeofNENumber, TypeofNEBoolean, TypeofNESymbol, TypeofNEObject, TypeofNEFunction,
                                                                            TypeofNEHostObject,
                                                                            EQUndefined, EQUndefinedOrNull, NENull, Falsy);

        /**
         * Null gets TypeofEQObject because typeof null is "object". Like the undefined set, it has
         * no strict variant.
         */
        public static final EnumSet<SimpleFact> NullFacts = EnumSet.of(TypeofEQObject,
                                                                       TypeofNEString, TypeofNEBigInt, TypeofNENumber, TypeofNEBoolean, TypeofNESymbol, TypeofNEFunction,
                                                                       TypeofNEHostObject,
                                                                       EQNull, EQUndefinedOrNull, NEUndefined, Falsy);
        /**
         * A non-strict empty object type can be any value, so its set is just All, which callers
         * treat as matching everything.
         */
        public static final EnumSet<SimpleFact> EmptyObjectFacts = EnumSet.of(All);
        public static final EnumSet<SimpleFact> EmptyObjectStrictFacts;

        static {
            // Built by iterating values(), which is ready here because enum constants initialize
            // before this block. The strict empty-object set holds every fact except All and the
            // three EQ null/undefined facts.
            EnumSet<SimpleFact> set = EnumSet.noneOf(SimpleFact.class);
            for (SimpleFact value : SimpleFact.values()) {
                if (value != All && value != EQUndefined && value != EQNull && value != EQUndefinedOrNull) {
                    set.add(value);
                }
            }
            EmptyObjectStrictFacts = set;
        }

        /**
         * Maps "typeof" result strings to the facts of the corresponding negative and positive checks.
         */
        static final Map<String, SimpleFact> typeofNEFacts = ContainerUtil.<String, SimpleFact>immutableMapBuilder()
                .put("string", TypeofNEString)
                .put("number", TypeofNENumber)
                .put("bigint", TypeofNEBigInt)
                .put("boolean", TypeofNEBoolean)
                .put("symbol", TypeofNESymbol)
                .put("undefined", NEUndefined)
                .put("object", TypeofNEObject)
                .put("function", TypeofNEFunction).build();

        /**
         * Has the same keys as typeofNEFacts. "undefined" maps to the plain equality fact because
         * there is no typeof constant for it.
         */
        public static final Map<String, SimpleFact> typeofEQFacts = ContainerUtil.<String, SimpleFact>immutableMapBuilder()
                .put("string", TypeofEQString)
                .put("number", TypeofEQNumber)
                .put("bigint", TypeofEQBigInt)
                .put("boolean", TypeofEQBoolean)
                .put("symbol", TypeofEQSymbol)
                .put("undefined", EQUndefined)
                .put("object", TypeofEQObject)
                .put("function", TypeofEQFunction).build();

        /**
         * Only the positive map is consulted; the negative map has the same keys.
         */
        public static boolean hasTypeOfFact(@NotNull String simpleName) {
            return typeofEQFacts.containsKey(simpleName);
        }

        @NotNull
        private static EnumSet<SimpleFact> unionEnumSets(@NotNull EnumSet<SimpleFact> start, @NotNull EnumSet<SimpleFact> end) {
            // Copies before adding, so the shared base sets stay unchanged.
            EnumSet<SimpleFact> result = EnumSet.copyOf(start);
            result.addAll(end);
            return result;
        }

        @NotNull
        private static EnumSet<SimpleFact> addValues(@NotNull EnumSet<SimpleFact> start, @NotNull SimpleFact... facts) {
            // Follows the same copy-then-add rule; varargs let one call append several facts.
            EnumSet<SimpleFact> result = EnumSet.copyOf(start);
            ContainerUtil.addAll(result, facts);
            return result;
        }
    }
}
