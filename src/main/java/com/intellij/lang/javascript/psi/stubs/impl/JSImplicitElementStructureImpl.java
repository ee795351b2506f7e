/*
 * Holds an implicit element's name, optional namespace, optional type and user strings, and one
 * int of packed flags, all decoded through the shared FLAGS_STRUCTURE layout by
 * IntFlagsSerializer. The builder constructor starts from the builder's flags and adds the
 * class/interface flag from the type, plus JSDoc and deprecation flags looked up from the provider
 * when AST access is allowed. serialize writes the qualified name, the flags, then each present
 * string; deserialize reads them back in that order, uses the flags to know which strings follow,
 * and for the Function type also reads a parameter list and builds a function structure. equals
 * and hashCode use all five fields.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.EnumSetStructureElement;
import com.intellij.lang.javascript.index.flags.EnumStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.index.flags.FlagsStructureElement;
import com.intellij.lang.javascript.index.flags.IntFlagsSerializer;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementStructure;
import com.intellij.lang.javascript.psi.stubs.JSIndexableImplicitElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.util.io.DataInputOutputUtil;
import com.intellij.util.io.IOUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSImplicitElementStructureImpl implements JSImplicitElementStructure {
  protected static final BooleanStructureElement NAMESPACE_EXPLICITLY_DECLARED_FLAG = new BooleanStructureElement();
  protected static final EnumSetStructureElement<JSImplicitElement.Property> PROPERTIES_FLAG = new EnumSetStructureElement<>(JSImplicitElement.Property.class);
  protected static final EnumStructureElement<JSImplicitElement.Type> TYPE_FLAG = new EnumStructureElement<>(JSImplicitElement.Type.class);
  protected static final EnumStructureElement<JSContext> JS_CONTEXT_FLAG = new EnumStructureElement<>(JSContext.class);
  protected static final EnumStructureElement<JSAttributeList.AccessType> ACCESS_TYPE_FLAG = new EnumStructureElement<>(JSAttributeList.AccessType.class);
  protected static final BooleanStructureElement DEPRECATED_FLAG = new BooleanStructureElement();
  protected static final BooleanStructureElement HAS_TYPE_STRING_FLAG = new BooleanStructureElement();
  protected static final BooleanStructureElement HAS_USER_STRING_FLAG = new BooleanStructureElement();
  protected static final BooleanStructureElement IS_CLASS_FLAG = new BooleanStructureElement();
  protected static final BooleanStructureElement IS_INTERFACE_FLAG = new BooleanStructureElement();
  protected static final BooleanStructureElement HAS_JSDOC_FLAG = new BooleanStructureElement();

  /**
   * Every flag element is decoded against this one layout, both for myFlags and for ints read back
   * in deserialize, so a flag must be listed here to be readable at all.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(
    NAMESPACE_EXPLICITLY_DECLARED_FLAG,
    PROPERTIES_FLAG,
    TYPE_FLAG,
    JS_CONTEXT_FLAG,
    ACCESS_TYPE_FLAG,
    DEPRECATED_FLAG,
    HAS_TYPE_STRING_FLAG,
    HAS_USER_STRING_FLAG,
    IS_CLASS_FLAG,
    IS_INTERFACE_FLAG,
    HAS_JSDOC_FLAG
  );

  /**
   * Packed values for every element of FLAGS_STRUCTURE; read it only through readFlag rather than
   * as a raw number.
   */
  protected final int myFlags;
  @NotNull
  protected final String myName;
  @Nullable
  private final JSQualifiedName myNamespace;
  @Nullable
  protected final String myTypeString;
  @Nullable
  private final String myUserString;

  public JSImplicitElementStructureImpl(@NotNull JSImplicitElementImpl.Builder builder) {
    myName = builder.myName;
    myNamespace = builder.myNamespace;
    myTypeString = builder.myTypeString;
    myUserString = builder.myUserString;
    int flags = builder.myFlags;
    // Namespace-providing types also get a class or interface flag: Type.Interface sets
    // IS_INTERFACE_FLAG, and any other type whose providesNamespace() is true sets IS_CLASS_FLAG.
    JSImplicitElement.Type type = readFlag(TYPE_FLAG, flags);
    if (type.providesNamespace()) {
      flags = writeFlag(flags, type == JSImplicitElement.Type.Interface ? IS_INTERFACE_FLAG : IS_CLASS_FLAG, true);
    }
    PsiElement provider = builder.myProvider;
    // Without a provider or without AST access, the JSDoc and deprecation flags stay as the
    // builder's flags had them.
    if (provider != null && builder.myAllowAstAccess) {
      // A comment provider does not count as the element's own source, so HAS_JSDOC_FLAG stays
      // false for it even when a comment is found.
      boolean isRealElementMirror = !(provider instanceof PsiComment);
      PsiElement extractedJSDocComment = JSDocumentationUtils.findCommentForImplicitElement(provider);
      // Writing false here also clears a JSDoc flag that came in with the builder's flags.
      flags = writeFlag(flags, HAS_JSDOC_FLAG, isRealElementMirror && extractedJSDocComment != null);
      // Elements of minor importance skip the deprecation lookup, so they are deprecated only if
      // the builder's flags already said so.
      if (!readFlag(PROPERTIES_FLAG, flags).contains(JSImplicitElement.Property.MinorImportance)) {
        JSDocComment jsDocComment = JSDocumentationUtils.findOwnDocCommentForImplicitElement(provider);
        if (jsDocComment != null && jsDocComment.hasDeprecatedTag()) {
          flags = writeFlag(flags, DEPRECATED_FLAG, true);
        }
      }
    }
    myFlags = flags;
    // Please update the assert if we've added special structure for types other than function
    assert getType() == JSImplicitElement.Type.Function == this instanceof JSImplicitFunctionStructureImpl;
  }

  /**
   * Takes the flags exactly as given, with none of the derivation above; deserialize uses it to
   * rebuild a stored structure.
   */
  protected JSImplicitElementStructureImpl(int flags,
                                           @NotNull String name,
                                           @Nullable JSQualifiedName namespace,
                                           @Nullable String typeString,
                                           @Nullable String userString) {
    myFlags = flags;
    myName = name;
    myNamespace = namespace;
    myTypeString = typeString;
    myUserString = userString;
  }

  @Override
  @NotNull
  public String getName() {
    return myName;
  }

  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    return myNamespace;
  }

  @NotNull
  @Override
  public String getQualifiedName() {
    // Example: namespace "a.b" and name "c" give "a.b.c"; with a null namespace the result is just
    // "c".
    return (myNamespace != null ? myNamespace.getQualifiedName() + "." : "") + myName;
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return readFlag(NAMESPACE_EXPLICITLY_DECLARED_FLAG);
  }

  @Nullable
  @Override
  public String getUserString() {
    return myUserString;
  }

  protected final <T> T readFlag(FlagsStructureElement<T> flag) {
    return readFlag(flag, myFlags);
  }

  /**
   * The static form lets the constructor and deserialize decode an int before myFlags exists.
   */
  protected static <T> T readFlag(FlagsStructureElement<T> flag, int flags) {
    return IntFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, flag, flags);
  }

  @Contract(pure = true)
  protected static <T> int writeFlag(int flags, FlagsStructureElement<T> flag, T value) {
    return IntFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, flag, value, flags);
  }

  @Override
  public void serialize(@NotNull DataOutput dataStream) throws IOException {
      // Stream order is qualified name, flags, type string if present, user string if present;
      // deserialize relies on that exact order.
      JSQualifiedNameImpl name = JSQualifiedNameImpl.create(myName, myNamespace);
      JSQualifiedNameImpl.serialize(name, dataStream);

      DataInputOutputUtil.writeINT(dataStream, myFlags);
      // A non-null string must have its flag set, because deserialize reads a string only when the
      // matching flag is on; a mismatch would shift every later read.
      if (myTypeString != null) {
        assert readFlag(HAS_TYPE_STRING_FLAG);
        IOUtil.writeUTF(dataStream, myTypeString);
      }
      if (myUserString != null) {
        assert readFlag(HAS_USER_STRING_FLAG);
        IOUtil.writeUTF(dataStream, myUserString);
      }
  }

  @NotNull
  public static JSImplicitElementStructureImpl deserialize(DataInput dataStream) throws IOException {
      // The parent of the stored qualified name becomes the namespace and its last part the name.
      JSQualifiedNameImpl name = JSQualifiedNameImpl.deserialize(dataStream);
      assert name != null;

      int flags = DataInputOutputUtil.readINT(dataStream);
      // Flags are decoded before the strings so that only the strings actually written are read.
      boolean hasType = IntFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, HAS_TYPE_STRING_FLAG, flags);
      String typeString = hasType ? IOUtil.readUTF(dataStream) : null;
      boolean hasUserString = IntFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, HAS_USER_STRING_FLAG, flags);
      String userString = hasUserString ? IOUtil.readUTF(dataStream) : null;

    //noinspection ConstantConditions
      JSImplicitElement.Type type = IntFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, TYPE_FLAG, flags);
      // Only the Function type has more data after the strings: its parameter list, read next so
      // the function structure can be built with it.
      if (type != JSImplicitElement.Type.Function) {
        return new JSImplicitElementStructureImpl(flags, name.getName(), name.getParent(), typeString, userString);
      }
      else {
        List<JSImplicitParameterStructure> parameters = JSImplicitFunctionStructureImpl.deserializeParameters(dataStream);
        return new JSImplicitFunctionStructureImpl(flags, name.getName(), name.getParent(), typeString, userString, parameters);
      }
  }

  @NotNull
  public JSImplicitElement.Type getType() {
    return readFlag(TYPE_FLAG);
  }

  @NotNull
  @Override
  public JSContext getJSContext() {
    return readFlag(JS_CONTEXT_FLAG);
  }

  @NotNull
  @Override
  public JSAttributeList.AccessType getAccessType() {
    return readFlag(ACCESS_TYPE_FLAG);
  }

  public boolean hasMinorImportance() {
    return readFlag(PROPERTIES_FLAG).contains(JSImplicitElement.Property.MinorImportance);
  }

  @Override
  public boolean isDeprecated() {
    return readFlag(DEPRECATED_FLAG);
  }

  @Nullable
  public String getTypeString() {
    return myTypeString;
  }

  public boolean isConst() {
    return readFlag(PROPERTIES_FLAG).contains(JSImplicitElement.Property.Constant);
  }

  @NotNull
  public JSImplicitElementImpl.Builder toBuilder() {
    // fillBuilder copies all five fields, flags included, over the builder's initial state;
    // subclasses can override it to copy extra state.
    JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(myName, null);
    fillBuilder(builder);
    return builder;
  }

  protected void fillBuilder(@NotNull JSImplicitElementImpl.Builder builder) {
    builder.setName(myName)
      .setNamespace(myNamespace)
      .setFlags(myFlags)
      .setTypeString(myTypeString)
      .setUserString(myUserString);
  }

  @NotNull
  @Override
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    // The interface flag is checked first, so if both flags were set the result would be
    // INTERFACE.
    return
      readFlag(IS_INTERFACE_FLAG) ? JSElementBase.ClassOrInterface.INTERFACE :
        readFlag(IS_CLASS_FLAG) ? JSElementBase.ClassOrInterface.CLASS :
          JSElementBase.ClassOrInterface.NONE;
  }

  @NotNull
  @Override
  public JSNamespace getJSNamespace() {
    return JSNamedTypeFactory.buildJSNamespace(this);
  }

  @Override
  public boolean hasJSDoc() {
    return readFlag(HAS_JSDOC_FLAG);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing exact classes means a function structure never equals a plain one, even with
    // identical fields.
    if (o == null || getClass() != o.getClass()) return false;

    JSImplicitElementStructureImpl structure = (JSImplicitElementStructureImpl)o;

    if (myFlags != structure.myFlags) return false;
    if (!myName.equals(structure.myName)) return false;
    if (myNamespace != null ? !myNamespace.equals(structure.myNamespace) : structure.myNamespace != null) return false;
    if (myTypeString != null ? !myTypeString.equals(structure.myTypeString) : structure.myTypeString != null) return false;
    if (myUserString != null ? !myUserString.equals(structure.myUserString) : structure.myUserString != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same five fields as equals with the usual factor of 31, so equal structures
    // hash alike.
    int result = myFlags;
    result = 31 * result + myName.hashCode();
    result = 31 * result + (myNamespace != null ? myNamespace.hashCode() : 0);
    result = 31 * result + (myTypeString != null ? myTypeString.hashCode() : 0);
    result = 31 * result + (myUserString != null ? myUserString.hashCode() : 0);
    return result;
  }

  @NotNull
  @Override
  public JSIndexableImplicitElement toImplicitElement(@Nullable PsiElement provider) {
    // Each call wraps this structure and the given provider in a new element.
    return new JSImplicitElementImpl(this, provider);
  }
}
