/*
 * Holds the contextual type of one argument position in a call to an overloaded callee. It keeps
 * one candidate type per signature instead of merging them early. The candidates become a single
 * composite only when generics are applied for the stored call and argument index, either on
 * request or through substituteCompletely. substituteImpl leaves the type unchanged, and a static
 * test switch can make substituteCompletely log an error.
 */
package com.intellij.lang.javascript.ecmascript6.types;

import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptOverloadContextualType extends JSTypeBaseImpl implements JSCodeBasedType, JSTypeWithIncompleteSubstitution {
  /**
   * The flag is static, so enabling it affects every instance until the registered disposable is
   * disposed.
   */
  private static boolean ASSERT_ON_DETACHED_SUBSTITUTION = false;


  @NotNull private final List<JSTypeWithSignature> myTypes;
  @Nullable private final JSCallItem myCallItem;
  private final int myIndex;


  /**
   * Turns on error logging in substituteCompletely and registers a reset with the disposable, so
   * the flag returns to false when the disposable is disposed.
   */
  public static void setAssertOnDetachedSubstitution(@NotNull Disposable disposable) {
    ASSERT_ON_DETACHED_SUBSTITUTION = true;
    Disposer.register(disposable, () -> {
      ASSERT_ON_DETACHED_SUBSTITUTION = false;
    });
  }

  public TypeScriptOverloadContextualType(@NotNull JSTypeSource source,
                                          @NotNull List<JSTypeWithSignature> types,
                                          int index,
                                          @Nullable JSCallItem methodExpression) {
    super(source);
    myTypes = types;
    // At least two candidates are required when assertions are enabled.
    assert types.size() > 1;
    myIndex = index;
    myCallItem = methodExpression;
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // Each candidate type is transformed. If a type comes back unchanged, its original wrapper is
    // kept, so the identity check below can detect that nothing changed and return this.
    List<JSTypeWithSignature> newTypes = ContainerUtil.map(getTypes(), el -> {
      JSType oldType = el.getType();
      JSType type = JSTypeUtils.transformTypeHierarchySafe(oldType, childTransform);
      return oldType == type ? el : new JSTypeWithSignature(type, el.getFunction());
    });
    if (ContainerUtil.equalsIdentity(newTypes, getTypes())) {
      return this;
    }
    return new TypeScriptOverloadContextualType(getSource(), newTypes, myIndex, myCallItem);
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptOverloadContextualType(source, myTypes, myIndex, myCallItem);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    TypeScriptOverloadContextualType rType = (TypeScriptOverloadContextualType)type;
    // Equivalence means the same wrapper objects in the same order, not a structural match.
    // Instances built from separately created wrappers are therefore not equivalent.
    return ContainerUtil.equalsIdentity(rType.getTypes(), getTypes());
  }

  @NotNull
  public List<JSTypeWithSignature> getTypes() {
    return myTypes;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    List<JSTypeWithSignature> types = getTypes();
    // Hashes the resolved hashes of the candidates in order and mixes in the class, so the result
    // depends on both.
    int typesHash = Arrays.hashCode(types.stream().mapToInt(el -> el.resolvedHashCode()).toArray());

    return Objects.hash(getClass(), typesHash);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    builder.append("TypeScriptOverloadContextualType#" + hashCode());
  }

  @Nullable
  public JSCallItem getExpression() {
    return myCallItem;
  }

  public int getIndex() {
    return myIndex;
  }

  @NotNull
  public JSType asCompositeWithAppliedGenerics(boolean inferCallGenerics) {
    // Each candidate is evaluated against the call item and argument index. The results are
    // wrapped in a composite with a copy of this type's source, and optimizeTypeIfComposite may
    // simplify that composite.
    List<JSType> possibleTypes = ContainerUtil.map(myTypes, typeWithSignature -> typeWithSignature.evaluateGenerics(myCallItem, myIndex, inferCallGenerics));
    JSTypeSource source = getSource();
    return JSCompositeTypeImpl.optimizeTypeIfComposite(new JSCompositeTypeImpl(JSTypeSourceFactory.copyTypeSource(source, false), possibleTypes));
  }

  @NotNull
  @Override
  public JSType substituteCompletely() {
    if (ASSERT_ON_DETACHED_SUBSTITUTION) {
      Logger.getInstance(TypeScriptOverloadContextualType.class).error("Detached substitution for contextual type: " + getExpression());
    }
    return asCompositeWithAppliedGenerics(true);
  }

  @NotNull
  @Override
  public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // Returning this leaves the candidates unsubstituted until substituteCompletely is called.
    return this;
  }
}
