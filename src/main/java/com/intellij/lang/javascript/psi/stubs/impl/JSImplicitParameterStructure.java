/*
 * An immutable value for one parameter of an implicit function: its name, optional type text and
 * three boolean marks. It has a compact binary form and value equality. serialize and deserialize
 * must stay in step: first one byte of marks, then the name, then the type text only when the
 * marks say it is present.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.util.io.IOUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stored form of a parameter of an implicit function: name, type text and the optional and
 * rest marks.
 */
public class JSImplicitParameterStructure {
  @NotNull private final String myName;
  @Nullable private final String myTypeString;
  private final boolean myIsOptional;
  private final boolean myIsRest;
  private final boolean myIsExplicitlyDeclared;

  public JSImplicitParameterStructure(@NotNull String name,
                                      @Nullable String typeString,
                                      boolean isOptional,
                                      boolean isRest,
                                      boolean isExplicitlyDeclared) {
    myName = name;
    myTypeString = typeString;
    myIsOptional = isOptional;
    myIsRest = isRest;
    myIsExplicitlyDeclared = isExplicitlyDeclared;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public String getTypeString() {
    return myTypeString;
  }

  public boolean isOptional() {
    return myIsOptional;
  }

  public boolean isRest() {
    return myIsRest;
  }

  public boolean isExplicitlyDeclared() {
    return myIsExplicitlyDeclared;
  }

  /**
   * The marks go first as one byte, then the name, then the type text when the marks say there is
   * one.
   */
  public void serialize(@NotNull DataOutput out) throws IOException {
    // Bit 1 means optional, 2 rest, 4 explicitly declared and 8 type text present. For example, an
    // optional parameter with type text gives 1 | 8 = 9, and a rest parameter with no type gives
    // 2.
    int marks = (myIsOptional ? 1 : 0) | (myIsRest ? 2 : 0) | (myIsExplicitlyDeclared ? 4 : 0) | (myTypeString != null ? 8 : 0);
    out.writeByte(marks);
    IOUtil.writeUTF(out, myName);
    if (myTypeString != null) IOUtil.writeUTF(out, myTypeString);
  }

  @NotNull
  public static JSImplicitParameterStructure deserialize(@NotNull DataInput in) throws IOException {
    // readByte returns a signed value, but only the low four bits are tested, so the sign makes no
    // difference.
    int marks = in.readByte();
    String name = IOUtil.readUTF(in);
    // The type text is read only when bit 8 is set. Reading it regardless would consume the start
    // of the next record.
    String typeString = (marks & 8) != 0 ? IOUtil.readUTF(in) : null;
    return new JSImplicitParameterStructure(name, typeString, (marks & 1) != 0, (marks & 2) != 0, (marks & 4) != 0);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    JSImplicitParameterStructure that = (JSImplicitParameterStructure)o;
    // All five fields are compared; the type text goes through Objects.equals because it may be
    // null.
    return myIsOptional == that.myIsOptional &&
           myIsRest == that.myIsRest &&
           myIsExplicitlyDeclared == that.myIsExplicitlyDeclared &&
           myName.equals(that.myName) &&
           Objects.equals(myTypeString, that.myTypeString);
  }

  @Override
  public int hashCode() {
    // The hash is built from the same five fields that equals compares, which keeps the two
    // consistent.
    return Objects.hash(myName, myTypeString, myIsOptional, myIsRest, myIsExplicitlyDeclared);
  }
}
