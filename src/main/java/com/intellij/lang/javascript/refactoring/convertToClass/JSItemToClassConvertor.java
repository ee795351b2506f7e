/*
 * Turns what one JSItemToClassDataProcessor gathered into class source and then clears the old
 * definitions. process builds the class text from the constructor, the super reference and the
 * members, and parses it with the constructor as context. It then turns each child processor into
 * a class expression that replaces that child's function in place. Last, it removes this class's
 * member definitions and inheritance assignments. The text is built before any removal because it
 * copies the bodies of functions found inside the definitions being removed. getClazz stays null
 * until process has run.
 */
package com.intellij.lang.javascript.refactoring.convertToClass;

import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes the class for a constructor function from what its data processor gathered: the
 * function's body becomes the constructor (a call of the super constructor becomes
 * {@code super(...)}), prototype methods and accessors become class members, and the statements
 * that defined them are removed. Nested constructors get class expressions of their own, other
 * functions stored in the constructor's properties become static methods.
 */
public class JSItemToClassConvertor {
  @NotNull private final JSItemToClassDataProcessor myProcessor;
  private JSClass myClazz;

  public JSItemToClassConvertor(@NotNull JSItemToClassDataProcessor processor) {
    myProcessor = processor;
  }

  /**
   * Builds the class and removes the old definitions of its members.
   *
   * @param usageElements the usages the refactoring changes; of them, those that could not be
   *                      converted are returned
   */
  @NotNull
  public Collection<UsageInfo> process(@NotNull List<PsiElement> usageElements) {
    JSFunction constructor = myProcessor.getConstructor();
    String name = getClassName(constructor);
    // The class is parsed from text, so member bodies and parameters are carried over as their
    // source text.
    myClazz = JSPsiElementFactory.createJSClass(buildClassText(name), constructor);

    for (Map.Entry<String, JSItemToClassDataProcessor> entry : myProcessor.getChildConvertors().entrySet()) {
      convertNested(entry.getKey(), entry.getValue());
    }
    removeOldDefinitions();

    // Example: usage elements a, b and not-converted usages of b and c give back only b; the set
    // makes each lookup constant time.
    Set<PsiElement> changed = new HashSet<>(usageElements);
    return ContainerUtil.filter(myProcessor.getConversionResults().getNotConvertedWithoutDuplicates(),
                                info -> info.getElement() != null && changed.contains(info.getElement()));
  }

  @NotNull
  public JSClass getClazz() {
    return myClazz;
  }

  /**
   * A nested constructor stays where it is assigned, as a class expression.
   */
  private static void convertNested(@NotNull String name, @NotNull JSItemToClassDataProcessor processor) {
    JSItemToClassConvertor nested = new JSItemToClassConvertor(processor);
    JSFunction function = processor.getConstructor();
    // Built before removeOldDefinitions for the same reason as in process: the member bodies live
    // inside the definitions it removes.
    String text = nested.buildClassText(name);
    JSExpression classExpression = JSPsiElementFactory.createJSExpression(text, function);
    nested.removeOldDefinitions();
    // Replaces the function only if it is still in the tree after the removals.
    if (function.isValid()) function.replace(classExpression);
  }

  private void removeOldDefinitions() {
    // Several members can share one definition (every property of a prototype literal, or the
    // getter and setter of one defineProperty call); the set removes each expression once, and
    // isValid skips any that have left the tree.
    Set<JSExpression> removed = new HashSet<>();
    for (JSItemToClassDataProcessor.Member member : myProcessor.getMembers()) {
      if (removed.add(member.definition) && member.definition.isValid()) {
        JSConvertToClassProcessor.removeExpression(null, member.definition);
      }
    }
    // The same set is shared, so an expression that is both a member definition and an inheritance
    // assignment is removed only once.
    for (JSExpression assignment : myProcessor.getInheritanceBuilder().getInheritanceAssignments()) {
      if (removed.add(assignment) && assignment.isValid()) {
        JSConvertToClassProcessor.removeExpression(null, assignment);
      }
    }
  }

  @NotNull
  private static String getClassName(@NotNull JSFunction constructor) {
    String name = constructor.getName();
    // The class name comes from the function, then from a variable holding it, then from the fixed
    // default.
    if (name == null && constructor.getParent() instanceof JSVariable) name = ((JSVariable)constructor.getParent()).getName();
    return name != null ? name : "Converted";
  }

