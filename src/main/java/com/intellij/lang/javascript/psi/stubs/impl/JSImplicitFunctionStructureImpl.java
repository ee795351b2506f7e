/*
 * Holds the stored form of an implicit function: the inherited element structure followed by an
 * ordered list of parameter structures. serialize writes the parent's data first, then a count and
 * each parameter in order. deserializeParameters reads that same tail back, so it must run only
 * after the parent's fields have been read from the stream. fillBuilder hands the parameters back
 * to a builder, and toImplicitElement wraps this structure, its parameters and a provider element
 * into a live element. equals and hashCode include the parameter list as well as the parent state.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSIndexableImplicitElement;
import com.intellij.psi.PsiElement;
import com.intellij.util.io.DataInputOutputUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stored form of an implicit function: the common structure plus the parameters, which are
 * written after everything else.
 */
public class JSImplicitFunctionStructureImpl extends JSImplicitElementStructureImpl {
  @NotNull private final List<JSImplicitParameterStructure> myParameters;

  public JSImplicitFunctionStructureImpl(@NotNull JSImplicitElementImpl.Builder builder) {
    super(builder);
    // The builder's list is copied, so later changes to the builder do not reach this structure. A
    // null list becomes the immutable empty list, and an empty ArrayList still compares equal to
    // it.
    myParameters = builder.myParameters != null ? new ArrayList<>(builder.myParameters) : Collections.emptyList();
  }

  protected JSImplicitFunctionStructureImpl(int flags,
                                            @NotNull String name,
                                            @Nullable JSQualifiedName namespace,
                                            @Nullable String typeString,
                                            @Nullable String userString,
                                            @NotNull List<JSImplicitParameterStructure> parameters) {
    super(flags, name, namespace, typeString, userString);
    // The given list is stored without a copy, so a caller must not change it afterwards;
    // deserializeParameters passes a fresh list or the immutable empty one.
    myParameters = parameters;
  }

  @NotNull
  public List<JSImplicitParameterStructure> getParameters() {
    return myParameters;
  }

  public boolean isGetProperty() {
    // Both property checks read the same property set from the parent's flags and test different
    // members, so the two are independent and can both be true.
    return readFlag(PROPERTIES_FLAG).contains(JSImplicitElement.Property.GetFunction);
  }

  public boolean isSetProperty() {
    return readFlag(PROPERTIES_FLAG).contains(JSImplicitElement.Property.SetFunction);
  }

  @Override
  public void serialize(@NotNull DataOutput dataStream) throws IOException {
    super.serialize(dataStream);
    // The count goes first so the reader knows how many records follow; for two parameters the
    // tail is the count 2 and then two parameter records in list order.
    DataInputOutputUtil.writeINT(dataStream, myParameters.size());
    for (JSImplicitParameterStructure parameter : myParameters) {
      parameter.serialize(dataStream);
    }
  }

  @NotNull
  static List<JSImplicitParameterStructure> deserializeParameters(@NotNull DataInput dataStream) throws IOException {
    final int count = DataInputOutputUtil.readINT(dataStream);
    // A zero count returns the immutable empty list without allocating anything, matching what the
    // builder constructor stores for a null list.
    if (count == 0) return Collections.emptyList();
    final List<JSImplicitParameterStructure> parameters = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      parameters.add(JSImplicitParameterStructure.deserialize(dataStream));
    }
    return parameters;
  }

  @Override
  protected void fillBuilder(@NotNull JSImplicitElementImpl.Builder builder) {
    super.fillBuilder(builder);
    builder.setParameters(myParameters);
  }

  @NotNull
  @Override
  public JSIndexableImplicitElement toImplicitElement(@Nullable PsiElement provider) {
    return new JSImplicitFunctionImpl(this, myParameters, provider);
  }

  @Override
  public boolean equals(Object o) {
    // The parameter lists are compared only when the parent state already matches, and List.equals
    // compares them element by element in order.
    return super.equals(o) && myParameters.equals(((JSImplicitFunctionStructureImpl)o).myParameters);
  }

  @Override
  public int hashCode() {
    // The parent hash and the list hash are combined with the usual 31 multiplier, so objects that
    // are equal under equals get the same hash.
    return 31 * super.hashCode() + myParameters.hashCode();
  }
}
