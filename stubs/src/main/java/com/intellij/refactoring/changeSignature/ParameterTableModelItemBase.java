// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.changeSignature;

import com.intellij.psi.PsiCodeFragment;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row of the parameters table: the parameter and the code fragments of its type and default
 * value.
 */
public abstract class ParameterTableModelItemBase<P extends ParameterInfo> {
  @NotNull public final P parameter;
  @Nullable public final PsiCodeFragment typeCodeFragment;
  @Nullable public final PsiCodeFragment defaultValueCodeFragment;

  public ParameterTableModelItemBase(@NotNull P parameter, @Nullable PsiCodeFragment typeCodeFragment, @Nullable PsiCodeFragment defaultValueCodeFragment) {
    this.parameter = parameter;
    this.typeCodeFragment = typeCodeFragment;
    this.defaultValueCodeFragment = defaultValueCodeFragment;
  }

  public abstract boolean isEllipsisType();
}
