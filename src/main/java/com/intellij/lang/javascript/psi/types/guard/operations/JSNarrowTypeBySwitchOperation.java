package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Narrows a union by a switch over one of its discriminant properties, as in switch (x.kind): in a
 * branch, only the members whose property can equal one of the branch's cases are kept.
 */
public final class JSNarrowTypeBySwitchOperation extends JSNarrowTypeBySwitchOperationBase {
  /**
   * Null when the discriminant reference has no name; the operation then leaves every type
   * unchanged.
   */
  @Nullable private final String myPropertyName;
  @NotNull private final JSNarrowTypeBySwitchDiscriminantOperation myDiscriminantOperation;

  /**
   * @param discriminant the switch expression, a property of the narrowed reference
   * @param clauseStart  inclusive start of the branch's clause range
   * @param clauseEnd    inclusive end of the branch's clause range
   */
  public JSNarrowTypeBySwitchOperation(@NotNull JSTypeOperation prev,
                                       @NotNull JSSwitchStatement statement,
                                       @NotNull JSReferenceExpression discriminant,
                                       int clauseStart, int clauseEnd) {
    super(prev, statement, Collections.emptyList(), clauseStart, clauseEnd);
    myPropertyName = discriminant.getReferenceName();
    // applied to the type of the property of each member
    myDiscriminantOperation = new JSNarrowTypeBySwitchDiscriminantOperation(JSEmptyOperation.START, statement, clauseStart, clauseEnd);
  }

  @NotNull
  @Override
  protected JSType applyForPrevType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
    // The type is left as it is unless the property actually discriminates the members of the
    // declared type.
    if (myPropertyName == null ||
        !JSTypeGuardUtil.checkReferenceDiscriminantType(context, type, context.getDeclaredType(), myPropertyName)) {
      return type;
    }
    // Each member is kept or dropped by what the branch's cases leave of the type of its property;
    // the discriminant operation starts at START, so it narrows that property type and not the
    // declared type.
    return context.narrowTypeByDiscriminant(type, myPropertyName, el -> myDiscriminantOperation.apply(context, el));
  }
}
