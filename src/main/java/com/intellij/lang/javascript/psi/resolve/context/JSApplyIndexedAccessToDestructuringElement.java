/*
 * Resolves the type of one element of an array destructuring pattern from the type being
 * destructured. applyWithArgument finds the element's position in the pattern. For a tuple with a
 * type at that position, it reports that type. For the rest element, it reports the tuple with the
 * pattern's leading elements removed, or else the whole qualifier type. The callback receives at
 * most one type, and the return value tells whether one was reported.
 */
package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class JSApplyIndexedAccessToDestructuringElement implements JSApplyIndexedAccessElement {
  @NotNull
  private final JSDestructuringArray myDestructuringArray;
  @NotNull
  private final PsiElement myArrayElement;

  public JSApplyIndexedAccessToDestructuringElement(@NotNull JSDestructuringArray destructuringArray, @NotNull PsiElement arrayElement) {
    myDestructuringArray = destructuringArray;
    myArrayElement = arrayElement;
  }

  @Override
  public boolean applyWithArgument(@NotNull JSType qualifierType, @NotNull Consumer<? super JSType> callback) {
    JSDestructuringArrayRestElement restElement = myDestructuringArray.getRestElement();
    if (qualifierType instanceof JSTupleType) {
      JSTupleType tupleType = (JSTupleType)qualifierType;
      // ArrayUtil.indexOf gives -1 when the element is not among the pattern's elements.
      int indexMatched = ArrayUtil.indexOf(myDestructuringArray.getElements(), myArrayElement);
      if (tupleType.hasTypeByIndex(indexMatched)) {
        callback.accept(tupleType.getTypeByIndex(indexMatched));
        return true;
      }
      if (myArrayElement == restElement) {
        // Drops as many leading tuple entries as the pattern has elements. A null result falls
        // through to the fallback below.
        JSType newType = tupleType.excludePrefix(myDestructuringArray.getElements().length);
        if (newType != null) {
          callback.accept(newType);
          return true;
        }
      }
    }

    // The rest element gets the qualifier type unchanged when the qualifier is not a tuple or the
    // tuple gave no result. Other elements report nothing.
    if (myArrayElement == restElement) {
      callback.accept(qualifierType);
      return true;
    }

    return false;
  }
}
