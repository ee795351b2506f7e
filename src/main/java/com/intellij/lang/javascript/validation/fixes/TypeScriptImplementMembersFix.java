/*
 * The chooser variant of member implementation: the base fix supplies the elements the user
 * picked, and invoke passes the named ones with the anchor found for the editor to
 * implementMembersForMemberOwner. buildFunctionText produces the text for functions: the signature
 * from TypeScriptImplementMemberUtil followed by ";" for an abstract member or by a default body.
 * Other element kinds are left to the base class.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.ecmascript6.TypeScriptMemberInfo;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.MultiMap;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements chosen members of the interfaces (or the expected type of an object literal) in a
 * TypeScript class or literal, as abstract members when asked to.
 *
 * @param <T> the kind of members chosen
 */
public class TypeScriptImplementMembersFix<T extends JSElement> extends BaseCreateMembersFix<T> {
  /**
   * Chooses abstract members: the text ends with ";" instead of a body, and the flag is passed on
   * to the implementing call.
   */
  private final boolean myImplementAbstract;

  public TypeScriptImplementMembersFix(@NotNull PsiElement memberOwner, boolean implementAbstract) {
    super(memberOwner);
    myImplementAbstract = implementAbstract;
  }

  @NotNull
  @Override
  public String getName() {
    return myImplementAbstract ? "Implement members as abstract" : "Implement members";
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    // Called before the anchor is read below; the anchor decides where the new members are
    // inserted.
    evalAnchor(editor, file);
    final Set<JSNamedElement> members = new LinkedHashSet<>();
    for (T element : getElementsToProcess()) {
      if (element instanceof JSNamedElement) members.add((JSNamedElement)element);
    }
    // Without an anchor a null node is passed.
    final ASTNode anchorNode = anchor != null ? anchor.getNode() : null;
    TypeScriptImplementMemberUtil.implementMembersForMemberOwner(myJsClass, members, anchorNode, myImplementAbstract);
  }

  @Nullable
  @Override
  public String buildFunctionText(T element, @Nullable MultiMap<String, String> types) {
    // Only functions get a TypeScript signature here; everything else is built by the base fix.
    if (!(element instanceof JSFunction)) return super.buildFunctionText(element, types);
    final JSFunction function = (JSFunction)element;
    final String name = function.getName();
    // A function with no name cannot be implemented, so no text is built.
    if (name == null) return null;
    final TypeScriptMemberInfo info = TypeScriptMemberInfo.create(null, function);
    final JSClass owner = JSResolveUtil.getClassOfContext(function);
    // Maps the member to the class that declares it, or is empty when the function lies in no
    // class.
    final Map<TypeScriptMemberInfo, JSClass> members = owner != null ? Collections.singletonMap(info, owner) : Collections.emptyMap();
    final StringBuilder text = TypeScriptImplementMemberUtil.buildSignatureText(info, myJsClass, name, members, myImplementAbstract);
    if (text == null) return null;
    // An abstract member is only its signature ended by ";".
    if (myImplementAbstract) return text.append(';').toString();
    text.append(" {");
    TypeScriptImplementMemberUtil.appendDefaultMethodBody(myJsClass, function.getReturnType(), text, name);
    // The default body comes between the opening brace and a closing brace on its own line.
    return text.append("\n}").toString();
  }
}