  @NotNull
  private String buildClassText(@NotNull String name) {
    JSFunction constructor = myProcessor.getConstructor();
    JSReferenceExpression superReference = myProcessor.getInheritanceBuilder().getSuperReference();
    StringBuilder text = new StringBuilder("class ").append(name);
    // The super reference's text is copied as written, e.g. " extends ns.Base".
    if (superReference != null) text.append(" extends ").append(superReference.getText());
    text.append(" {\n");

    String constructorBody = buildConstructorBody(constructor, superReference);
    JSParameterList parameters = constructor.getParameterList();
    // The constructor is written only when it has a body or parameters, so function A() {} with no
    // super gives an empty class; a derived class always has a body, at least super().
    if (!constructorBody.isEmpty() || parameters != null && parameters.getParameters().length > 0) {
      text.append("constructor").append(parameters != null ? parameters.getText() : "()").append(" {\n")
        .append(constructorBody).append("}\n");
    }

    for (JSItemToClassDataProcessor.Member member : myProcessor.getMembers()) {
      JSFunction function = member.function;
      JSAttributeList attributeList = function.getAttributeList();
      // Prefixes follow class syntax order: static, async, then get or set or the generator star;
      // an async generator method comes out as "async *m(...) {...}".
      if (member.kind == JSItemToClassDataProcessor.Member.Kind.STATIC_METHOD) text.append("static ");
      if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.ASYNC)) text.append("async ");
      if (member.kind == JSItemToClassDataProcessor.Member.Kind.GETTER) text.append("get ");
      else if (member.kind == JSItemToClassDataProcessor.Member.Kind.SETTER) text.append("set ");
      else if (function.isGenerator()) text.append("*");
      text.append(member.name);
      JSParameterList memberParameters = function.getParameterList();
      // A missing parameter list or body is written as () or {}.
      text.append(memberParameters != null ? memberParameters.getText() : "()");
      JSBlockStatement block = function.getBlock();
      text.append(" ").append(block != null ? block.getText() : "{}").append("\n");
    }
    text.append("}");
    return text.toString();
  }

  /**
   * The statements of the constructor function; {@code Super.call(this, args)} becomes
   * {@code super(args)}, and a derived class without such a call gets {@code super()} first.
   */
  @NotNull
  private static String buildConstructorBody(@NotNull JSFunction constructor, @Nullable JSReferenceExpression superReference) {
    JSBlockStatement block = constructor.getBlock();
    // Without a block, only a derived class needs a body: the bare super().
    if (block == null) return superReference != null ? "super();\n" : "";
    String body = block.getText();
    // Strips the block's outer braces.
    body = body.substring(1, body.length() - 1);
    // Whitespace-only bodies give "", so a class with no super keeps no empty constructor.
    if (superReference == null) return body.trim().isEmpty() ? "" : body.trim() + "\n";

    String superName = superReference.getText();
    List<String> replacements = new ArrayList<>();
    // Walks every call in the block, nested ones included. A call matches only when it is
    // Base.call(this, ...), with Base's text equal to the super reference's text, standing as its
    // own statement; Base.call(this, a, b); becomes super(a, b); and the semicolon is kept.
    for (JSCallExpression call : SyntaxTraverser.psiTraverser(block).filter(JSCallExpression.class)) {
      JSExpression callee = call.getMethodExpression();
      JSExpression[] arguments = call.getArguments();
      if (callee instanceof JSReferenceExpression && "call".equals(((JSReferenceExpression)callee).getReferenceName()) &&
          ((JSReferenceExpression)callee).getQualifier() != null && superName.equals(((JSReferenceExpression)callee).getQualifier().getText()) &&
          arguments.length > 0 && arguments[0] instanceof JSThisExpression && call.getParent() instanceof JSExpressionStatement) {
        StringBuilder superCall = new StringBuilder("super(");
        for (int i = 1; i < arguments.length; i++) {
          if (i > 1) superCall.append(", ");
          superCall.append(arguments[i].getText());
        }
        // Stored in pairs, the call text then its replacement, so the loop below steps by two.
        replacements.add(call.getText());
        replacements.add(superCall.append(")").toString());
      }
    }
    // With no matching call, super() is put first, since a derived constructor must call super
    // before using this.
    if (replacements.isEmpty()) return "super();\n" + body.trim() + "\n";
    for (int i = 0; i < replacements.size(); i += 2) {
      // String.replace changes every occurrence of the call's text in the body.
      body = body.replace(replacements.get(i), replacements.get(i + 1));
    }
    return body.trim() + "\n";
  }
}
