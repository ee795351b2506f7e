/*
 * Folds element hashes of a collection with the 31-multiplier scheme that java.util.List uses. The
 * hashes come either from plain hashCode or from each element's resolvedHashCode, so equivalent
 * type collections hash alike.
 */
package com.intellij.lang.javascript.ecmascript6.types;

import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSTypeResolvedHashCodeUtil {

  public static int getHashCode(@NotNull Collection<?> objects) {
    int result = 1;
    for (Object element : objects) {
      // The order of elements matters: hashes [2, 3] give 31*(31*1+2)+3 = 1026, and an empty
      // collection gives 1.
      result = 31 * result + (element == null ? 0 : element.hashCode());
    }

    return result;
  }

  public static int getResolvedHashCode(@NotNull Collection<? extends JSType> types) {
    int result = 1;
    for (JSType element : types) {
      result = 31 * result + getResolvedHashCodeSafe(element);
    }

    return result;
  }
  public static int getResolvedHashCodeForMembers(@NotNull Collection<? extends JSRecordType.TypeMember> members) {
    int result = 1;
    for (JSRecordType.TypeMember element : members) {
      result = 31 * result + element.resolvedHashCode();
    }
    return result;
  }

  public static int getResolvedHashCodeForDecorators(@NotNull Collection<? extends JSParameterTypeDecorator> decorators) {
    int result = 1;
    for (JSParameterTypeDecorator element : decorators) {
      result = 31 * result + element.resolvedHashCode();
    }
    return result;
  }

  public static int getResolvedHashCodeSafe(@Nullable JSType type) {
    // A null type contributes the hash of a fixed string instead of calling resolvedHashCode on
    // null.
    return type == null ? "$null$".hashCode() : type.resolvedHashCode();
  }
}
