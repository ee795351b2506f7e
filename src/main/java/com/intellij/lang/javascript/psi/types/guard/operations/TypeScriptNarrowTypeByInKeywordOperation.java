package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.psi.PsiElement;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Narrows a union by an in check, as in if ("name" in x): on the true branch the members that
 * surely lack the property are dropped, on the false branch those that surely have it.
 */
public class TypeScriptNarrowTypeByInKeywordOperation extends JSConditionalTypeOperationBase {
  /**
   * Where the property name came from; compared in checkOwnEquality along with the name.
   */
  @NotNull protected final PsiElement myNavigationElement;
  @NotNull protected final String myProperty;

  public TypeScriptNarrowTypeByInKeywordOperation(@NotNull JSTypeOperation prev,
                                                  @NotNull PsiElement propertySource,
                                                  @NotNull String property,
                                                  boolean assumeTrue) {
    super(prev, assumeTrue);
    myNavigationElement = propertySource;
    myProperty = property;
  }

  @NotNull
  @Override
  public JSType applyForPrevType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
    JSType result = TypeScriptTypeRelations.filterType(type, member -> {
      JSRecordType.PropertySignature signature = member.asRecordType().findPropertySignature(myProperty);
      if (myAssumeTrue) {
        // a member that does not declare the property may still have it at run time only if it is
        // not a known object type
        return signature != null || member.asRecordType().getTypeMembers().isEmpty();
      }
      // False branch: a member is kept when it lacks the property or declares it optional, since
      // an optional property may be absent.
      return signature == null || signature.isOptional();
    }, context.getContextReference());
    return context.processNeverType(type, result);
  }

  @NotNull
  @Override
  protected Set<JSDecoratedType.TypeDecoration> inferTypeDecoratorsImpl(@NotNull JSInferDecoratorsContext context) {
    // The marks from the earlier steps are merged with not null and not undefined.
    Set<JSDecoratedType.TypeDecoration> prev = super.inferTypeDecoratorsImpl(context);
    // "in" throws for null and undefined, so past it the value is neither
    return mergeSimilarDecorators(JSTypeGuardChecker.NOTNULL_NOTUNDEFINED, prev);
  }

  @Override
  protected boolean checkOwnEquality(@NotNull JSTypeOperation sameTypeOperation) {
    TypeScriptNarrowTypeByInKeywordOperation operation = (TypeScriptNarrowTypeByInKeywordOperation)sameTypeOperation;
    // Checks on the same name that come from different source elements are different operations.
    return myProperty.equals(operation.myProperty) && Objects.equals(myNavigationElement, operation.myNavigationElement);
  }
}
