/*
 * Holds a list of member types shared by composite types such as unions and intersections, and
 * builds serialization, type text, equivalence, hashing, visiting and copying on top of it.
 * Subclasses supply the separator and createType, and every copy or transform goes through
 * createType to build a new instance of the same kind. Constructors that take types replace null
 * members with an undefined type. Flattening lifts the members of nested composites of a chosen
 * class, and of contextual unions, into one level. copyTypeHierarchy and transformTypes return
 * this unchanged when every resulting member is the identical object.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Key;
import com.intellij.util.Function;
import com.intellij.util.NullableFunction;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSCompositeTypeBaseImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {

  protected static final JSType.LocalTypeKey COMPOSITE_SUBSTITUTE_RESULT = JSType.createLocalTypeKey("js.composite.type.substitute.result");
  public static final Key<EnumSet<JSUnionOrIntersectionType.OptimizedKind>> KEY_RESOLVE_OPTIMIZED = Key.create("js.composite.type.resolve.optimized");

  @NotNull
  private final List<JSType> myTypes;

  @Contract("null -> true")
  public static boolean isEmptyType(@Nullable JSType type) {
    // Null counts as empty as well as the never type, which is what the contract's
    // null-returns-true promises.
    return type == null || type instanceof TypeScriptNeverJSTypeImpl;
  }

  public static boolean isNullOrUndefinedType(@Nullable JSType type) {
    return type instanceof JSUndefinedType || type instanceof JSNullType;
  }

  @NotNull
  public static List<JSType> flattenTypes(@NotNull Stream<? extends JSType> stream, @NotNull Class<? extends JSUnionOrIntersectionType> toFlatClass) {
    return flattenTypesStream(StreamEx.of(stream), toFlatClass).toList();
  }

  @NotNull
  public static StreamEx<JSType> flattenTypesStream(@NotNull StreamEx<? extends JSType> stream, @NotNull Class<? extends JSUnionOrIntersectionType> toFlatClass) {
    // Runs once per nesting level, so flattening deeply nested composites can be cancelled.
    ProgressManager.checkCanceled();
    // Example: flattening (A|(B|C))|D with the union class gives A, B, C, D. A nested intersection
    // stays whole unless toFlatClass matches it, while contextual unions are expanded whatever
    // toFlatClass is.
    return stream
      .flatMap(el -> !toFlatClass.isInstance(el) && !(el instanceof JSContextualUnionTypeImpl)
                     ? StreamEx.of(el)
                     : flattenTypesStream(StreamEx.of(((JSUnionOrIntersectionType)el).getTypes()), toFlatClass));
  }

  @Nullable
  protected static JSType getTypeOfType(@Nullable JSType type, boolean allowResolve) {
    // With resolution off the type comes back as is; otherwise only evaluable types are
    // substituted.
    if (!allowResolve) {
      return type;
    }
    return type instanceof JSEvaluableType ? type.substitute() : type;
  }

  @NotNull
  private static JSType asNotNull(@Nullable JSType el, @NotNull JSTypeSource source) {
    return el == null ? new JSUndefinedType(source) : el;
  }

  public JSCompositeTypeBaseImpl(JSTypeSource source, JSType... _types) {
    this(source, StreamEx.of(_types));
  }

  public JSCompositeTypeBaseImpl(@NotNull JSTypeSource source, Collection<? extends JSType> _types) {
    this(source, StreamEx.of(_types));
  }

  public JSCompositeTypeBaseImpl(@NotNull JSTypeSource source, StreamEx<? extends JSType> _types) {
    super(source);
    // A null member becomes an undefined type carrying the composite's own source, so readers of
    // the list never see null.
    myTypes = _types.map(el -> asNotNull(el, source)).toImmutableList();
  }

  protected JSCompositeTypeBaseImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    // Reads the member list written by serialize, so the two must stay in the same order relative
    // to the base data.
    myTypes = JSTypeSerializer.TYPES_SERIALIZER.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    // Members are written after the base data, which is the order the iterator constructor reads
    // them back.
    JSTypeSerializer.TYPES_SERIALIZER.write(myTypes, outputStream);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull JSType.TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // The separator gets spaces around it in presentable format, and in code format for
    // TypeScript; other cases use it bare.
    String delimiter = getTypeSeparatorForTypeText(format);
    List<JSType> toProcess = getPresentableTypes(format);
    for(int i = 0; i < toProcess.size(); ++i) {
      final JSType currentType = toProcess.get(i);
      if (i != 0) builder.append(delimiter);
      // In presentable format at most eleven members are shown. At index 11 the separator is
      // appended, then "...", and the loop stops, so fifteen members render as eleven followed by
      // the separator and "...".
      if (i > 10 && (format == JSType.TypeTextFormat.PRESENTABLE)) { builder.append("..."); break; }
      // Parentheses keep the grouping of a nested composite of a different class, or of a function
      // type, visible in the text.
      final boolean surroundInParensRequired = shouldWrapNestedType(currentType);
      if (surroundInParensRequired) {
        builder.append("(");
      }
      buildNestedTypePresentation(currentType, format, builder);
      if (surroundInParensRequired) {
        builder.append(")");
      }
    }
  }

  @NotNull
  protected String getTypeSeparatorForTypeText(@NotNull JSType.TypeTextFormat format) {
    return format != JSType.TypeTextFormat.PRESENTABLE && (!isTypeScript() || format != JSType.TypeTextFormat.CODE)
           ? getTypeSeparator()
           : " " + getTypeSeparator() + " ";
  }

  @NotNull
  public List<JSType> getPresentableTypes(@NotNull JSType.TypeTextFormat format) {
    final List<JSType> types = myTypes;

    // Other formats return the raw list, duplicates included.
    if (format != JSType.TypeTextFormat.CODE && format != JSType.TypeTextFormat.PRESENTABLE) {
      return types;
    }

    // do not show duplicates in presentable cases
    List<JSType> newTypes = new ArrayList<>();
    // One context is shared by every comparison in this pass.
    ProcessingContext ctx = new ProcessingContext();
    for (JSType type : types) {
      // Each candidate is compared with every member already kept, so the first of each equivalent
      // group survives and the original order is preserved.
      if (!skipTypeFromPresentable(type) &&
          !newTypes.stream().anyMatch(t -> areTypesPresentablyEquivalent(t, type, format, ctx))) {
        newTypes.add(type);
      }
    }
    return newTypes;
  }

  /**
   * Hook for subclasses; the base keeps every member.
   */
  protected boolean skipTypeFromPresentable(final JSType t) {
    return false;
  }

  protected boolean areTypesPresentablyEquivalent(final JSType t, final JSType type, final JSType.TypeTextFormat format, final ProcessingContext ctx) {
    if (t.isEquivalentTo(type, ctx)) {
      return true;
    }
    // two `any` types are treated as equivalent
    if (JSTypeUtils.isAnyType(t) && JSTypeUtils.isAnyType(type)) {
      return true;
    }
    // widenable primitive literal types are compared by their widened primitive types
    if (format == JSType.TypeTextFormat.CODE && t instanceof JSPrimitiveLiteralType && type instanceof JSPrimitiveLiteralType &&
        ((JSPrimitiveLiteralType)t).allowWidening() && ((JSPrimitiveLiteralType)type).allowWidening()) {
      return ((JSPrimitiveLiteralType)t).asPrimitiveType().isEquivalentTo(((JSPrimitiveLiteralType)type).asPrimitiveType(), ctx);
    }
    return false;
  }

  @Override
  @NotNull
  protected abstract String getTypeSeparator();

  private boolean shouldWrapNestedType(@NotNull JSType currentType) {
    // Since && binds tighter than ||, a function type is always wrapped, but a composite only when
    // its class differs from this one.
    return currentType instanceof JSUnionOrIntersectionType && getClass() != currentType.getClass() ||
           currentType instanceof JSFunctionTypeImpl;
  }

  protected void buildNestedTypePresentation(@NotNull JSType t, @NotNull JSType.TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    t.buildTypeText(format, builder);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext processingContext, final boolean allowResolve) {
    // The caller must pass a type of the same class, because the cast depends on it. Members are
    // compared pairwise, in order, by areListsEquivalent.
    return JSTypeCastUtil.areListsEquivalent(getTypes(), ((JSCompositeTypeBaseImpl)type).getTypes(), processingContext, allowResolve);
  }

  @NotNull
  public final List<JSType> getTypes() {
    return myTypes;
  }

  @Override
  public void accept(@NotNull JSRecursiveTypeVisitor visitor) {
    visitor.visitJSCompositeBaseType(this);
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    // Each member is handed to the visitor through its own accept, so the member decides how to go
    // deeper.
    for (JSType type : myTypes) {
      type.accept(visitor);
    }
  }

  @Override
  protected final @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    List<JSType> oldTypes = getTypes();
    Function<JSType, JSType> transformFunc = el -> JSTypeUtils.transformTypeHierarchySafe(el, childTransform);
    List<JSType> newTypes;
    if (this instanceof JSUnionOrIntersectionType) {
      // For unions and intersections, transformed members that turn into composites of this same
      // class are flattened in. Duplicates are then dropped by equals.
      newTypes = flattenTypesStream(StreamEx.of(oldTypes).map(transformFunc::fun), ((JSUnionOrIntersectionType)this).getClass())
        .distinct().collect(Collectors.toList());
    }
    else {
      newTypes = ContainerUtil.map(oldTypes, transformFunc);
    }
    // Comparison is by identity: if every transformed member is the same object in the same order,
    // this is returned and nothing is allocated. createType is called without resolving.
    return ContainerUtil.equalsIdentity(newTypes, oldTypes) ? this : createType(newTypes, getSource(), false);
  }

  @NotNull
  protected abstract JSType createType(@NotNull List<JSType> types, @NotNull JSTypeSource source, boolean resolve);

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Keeps the same members under a new source, and unlike the copy paths it passes resolve as
    // true.
    return createType(getTypes(), source, true);
  }

  @Nullable
  protected JSType getSimpleCompositeTypeResult() {
    List<JSType> types = getTypes();

    // A single member stands for the whole composite, and no members yields any. Null tells the
    // caller there is no shortcut.
    if (types.size() == 1) {
      return ContainerUtil.getFirstItem(types);
    }
    else if (types.isEmpty()) {
      return JSAnyType.get(getSource().getSourceElement(), getSource().isStrict());
    }
    return null;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The hash includes the concrete class, so a union and an intersection of the same members
    // hash differently.
    return Objects.hash(getClass(), JSTypeResolvedHashCodeUtil.getResolvedHashCode(getTypes()));
  }

  @NotNull
  protected Collection<JSRecordType> getNestedTypesAsRecordType() {
    // Produces one record type per member, in member order.
    return ContainerUtil.map(getTypes(), el -> el.asRecordType());
  }

  @NotNull
  @Override
  protected Stream<JSType> getFunctionTypesImpl(@NotNull ProcessingContext processingContext, boolean newCallSignatures) {
    // Only unions and intersections yield call signatures here; other composites give none.
    if (!(this instanceof JSUnionOrIntersectionType)) {
      return Stream.empty();
    }

    JSUnionOrIntersectionType compositeType = (JSUnionOrIntersectionType)this;
    // The strict null check setting decides which constituents are kept as valid.
    boolean strict = JSTypeCastUtil.strictNullChecks(processingContext);
    List<JSType> compositeParts = JSTypeUtils.collectValidConstituents(compositeType, strict).collect(Collectors.toList());
    // Signatures are gathered per constituent and kept as one list per part, because union merging
    // needs them grouped that way.
    List<List<JSType>> types = StreamEx.of(compositeParts).map(jsType ->
      jsType.getFunctionTypes(
        copyProcessingContextForFunctionTypes(processingContext, strict), newCallSignatures).collect(Collectors.toList())
    ).nonNull().collect(Collectors.toList());

    List<JSType> flatten = ContainerUtil.flatten(types);
    // Merging applies only to strict TypeScript composites with a strict source, and for
    // intersections only when new call signatures are requested. In every other case the plain
    // concatenation is returned.
    if (JSTypeCastUtil.isStrictTypeScriptUnionType(compositeType) &&
        (!(compositeType instanceof JSIntersectionType) || newCallSignatures)
        && compositeType.getSource().isStrict()) {
      // With zero or one signature there is nothing to merge.
      if (flatten.size() <= 1) {
        return flatten.stream();
      }

      if (compositeType instanceof JSIntersectionType) {
        return JSTypeUtils.mergeWithMixins(flatten);
      }
      else if (compositeType instanceof JSUnionType) {
        Stream<JSType> mergedSignatureType = JSTypeUtils.getMergedUnionSignatureType(types);
        // A null result means no merged signature was produced, so control falls through to the
        // record-type view.
        if (mergedSignatureType != null) return mergedSignatureType;
      }

      // Fallback: the signatures come from the composite viewed as a record type, using the
      // caller's original context.
      JSRecordType substitute = compositeType.asRecordType();
      return substitute.getFunctionTypes(processingContext, newCallSignatures);
    }

    return flatten.stream();
  }

  @NotNull
  public final JSType transformTypes(@NotNull NullableFunction<? super JSType, JSType> converter) {
    List<JSType> originalTypes = getTypes();
    // Members the converter maps to null are dropped.
    List<JSType> result = ContainerUtil.mapNotNull(originalTypes, converter);
    // If no member changed or was dropped, this is returned without building a new type.
    if (ContainerUtil.equalsIdentity(result, originalTypes)) {
      return this;
    }
    if (result.isEmpty()) {
      return new TypeScriptNeverJSTypeImpl(getSource()); // Anything&Nothing, Anything|Nothing, Nothing&Anything etc
    }
    // A single survivor is returned itself rather than wrapped in a one-member composite.
    if (result.size() == 1) {
      return result.get(0);
    }
    return createType(result, getSource(), false);
  }

}
