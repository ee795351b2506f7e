/*
 * Parses ActionScript texts with the host and checks the resulting trees. The cases are: the
 * declarations in a package with a class, plus a namespace and an interface outside it; the errors
 * for a variable and a function body in an interface; the argument list of a call after an E4X
 * filter; and where a conditional-compile block inside another block ends. errors collects the
 * descriptions of all error elements in a tree. dump prints the AST one node per line, indented by
 * depth and with the text of each leaf, and serves as the message of assertions so that a failure
 * shows the whole tree.
 */
package com.intellij.lang.actionscript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.actionscript.psi.impl.ActionScriptFunctionImpl;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.AccessType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.ModifierType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSIncludeDirective;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSUseNamespaceDirective;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActionScriptParsingTest {
  @Test
  void aPackageWithAClassAndAnInterfaceParsesIntoTheActionScriptDeclarations() throws Exception {
    // One text covers imports, use namespace and include directives, metadata, fields with each
    // access kind and a custom namespace, a constructor, a rest parameter, a getter and setter
    // pair, a native function, and conditional compilation on a function and on a block, while the
    // namespace and the interface sit outside the package.
    String text = """
      package a.b {
        import flash.display.Sprite;
        import flash.events.*;
        use namespace mx_internal;
        include "x.as";

        [Event(name="change", type="flash.events.Event")]
        [Bindable]
        public dynamic class A extends Sprite implements I, J {
          private var x:int = 1;
          public static const C:String = "c";
          mx_internal var y:Number;
          internal var z:Object;
          public function A() { super(); [x, 2].length; }
          override protected function f(a:int, ...rest):void { var s:String = a as String; }
          public function get v():int { return x; }
          public function set v(value:int):void { x = value; }
          public final native function n():void;
          CONFIG::release
          public function r():void { CONFIG::debug { trace(x); } }
        }
      }
      public namespace mx_internal = "http://example.org/internal";
      interface I extends IEventDispatcher {
        function m(a:int):void;
        function get p():String;
      }
      """;
    PsiFile file = HostExample.loaded().parse("A.as", text);
    // The parse must contain no error elements at all.
    assertEquals(List.of(), errors(file), dump(file.getNode(), ""));

    JSPackageStatement pkg = PsiTreeUtil.findChildOfType(file, JSPackageStatement.class);
    assertNotNull(pkg, dump(file.getNode(), ""));
    assertEquals("a.b", pkg.getQualifiedName());
    // Import texts are kept as written, the wildcard included.
    assertEquals(List.of("flash.display.Sprite", "flash.events.*"),
                 PsiTreeUtil.findChildrenOfType(pkg, JSImportStatement.class).stream().map(JSImportStatement::getImportText).toList());
    assertEquals("mx_internal", PsiTreeUtil.findChildOfType(pkg, JSUseNamespaceDirective.class).getNamespaceToBeUsed());
    assertEquals("x.as", PsiTreeUtil.findChildOfType(pkg, JSIncludeDirective.class).getIncludeText());

    List<JSClass> classes = new ArrayList<>(PsiTreeUtil.findChildrenOfType(file, JSClass.class));
    assertEquals(2, classes.size());
    JSClass a = classes.get(0);
    assertEquals("A", a.getName());
    assertFalse(a.isInterface());
    assertArrayEquals(new String[]{"Sprite"}, a.getExtendsList().getReferenceTexts());
    assertArrayEquals(new String[]{"I", "J"}, a.getImplementsList().getReferenceTexts());
    JSAttributeList classAttributes = a.getAttributeList();
    assertEquals(AccessType.PUBLIC, classAttributes.getAccessType());
    assertTrue(classAttributes.hasModifier(ModifierType.DYNAMIC));
    // The metadata blocks before the class belong to its attribute list, in source order.
    assertEquals(List.of("Event", "Bindable"), Arrays.stream(classAttributes.getAttributes()).map(JSAttribute::getName).toList());
    // getValueByName reads the name="change" pair inside the Event metadata.
    assertEquals("change", classAttributes.findAttributeByName("Event").getValueByName("name").getSimpleValue());

    JSVariable[] fields = a.getFields();
    // Fields come in declaration order, and each type is the text after the colon.
    assertEquals(List.of("x", "C", "y", "z"), Arrays.stream(fields).map(JSVariable::getName).toList());
    assertEquals(List.of("int", "String", "Number", "Object"), Arrays.stream(fields).map(JSVariable::getTypeString).toList());
    assertEquals(AccessType.PRIVATE, fields[0].getAttributeList().getAccessType());
    assertTrue(fields[1].getAttributeList().hasModifier(ModifierType.STATIC));
    assertTrue(fields[1].isConst());
    // mx_internal in front of y is read as the field's namespace, not as an access keyword.
    assertEquals("mx_internal", fields[2].getAttributeList().getNamespace());
    // z is declared internal, which maps to PACKAGE_LOCAL.
    assertEquals(AccessType.PACKAGE_LOCAL, fields[3].getAttributeList().getAccessType());

    JSFunction[] functions = a.getFunctions();
    // The getter and the setter both count, so v appears twice, and the native n counts as a
    // function although it has no body.
    assertEquals(List.of("A", "f", "v", "v", "n", "r"), Arrays.stream(functions).map(JSFunction::getName).toList());
    // The first function, named like the class, must be the ActionScript implementation and the
    // same object that getConstructor returns.
    assertTrue(functions[0] instanceof ActionScriptFunctionImpl);
    assertSame(functions[0], a.getConstructor());
    JSFunction f = functions[1];
    assertTrue(f.getAttributeList().hasModifier(ModifierType.OVERRIDE));
    assertEquals(AccessType.PROTECTED, f.getAttributeList().getAccessType());
    // Only the second parameter, ...rest, is a rest parameter.
    assertEquals(List.of(false, true), Arrays.stream(f.getParameters()).map(p -> ((JSParameterItem)p).isRest()).toList());
    List<JSVariable> variablesOfF = new ArrayList<>(PsiTreeUtil.findChildrenOfType(f, JSVariable.class));
    // The parameters a and rest and the local s are all variables inside f, and s, declared in the
    // body, carries the local-variable element type.
    assertEquals(List.of("a", "rest", "s"), variablesOfF.stream().map(JSVariable::getName).toList());
    assertEquals(ActionScriptElementTypes.LOCAL_VARIABLE, variablesOfF.get(2).getNode().getElementType());
    assertEquals(JSFunction.FunctionKind.GETTER, functions[2].getKind());
    assertEquals(JSFunction.FunctionKind.SETTER, functions[3].getKind());
    assertTrue(functions[4].getAttributeList().hasModifier(ModifierType.NATIVE));
    assertTrue(functions[4].getAttributeList().hasModifier(ModifierType.FINAL));
    // The native function ends with a semicolon and has no body, while the setter has exactly one.
    assertEquals(0, functions[4].getBody().length);
    assertEquals(1, functions[3].getBody().length);
    // The CONFIG::release reference on the line before r belongs to r's attribute list.
    assertEquals("CONFIG::release", functions[5].getAttributeList().getConditionalCompileVariableReference().getExpression().getText());
    // With strict set to true the function itself isn't returned, so the first block found is r's
    // body, and the block inside it, CONFIG::debug, must have the conditional-compile block type.
    JSBlockStatement debugBlock = PsiTreeUtil.findChildOfType(functions[5], JSBlockStatement.class, true);
    assertEquals(ActionScriptElementTypes.CONDITIONAL_COMPILE_BLOCK_STATEMENT,
                 PsiTreeUtil.findChildOfType(debugBlock, JSBlockStatement.class).getNode().getElementType());

    // The namespace declared outside the package carries the name that the use directive and field
    // y refer to.
    assertEquals("mx_internal", PsiTreeUtil.findChildOfType(file, JSNamespaceDeclaration.class).getName());

    JSClass i = classes.get(1);
    assertTrue(i.isInterface());
    // An interface's parent interfaces are held in its extends list.
    assertArrayEquals(new String[]{"IEventDispatcher"}, i.getExtendsList().getReferenceTexts());
    assertEquals(List.of("m", "p"), Arrays.stream(i.getFunctions()).map(JSFunction::getName).toList());
    // The interface's get p is kept as a getter even though it has no body.
    assertEquals(JSFunction.FunctionKind.GETTER, i.getFunctions()[1].getKind());
  }

  @Test
  void anInterfaceHoldsNeitherVariablesNorFunctionBodiesAndAClassAfterItDoes() throws Exception {
    // The variable and the function body in the interface are errors, while the same members in
    // the class that follows are not, which shows that parsing recovers after the interface.
    String text = """
      interface K {
        var a:int;
        function m():void { }
      }
      class C {
        var b:int;
        function g():void { }
      }
      """;
    PsiFile file = HostExample.loaded().parse("K.as", text);
    // There must be exactly these two errors, in this order, and none from class C.
    assertEquals(List.of("An interface cannot declare variables", "A function declared in an interface cannot have a body"),
                 errors(file), dump(file.getNode(), ""));
    JSClass c = PsiTreeUtil.findChildrenOfType(file, JSClass.class).stream().filter(cl -> "C".equals(cl.getName())).findFirst().orElseThrow();
    // g in class C keeps its one body.
    assertEquals(1, c.getFunctions()[0].getBody().length);
  }

  @Test
  void aCallAfterAnE4XFilterHasAPlainArgumentList() throws Exception {
    // x.(a == 1) is an E4X filter over x, and foo(b), called on its result, must get an ordinary
    // argument list.
    PsiFile file = HostExample.loaded().parse("A.as", "x.(a == 1).foo(b);\n");
    JSCallExpression call = (JSCallExpression)PsiTreeUtil.findChildOfType(file, JSExpressionStatement.class).getExpression();
    assertEquals("x.(a == 1).foo(b)", call.getText());
    // The check is on the element type, not merely on the text.
    assertEquals(JSElementTypes.ARGUMENT_LIST, call.getArgumentList().getNode().getElementType(), dump(file.getNode(), ""));
  }

  @Test
  void aConditionalBlockInsideABlockEndsAtItsOwnBrace() throws Exception {
    // The conditional block sits inside an if block, and a declaration follows it in that same
    // block.
    PsiFile file = HostExample.loaded().parse("A.as", """
      function r(c:Boolean):void {
        if (c) {
          CONFIG::debug { trace(1); }
          var after:int = 1;
        }
      }
      """);
    // Neither the conditional block nor the var after it may produce an error element.
    assertEquals(List.of(), errors(file), dump(file.getNode(), ""));
    PsiElement block = PsiTreeUtil.findChildrenOfType(file, JSBlockStatement.class).stream()
      .filter(b -> b.getNode().getElementType() == ActionScriptElementTypes.CONDITIONAL_COMPILE_BLOCK_STATEMENT).findFirst().orElseThrow();
    // Its text must end at its own closing brace, which shows that the var statement after it
    // wasn't pulled into it.
    assertEquals("CONFIG::debug { trace(1); }", block.getText(), dump(file.getNode(), ""));
  }

  /**
   * Descriptions come in tree order, and an empty list means the parse found no errors.
   */
  private static List<String> errors(PsiElement element) {
    List<String> result = new ArrayList<>();
    for (PsiErrorElement error : PsiTreeUtil.findChildrenOfType(element, PsiErrorElement.class)) {
      result.add(error.getErrorDescription());
    }
    return result;
  }

  private static String dump(ASTNode node, String indent) {
    StringBuilder result = new StringBuilder(indent).append(node.getElementType());
    // Only leaves have their text printed, so each piece of source appears once in the dump.
    if (node.getFirstChildNode() == null) result.append(" '").append(node.getText()).append("'");
    result.append('\n');
    // Each child is printed two spaces deeper than its parent.
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      result.append(dump(child, indent + "  "));
    }
    return result.toString();
  }
}
