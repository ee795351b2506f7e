/*
 * Tests the React component conversions and the templates they build from. convert parses a file,
 * puts the caret in an editor over the same text, and finds the intention among the registered
 * intention actions. It then checks that the intention is available and runs it. expand and
 * expandFile call the template expansion directly, with properties given as alternating names and
 * values.
 */
package com.intellij.lang.javascript.refactoring.react;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.refactoring.react.extractComponent.ReactExtractComponentHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The React component conversions build the new component from the code templates "React Class Component.jsx",
 * "React Functional Component.jsx" and their typed forms ".tsx"; the results are compared with their layout
 * collapsed to single spaces.
 */
class ReactComponentTemplatesTest {
  @Test
  void aClassComponentBecomesAFunctionComponent() throws Exception {
    // The class becomes a function taking props, and this.props.name becomes props.name.
    // defaultProps stays a separate assignment, and Component leaves the import.
    assertEquals("import React from 'react'; function Hello(props) { return <div>Hello {props.name}</div>; } " +
                 "Hello.defaultProps = {name: 'you'};",
                 convert(ReactClassToFunctionalComponentIntention.class, "a.jsx", """
                   import React, {Component} from 'react';

                   class Hello extends Component {
                     render() {
                       return <div>Hello {this.props.name}</div>;
                     }
                   }
                   Hello.defaultProps = {name: 'you'};
                   """, "Hello extends"));
  }

  @Test
  void aFunctionComponentBecomesAnUntypedClassComponentWithItsDefaults() throws Exception {
    // The destructured default name = 'you' becomes static defaultProps. The destructuring moves
    // into render as a let taken from this.props.
    assertEquals("import React, {Component} from 'react'; class Hello extends Component { " +
                 "static defaultProps = {name: 'you'}; render() { let {name } = this.props; return <div>Hello {name}</div>; } }",
                 convert(ReactFunctionalToClassComponentIntention.class, "a.jsx", """
                   import React, {Component} from 'react';

                   function Hello({name = 'you'}) {
                     return <div>Hello {name}</div>;
                   }
                   """, "Hello("));
  }

  @Test
  void aTypeScriptComponentWithoutPropsExtendsComponentAlone() throws Exception {
    // No import is added to the file, and without parameters Component takes no props type
    // argument.
    assertEquals("class Hello extends Component { render() { return <hr/>; } }",
                 convert(ReactFunctionalToClassComponentIntention.class, "a.tsx", """
                   function Hello() {
                     return <hr/>;
                   }
                   """, "Hello("));
  }

  @Test
  void theClassTemplateTakesThePropTypesDefaultsAndBodyThatAreGiven() throws Exception {
    HostExample host = HostExample.loaded();
    // An empty JavaScript file serves only as the context that the template is expanded in.
    PsiFile context = host.parse("a.js", "");
    assertEquals("class Hello extends Component { static propTypes = {name: PropTypes.string}; static defaultProps = {name: 'you'}; " +
                 "render() { return <b>{this.props.name}</b>; } }",
                 expand(context, JSClass.class, "React Class Component.jsx", "NAME", "Hello", "PROP_TYPES", "{name: PropTypes.string}",
                        "DEFAULT_PROPS", "{name: 'you'}", "COMPONENT_BODY", "<b>{this.props.name}</b>"));
    // Leaving out PROP_TYPES, DEFAULT_PROPS and COMPONENT_BODY drops both static fields, and
    // render returns null.
    assertEquals("class Hello extends Component { render() { return null; } }",
                 expand(context, JSClass.class, "React Class Component.jsx", "NAME", "Hello"));
  }

  @Test
  void theFunctionTemplateTakesPropsOnlyWhenThereAreSome() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile context = host.parse("a.js", "");
    // HAS_PROPS set to true adds the props parameter to the function.
    assertEquals("function Hello(props) { return <b>{props.name}</b>; }",
                 expand(context, JSFunction.class, "React Functional Component.jsx", "NAME", "Hello", "HAS_PROPS", "true",
                        "COMPONENT_BODY", "<b>{props.name}</b>"));
    // expandFile returns the whole containing file, so the propTypes assignment after the function
    // is seen. Without HAS_PROPS the function has no parameter.
    assertEquals("function Hello() { return null; } Hello.propTypes = {name: PropTypes.string};",
                 expandFile(context, "React Functional Component.jsx", "NAME", "Hello", "PROP_TYPES", "{name: PropTypes.string}"));
    // In the typed template PROP_TYPES becomes the type of the props parameter, not a propTypes
    // assignment.
    assertEquals("function Hello(props: {name: string}) { return <b>{props.name}</b>; }",
                 expand(host.parse("a.tsx", ""), JSFunction.class, "Typed React Functional Component.tsx", "NAME", "Hello",
                        "HAS_PROPS", "true", "PROP_TYPES", "{name: string}", "COMPONENT_BODY", "<b>{props.name}</b>"));
  }

  private static String convert(Class<? extends IntentionAction> intentionClass, String fileName, String text, String caretAt)
    throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse(fileName, text);
    EditorFactory factory = EditorFactory.getInstance();
    // The editor's document is a fresh copy of text; only its caret offset is used to point into
    // the parsed file.
    Editor editor = factory.createEditor(factory.createDocument(text), host.getProject());
    editor.getCaretModel().moveToOffset(text.indexOf(caretAt));
    // findExtensionOrFail stops the test if the intention class is not registered.
    IntentionAction intention = ExtensionPointName.<IntentionAction>create("com.intellij.intentionAction").findExtensionOrFail(intentionClass);
    // Availability is asserted first, so a caret spot the intention rejects fails here rather than
    // inside invoke.
    assertTrue(intention.isAvailable(host.getProject(), editor, file));
    intention.invoke(host.getProject(), editor, file);
    return collapsed(file.getText());
  }

  private static String expand(PsiFile context, Class<? extends JSNamedElement> componentClass, String templateName, String... properties) {
    JSNamedElement component = ReactExtractComponentHandler.expandTemplate(context, properties(properties), templateName, componentClass);
    // A null component yields null, which cannot equal an expected string.
    return component == null ? null : collapsed(component.getText());
  }

  private static String expandFile(PsiFile context, String templateName, String... properties) {
    JSNamedElement component = ReactExtractComponentHandler.expandTemplate(context, properties(properties), templateName, JSFunction.class);
    return component == null ? null : collapsed(component.getContainingFile().getText());
  }

  private static Properties properties(String... namesAndValues) {
    Properties properties = new Properties();
    // Reads names and values two at a time; an odd count makes namesAndValues[i + 1] throw
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < namesAndValues.length; i += 2) {
      properties.setProperty(namesAndValues[i], namesAndValues[i + 1]);
    }
    return properties;
  }

  private static String collapsed(String text) {
    // For example, "  a\n    b " becomes "a b".
    return text.trim().replaceAll("\\s+", " ");
  }
}
