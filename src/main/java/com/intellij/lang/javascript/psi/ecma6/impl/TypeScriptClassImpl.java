package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.TypeScriptClassStub;
import com.intellij.lang.javascript.types.TypeScriptClassElementType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import icons.JavaScriptPsiIcons;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A TypeScript class declaration. Besides the members of its body it knows its constructor
 * overloads, the parameters of the constructor that declare fields ({@code constructor(private x)})
 * and the constructors it inherits when it declares none.
 */
public class TypeScriptClassImpl extends TypeScriptClassBase<TypeScriptClassStub> implements TypeScriptClass {
  /**
   * The constructors are the functions of this name found among the class's functions.
   */
  private static final String CONSTRUCTOR_NAME = "constructor";

  public TypeScriptClassImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public TypeScriptClassImpl(@NotNull final TypeScriptClassStub stub, @NotNull final TypeScriptClassElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public boolean isInterface() {
    return false;
  }

  @Override
  @NotNull
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    return JSElementBase.ClassOrInterface.CLASS;
  }

  /**
   * The constructor declarations (overloads) and the implementation, in the order written.
   */
  @Override
  @NotNull
  public TypeScriptFunction[] getConstructors() {
    return findFunctionsByNameAndKind(CONSTRUCTOR_NAME, null);
  }

  /**
   * The implementation of the constructor, or its only declaration.
   */
  @Override
  @Nullable
  public JSFunction getConstructor() {
    final TypeScriptFunction[] constructors = getConstructors();
    for (TypeScriptFunction constructor : constructors) {
      // The first constructor that has a body is the one taken.
      if (constructor.getBlock() != null) return constructor;
    }
    // With no body on any constructor, the first declaration is returned; with no constructor at
    // all, null.
    return constructors.length > 0 ? constructors[0] : null;
  }

  /**
   * The constructors a class without its own inherits: those of the nearest super class that
   * declares any.
   */
  @Override
  @NotNull
  public Collection<JSFunction> getIndirectSuperConstructors() {
    // Guards against a cycle in the super chain, which would otherwise loop forever.
    final Set<JSClass> visited = new HashSet<>();
    JSClass[] supers = getSuperClasses();
    while (supers.length > 0) {
      // Only the first super class is followed at each step; any others are ignored.
      final JSClass superClass = supers[0];
      // A class seen before means a cycle, so the search stops and yields no constructors.
      if (!visited.add(superClass)) break;
      if (superClass instanceof TypeScriptClass) {
        final TypeScriptFunction[] constructors = ((TypeScriptClass)superClass).getConstructors();
        // A TypeScript super class gives all of its constructor declarations, not only the
        // implementation.
        if (constructors.length > 0) return Arrays.asList(constructors);
      }
      else {
        // Any other super class gives its single constructor.
        final JSFunction constructor = superClass.getConstructor();
        if (constructor != null) return Collections.singletonList(constructor);
      }
      // This super class declares none, so the search moves on to its own super classes.
      supers = superClass.getSuperClasses();
    }
    return Collections.emptyList();
  }

  /**
   * The constructor parameter of the name that also declares a field: one with an access modifier
   * or {@code readonly}.
   */
  @Override
  @Nullable
  public JSParameter findFieldParameterByName(@NotNull final String name) {
    // Overload declarations are searched as well, and the first matching parameter in written
    // order wins.
    for (TypeScriptFunction constructor : getConstructors()) {
      for (JSParameter parameter : constructor.getParameterVariables()) {
        if (name.equals(parameter.getName()) && isFieldParameter(parameter)) return parameter;
      }
    }
    return null;
  }

  /**
   * The functions and fields of the body, then the constructor parameters that declare fields.
   */
  @Override
  @NotNull
  public Iterable<? extends JSElement> getMembers() {
    final List<JSElement> members = new ArrayList<>();
    // Body members come first, and the field-declaring parameters are appended after them.
    for (JSElement member : super.getMembers()) {
      members.add(member);
    }
    // Parameters from every constructor, overloads included, are added, so the same name may
    // appear more than once.
    for (TypeScriptFunction constructor : getConstructors()) {
      for (JSParameter parameter : constructor.getParameterVariables()) {
        if (isFieldParameter(parameter)) members.add(parameter);
      }
    }
    return members;
  }

  private static boolean isFieldParameter(@NotNull final JSParameter parameter) {
    final JSAttributeList attributeList = parameter.getAttributeList();
    // A parameter without an attribute list has no modifiers and so declares no field.
    return attributeList != null &&
           (attributeList.getExplicitAccessType() != null || attributeList.hasModifier(JSAttributeList.ModifierType.READONLY));
  }

  @Override
  @NotNull
  protected Icon getBaseIcon() {
    return JavaScriptPsiIcons.Classes.TypeScriptClass;
  }
}
