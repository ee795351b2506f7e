/*
 * An implicit element that acts as a function: its type is forced to Function and it holds
 * parameter items made by pairing each parameter structure with the element's provider. The
 * structure's type string is read as the return type, while getTypeString builds, caches and
 * returns a serialized function type from the parameters and that return type. Getter and setter
 * status come from the function structure.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSImplicitFunctionImpl extends JSImplicitElementImpl implements JSFunctionItem {
  @NotNull
  private final JSParameterItem[] myParameters;

  @Nullable
  private String myCachedFunctionTypeString;


  public JSImplicitFunctionImpl(@NotNull JSImplicitElementImpl.Builder builder) {
    // The type is set to Function before super builds the structure, because the base structure
    // constructor asserts that Function-typed structures are function structures, which
    // createStructure supplies.
    super(builder.setType(JSImplicitElement.Type.Function));
    List<JSImplicitParameterStructure> parameters = builder.myParameters;
    // A missing parameter list becomes an empty array, so getParameters never returns null.
    myParameters = parameters == null
      ? JSParameterItem.EMPTY_ARRAY
      : parameters.stream().map(s -> new JSImplicitParameterImpl(s, builder.getProvider())).toArray(JSParameterItem[]::new);
  }

  public JSImplicitFunctionImpl(@NotNull JSImplicitElementStructureImpl structure,
                                @NotNull List<? extends JSImplicitParameterStructure> parameters, @Nullable PsiElement provider) {
    super(structure, provider);
    myParameters = parameters.stream().map(s -> new JSImplicitParameterImpl(s, provider)).toArray(JSParameterItem[]::new);
  }

  public JSImplicitFunctionImpl(@NotNull JSImplicitElementStructureImpl structure,
                                @NotNull JSParameterItem[] parameters, @Nullable PsiElement provider) {
    super(structure, provider);
    // The given array is kept as is, and both parameter getters return it.
    myParameters = parameters;
  }

  @Override
  protected JSImplicitFunctionStructureImpl createStructure(Builder builder) {
    return new JSImplicitFunctionStructureImpl(builder);
  }

  @Override
  @Nullable
  public JSType getReturnType() {
    // In this class the structure's type string holds only the return type; a null string means no
    // declared return type.
    String typeString = myStructure.getTypeString();
    return typeString != null ? JSTypeUtils.createType(typeString, JSTypeSource.EXPLICITLY_DECLARED) : null;
  }

  @NotNull
  @Override
  public JSParameterItem[] getParameters() {
    return myParameters;
  }

  @NotNull
  @Override
  public JSParameterItem[] getParameterVariables() {
    return myParameters;
  }

  @Override
  public boolean isGetProperty() {
    // The cast requires myStructure to be a JSImplicitFunctionStructureImpl, which createStructure
    // supplies on the builder path; the other constructors need callers to pass one.
    return ((JSImplicitFunctionStructureImpl)myStructure).isGetProperty();
  }

  @Override
  public boolean isSetProperty() {
    return ((JSImplicitFunctionStructureImpl)myStructure).isSetProperty();
  }

  @Override
  public boolean isReferencesArguments() {
    return false;
  }

  @NotNull
  @Override
  public String getTypeString() {
    // The string is built only on the first call; later calls return the cached value.
    if (myCachedFunctionTypeString == null) {
      List<JSParameterTypeDecorator> parameters = new SmartList<>();
      for (JSParameterItem parameter : getParameters()) {
        parameters.add(new JSParameterTypeDecoratorImpl(parameter.getName(),
                                                        parameter.getSimpleType(),
                                                        parameter.isOptional(),
                                                        parameter.isRest(),
                                                        true));
      }
      // A null return type from getReturnType is passed on unchanged to the function type.
      JSType type = new JSFunctionTypeImpl(JSTypeSource.EXPLICITLY_DECLARED, parameters, getReturnType());
      myCachedFunctionTypeString = JSTypeUtils.serializeType(type);
    }
    return myCachedFunctionTypeString;
  }

  @Override
  @Nullable
  public Icon getIcon(boolean open) {
    // Uses the shared function icon lookup, passing 0 as its flags.
    return JSFunctionImpl.getFunctionIcon(this, 0);
  }

  @Override
  public boolean isOverride() {
    return false;
  }
}
