/*
 * Holds a resolved type name together with the set of PSI declarations it resolved to, and works
 * out TypeScript facts about those declarations once, in the constructor. The constructor copies
 * the elements into an unmodifiable hash set and then scans them. The scan sets the enum,
 * enum-member, local, abstract and interface flags, the aliased type and the enum constant value,
 * and the getters only return these stored results. Lookups by declaration class filter the same
 * set. Equality and hash depend only on the element set, not on the type text or the derived
 * flags.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.InvalidEnumConstantValue;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSResolvedTypeInfoImpl implements JSResolvedTypeInfo {

  @NotNull private final Set<? extends PsiElement> myElements;
  @NotNull private final String myResolvedType;

  private boolean myIsEnum;
  private boolean myIsEnumLiteral;
  private boolean myIsEnumWithLiteralValues;
  private boolean myIsLocal;
  private boolean myIsAbstract;
  private boolean myIsInterface;
  @Nullable private JSType myAliasedType;
  /**
   * Starts as the invalid marker so the getter stays non-null when no enum field is among the
   * declarations.
   */
  @NotNull private EnumConstantValue myEnumConstValue = InvalidEnumConstantValue.INSTANCE;

  public JSResolvedTypeInfoImpl(@NotNull String resolvedType, @NotNull Collection<? extends PsiElement> resolvedElements) {
    myResolvedType = resolvedType;
    // The hash set drops duplicate declarations, and from here on iteration follows the set's
    // order, not the order of the input collection.
    myElements = Collections.
      unmodifiableSet(new THashSet<>(resolvedElements));

    // Must run after myElements is assigned, because the scan reads it.
    setTypeScriptAdditionalParams();
  }

  /**
   * Later elements can overwrite values set by earlier ones; for example, with two enums,
   * myIsEnumWithLiteralValues comes from whichever the set yields last.
   */
  private void setTypeScriptAdditionalParams() {
    for (PsiElement psiElement : myElements) {
      if (psiElement instanceof TypeScriptTypeAlias) {
        myAliasedType = ((TypeScriptTypeAlias)psiElement).getParsedTypeDeclaration();
        // Ends the whole scan, so flags for any elements the set yields after the alias stay at
        // their defaults.
        break;
      }
      if (psiElement instanceof JSClass) {
        // A class without an explicitly declared namespace marks the type local, and no later
        // element resets the flag.
        if (!((JSClass)psiElement).isNamespaceExplicitlyDeclared()) {
          myIsLocal = true;
        }
        if (psiElement instanceof TypeScriptClass) {
          myIsAbstract = TypeScriptPsiUtil.isAbstractElement((TypeScriptClass)psiElement);
        }
        else if (psiElement instanceof TypeScriptInterface) {
          myIsInterface = ((TypeScriptInterface)psiElement).isInterface();
        }
      }
      if (psiElement instanceof TypeScriptEnum) {
        myIsEnum = true;
        myIsEnumWithLiteralValues = ((TypeScriptEnum)psiElement).hasConstValues();
      }
      if (psiElement instanceof TypeScriptEnumField) {
        myIsEnumLiteral = true;
        myEnumConstValue = ((TypeScriptEnumField)psiElement).getConstantValue();
      }
    }
  }

  @Override
  @NotNull
  public String getResolvedTypeText() {
    return myResolvedType;
  }

  @Override
  @Nullable
  public < T extends PsiElement> T getDeclarationOfType(@NotNull Class<T> declarationClass) {
    for (PsiElement element : myElements) {
      // Returns the first match in the set's iteration order, or null if no element matches.
      if (declarationClass.isInstance(element)) {
        //noinspection unchecked
        return (T) element;
      }
    }
    return null;
  }

  @Override
  @NotNull
  public <T extends PsiElement> Collection<T> getDeclarationsOfType(@NotNull final Class<T> declarationClass) {
    //noinspection unchecked
    return (Collection<T>)ContainerUtil.mapNotNull(myElements, (element) -> {
      if (declarationClass.isInstance(element)) {
        return element;
      }
      return null;
    });
  }

  @Override
  @NotNull
  public Collection<? extends PsiElement> getDeclarations() {
    // Returns the unmodifiable view built in the constructor, so callers cannot change it.
    return myElements;
  }

  @Override
  public boolean isEnum() {
    return myIsEnum;
  }

  @Override
  public boolean isEnumWithLiteralValues() {
    return myIsEnumWithLiteralValues;
  }

  @Override
  public boolean isEnumLiteral() {
    return myIsEnumLiteral;
  }

  @Override
  public boolean isInterface() {
    return myIsInterface;
  }

  @Override
  public boolean isLocal() {
    return myIsLocal;
  }

  @Override
  public boolean isAbstract() { return myIsAbstract; }

  @Override
  @Nullable
  public JSType getAliasedType() {
    return myAliasedType;
  }

  @Override
  @NotNull
  public EnumConstantValue getEnumConstValue() {
    return myEnumConstValue;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    JSResolvedTypeInfoImpl that = (JSResolvedTypeInfoImpl)o;
    // Two infos with the same declarations but different type text compare equal.
    return Objects.equals(myElements, that.myElements);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myElements);
  }
}
