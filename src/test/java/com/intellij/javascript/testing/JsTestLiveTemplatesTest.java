/*
 * Reads the live template sets that the JS testing template provider registers. It checks that
 * every context option in those templates is a registered template context, and that the templates
 * are describe, it and test, in that order. It then fills the it and test templates into the
 * describe template, parses the result as a test file and asks the first test file structure
 * builder for its structure, which must be a suite named Calculator with the tests adds and
 * subtracts. A second test parses a qualified describe call with no name and requires the file
 * still to count as a test file.
 */
package com.intellij.javascript.testing;

import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.codeInsight.template.impl.DefaultLiveTemplatesProvider;
import com.intellij.javascript.testFramework.AbstractTestFileStructure;
import com.intellij.javascript.testFramework.AbstractTestStructureElement;
import com.intellij.javascript.testFramework.JsTestFileIndexingHandler;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.extensions.ExtensionPointName;
import example.HostExample;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsTestLiveTemplatesTest {
  @Test
  void theTestingTemplatesWriteASuiteWithItsTests() throws Exception {
    HostExample host = HostExample.loaded();
    // These are the ids of all registered template contexts, and each context option in the
    // templates must be one of them.
    Set<String> contexts = new HashSet<>();
    for (Object context : ExtensionPointName.create("com.intellij.liveTemplateContext").getExtensionList()) {
      contexts.add(((TemplateContextType)context).getContextId());
    }
    // findExtensionOrFail fails the test if the provider isn't registered, so the sets read here
    // are the registered ones.
    DefaultLiveTemplatesProvider provider = ExtensionPointName.<DefaultLiveTemplatesProvider>create("com.intellij.defaultLiveTemplatesProvider")
      .findExtensionOrFail(JsTestLiveTemplateProvider.class);
    // as the host reads a set: the path with ".xml", from the provider's class loader
    Map<String, String> values = new LinkedHashMap<>();
    for (String path : provider.getDefaultLiveTemplateFiles()) {
      try (InputStream in = provider.getClass().getResourceAsStream(path + ".xml")) {
        assertNotNull(in, path);
        // Templates from every set go into one map in reading order, and a later template with the
        // same name would replace the earlier value but keep its place.
        for (Object child : new SAXBuilder().build(in).getRootElement().getChildren("template")) {
          Element template = (Element)child;
          values.put(template.getAttributeValue("name"), template.getAttributeValue("value"));
          for (Object option : template.getChild("context").getChildren("option")) {
            assertTrue(contexts.contains(((Element)option).getAttributeValue("name")), template.getAttributeValue("name"));
          }
        }
      }
    }
    // The keys, in reading order, must be exactly these three, so an extra template or a different
    // order fails.
    assertEquals(List.of("describe", "it", "test"), new ArrayList<>(values.keySet()));

    // expanded one into another, they are a suite with its tests to the test files' indexing
    String tests = expand(values.get("it"), "adds", "") + "\n" + expand(values.get("test"), "subtracts", "");
    // $NAME$ becomes the suite name and $END$ becomes the two tests, so the suite body holds them
    // one after the other.
    JSFile file = (JSFile)host.parse("a.test.js", expand(values.get("describe"), "Calculator", tests));
    // Only the first registered builder is asked, and the first child of its structure is the
    // suite.
    AbstractTestFileStructure structure = JsTestFileIndexingHandler.getFileStructureBuilders().get(0).buildTestFileStructure(file);
    AbstractTestStructureElement<?> suite = structure.getChildren().get(0);
    assertEquals("Calculator", suite.getName());
    assertEquals(List.of("adds", "subtracts"), suite.getChildren().stream().map(AbstractTestStructureElement::getName).toList());
  }

  @Test
  void aQualifiedCallWithoutANameIsSkippedAndTheTestsAfterItAreFound() throws Exception {
    // describe.( has no name after the dot, yet the file must still count as a test file because
    // of the it call that follows.
    JSFile file = (JSFile)HostExample.loaded().parse("a.test.js", "describe.('x', function() {});\nit('adds', function() {});\n");
    assertTrue(file.isTestFile());
  }

  private static String expand(String value, String name, String end) {
    // This is plain text replacement of the two template variables, and any other variable in the
    // value is left as it is.
    return value.replace("$NAME$", name).replace("$END$", end);
  }
}
