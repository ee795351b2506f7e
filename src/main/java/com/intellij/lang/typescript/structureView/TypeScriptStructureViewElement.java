/*
 * Defines the structure-view tree node for TypeScript PSI elements. It decides which children are
 * skipped, collects the remaining children into an insertion-ordered multimap keyed by name, and
 * wraps each one in a new node of the same class. Constructors also contribute their
 * field-declaring parameters as members. Inherited members are gathered only for interface classes
 * outside minified files. Labels come from TypeScriptStructureItemPresentation.
 */
package com.intellij.lang.typescript.structureView;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterfaceClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.structureView.JSStructureItemPresentation;
import com.intellij.lang.javascript.structureView.JSStructureViewElementBase;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptStructureViewElement extends JSStructureViewElementBase {

  public TypeScriptStructureViewElement(PsiElement element) {
    this(element, null);
  }

  public TypeScriptStructureViewElement(PsiElement element, ItemPresentation presentableElement) {
    // The node is backed by a single-element list holding only its own PSI element.
    super(element, Collections.singletonList(element), presentableElement);
  }

  @NotNull
  @Override
  public JSStructureItemPresentation createPresentation() {
    return new TypeScriptStructureItemPresentation(this);
  }

  @Override
  protected boolean shouldSkipProcess(@Nullable PsiElement element) {
    // Decorators, import statements, definition expressions and every type node except object type
    // literals are left out of the tree. An object type literal stays, so its members can still be
    // listed.
    return super.shouldSkipProcess(element) ||
           element instanceof ES6Decorator
           || element instanceof TypeScriptImportStatement
           || element instanceof JSDefinitionExpression
           || element instanceof TypeScriptType && !(element instanceof TypeScriptObjectType);
  }

  @NotNull
  @Override
  public List<StructureViewTreeElement> getOwnChildren() {
    // A linked MultiMap keeps children in the order they were added and groups elements that share
    // a name under one key.
    final MultiMap<String, PsiElement> map = MultiMap.createLinked();
    // The callback returns true after each element so collection continues, and each element goes
    // through the overridden addElement below.
    fillChildrenElement(myElements, map, element -> getPsiOrStubChildren(element), (element, name) -> {
      addElement(map, element, name);
      return true;
    }, false);
    // Every collected element, including duplicates under one name, becomes its own child node.
    return ContainerUtil.map(map.values(), element -> new TypeScriptStructureViewElement(element));
  }

  @Override
  protected void addElement(@NotNull MultiMap<String, PsiElement> map, @NotNull PsiElement element, @Nullable String name) {
    // constructor parameters that declare fields are listed as members too
    if (element instanceof TypeScriptFunction && ((TypeScriptFunction)element).isConstructor()) {
      // Field parameters are added before the constructor itself, so they come ahead of it in the
      // linked map's order.
      for (JSParameter parameter : ((TypeScriptFunction)element).getParameterVariables()) {
        if (TypeScriptPsiUtil.isFieldParameter(parameter)) {
          super.addElement(map, parameter, parameter.getName());
        }
      }
    }
    super.addElement(map, element, name);
  }

  @NotNull
  @Override
  public List<StructureViewTreeElement> getInherited() {
    final PsiElement element = getValue();
    // An invalid element returns an empty list before its containing file is read.
    if (!element.isValid()) {
      return Collections.emptyList();
    }
    PsiFile psiFile = element.getContainingFile();
    // Minified files and anything that is not a class get no inherited members.
    if (psiFile instanceof JSFile && ((JSFile)psiFile).isMinified()) return ContainerUtil.emptyList();
    if (!(element instanceof TypeScriptInterfaceClass)) return ContainerUtil.emptyList();
    List<StructureViewTreeElement> superElements =
      getInheritedForClass(((JSClass)element), superClass -> new TypeScriptStructureViewElement(superClass));
    // The inherited nodes are copied into a new ArrayList before being returned.
    return new ArrayList<>(superElements);
  }
}
