/*
 * Rewrites the project's jsLibraryMappings.xml so that old predefined JavaScript library names
 * become the merged names given by a static map. The provider only creates MyConverter, whose
 * constructor reads the file once and fills its fields with the included, excluded and per-file
 * library names. isConversionNeeded checks those fields, and postProcessingFinished rebuilds the
 * mappings component from them and saves the file. The later methods never reread the file, and
 * postProcessingFinished relies on the constructor having found the component.
 */
package com.intellij.lang.javascript.library;

import com.intellij.conversion.CannotConvertException;
import com.intellij.conversion.ConversionContext;
import com.intellij.conversion.ConverterProvider;
import com.intellij.conversion.ProjectConverter;
import com.intellij.ide.impl.convert.JDomConvertingUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.BidirectionalMap;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.serialization.JDomSerializationUtil;

/**
 * Merges the old predefined JavaScript libraries into the "HTML" and "HTML5 / EcmaScript 5" libraries
 * in the project's JavaScript library mappings.
 */
public class JSCorePredefinedLibrariesConverterProvider extends ConverterProvider {
  private static final Logger LOG = Logger.getInstance(JSCorePredefinedLibrariesConverterProvider.class.getName());
  /**
   * Maps each old name to its merged name; getKeysByValue tells how many old names feed a merged
   * one: eight for "HTML", two for "HTML5 / EcmaScript 5".
   */
  private final static BidirectionalMap<String, String> conversionMap = new BidirectionalMap<>();
  private static final String FILE_NODE = "file";
  private static final String LIBRARIES_ATTR = "libraries";
  private static final String URL_ATTR = "url";

  public JSCorePredefinedLibrariesConverterProvider() {
    super("js-predefined-libraries-merged");
  }

  @NotNull
  @Override
  public String getConversionDescription() {
    return JSBundle.message("predefined.libraries.converter.description");
  }

  @NotNull
  @Override
  public ProjectConverter createConverter(@NotNull ConversionContext context) {
    return new MyConverter(context);
  }

  static {
    conversionMap.put("AJAX", "HTML");
    conversionMap.put("DHTML", "HTML");
    conversionMap.put("DOM Core", "HTML");
    conversionMap.put("DOM Events", "HTML");
    conversionMap.put("DOM Traversal And Range", "HTML");
    conversionMap.put("DOM XPath", "HTML");
    conversionMap.put("EcmaScript", "HTML");
    conversionMap.put("EcmaScript Additional", "HTML");

    conversionMap.put("HTML 5", "HTML5 / EcmaScript 5");
    conversionMap.put("EcmaScript L5", "HTML5 / EcmaScript 5");
  }

  private static class MyConverter extends ProjectConverter {
    /**
     * Holds included names after mapping; the TreeSet sorts them and collapses duplicates, so
     * "AJAX" and "DOM Core" both become one "HTML".
     */
    private final Collection<String> myLibsToInclude = new TreeSet<>();
    /**
     * Counts, per merged name, how many of its old parts were excluded, for merged names that are
     * not already included.
     */
    private final Map<String, Integer> myLibsToExclude = new TreeMap<>();
    /**
     * Set when an included entry used an old name, since myLibsToInclude keeps only the mapped
     * names.
     */
    private boolean myHasOldIncludedLibs = false;
    private final File myLibMappingsFile;
    private Element myStateNode = null;
    /**
     * Keyed by file url; insertion order is kept so the rewritten file elements follow the
     * original order.
     */
    private final LinkedHashMap<String, Collection<String>> myIndividualMappings = new LinkedHashMap<>();

    MyConverter(ConversionContext context) {
      myLibMappingsFile = new File(context.getSettingsBaseDir(), "jsLibraryMappings.xml");
      // With no file, myStateNode stays null and every collection stays empty, so
      // isConversionNeeded returns false.
      if (myLibMappingsFile.isFile()) {
        try {
          final Document document = JDomConvertingUtil.loadDocument(myLibMappingsFile);
          final Element root = document.getRootElement();
          myStateNode = JDomSerializationUtil.findComponent(root, "JavaScriptLibraryMappings");
          if (myStateNode != null) {
            final List includedLibraries = myStateNode.getChildren("includedPredefinedLibrary");
            for (Object lib : includedLibraries) {
              final String libName = ((Element)lib).getAttributeValue("name");
              if (libName != null) {
                String newLibName = conversionMap.get(libName);
                if (newLibName != null) myHasOldIncludedLibs = true;
                // Names absent from the map are kept unchanged.
                myLibsToInclude.add(newLibName != null? newLibName : libName);
              }
            }
            final List excludedLibraries = myStateNode.getChildren("excludedPredefinedLibrary");
            for (Object lib : excludedLibraries) {
              final String libName = ((Element)lib).getAttributeValue("name");
              if (libName != null) {
                String newLibName = conversionMap.get(libName);
                // Only old names are counted, and this relies on the included set being complete
                // first: an excluded part of an included merged library is dropped.
                if (newLibName != null && !myLibsToInclude.contains(newLibName)) {
                  Integer count = myLibsToExclude.get(newLibName);
                  // A repeated excluded name counts again, so "DOM Core" listed twice adds 2.
                  myLibsToExclude.put(newLibName, count == null ? 1 : count + 1);
                }
              }
            }
            for (Object fileMappings : myStateNode.getChildren(FILE_NODE)) {
              String libs = ((Element)fileMappings).getAttributeValue(LIBRARIES_ATTR);
              String url = ((Element)fileMappings).getAttributeValue(URL_ATTR);
              if (libs != null) {
                myIndividualMappings.put(url, getLibNames(libs));
              }
            }
          }
        }
        catch (CannotConvertException e) {
          LOG.warn(e);
        }
      }
    }

    @Override
    public boolean isConversionNeeded() {
      for (Collection<String> libs : myIndividualMappings.values()) {
        for (String libName : libs) {
          // Any per-file mapping that still names an old library needs conversion.
          if (conversionMap.containsKey(libName)) return true;
        }
      }

      if (myHasOldIncludedLibs) return true;
      for (String libName : myLibsToInclude) {
        if (conversionMap.containsKey(libName)) return true;
      }

      // a merged library stays excluded only if all of its old parts were excluded
      for (String libName : myLibsToExclude.keySet()) {
        final int numExcluded = myLibsToExclude.get(libName);
        // Only "HTML 5" excluded gives 1 against 2 old parts, so no conversion; with "EcmaScript
        // L5" excluded as well, 2 equals 2.
        if (numExcluded == conversionMap.getKeysByValue(libName).size()) return true;
      }

      return false;
    }

    @Override
    public Collection<File> getAdditionalAffectedFiles() {
      // Names the mappings file so the conversion covers it besides the project files.
      return Collections.singletonList(myLibMappingsFile);
    }

    @Override
    public void postProcessingFinished() throws CannotConvertException {
      // Clears the component, then rebuilds it in a fixed order: file mappings, then included
      // libraries, then excluded ones.
      myStateNode.removeContent();

      for (Map.Entry<String, Collection<String>> entry: myIndividualMappings.entrySet()) {
        final Element e = new Element(FILE_NODE);
        e.setAttribute(URL_ATTR, entry.getKey());
        // The LinkedHashSet merges duplicates and keeps first-seen order, e.g. AJAX, DOM Core,
        // HTML 5 becomes {HTML, HTML5 / EcmaScript 5}.
        final LinkedHashSet<String> newLibs = new LinkedHashSet<>();
        for (String libName : entry.getValue()) {
          final String newLibName = conversionMap.get(libName);
          newLibs.add(newLibName != null ? newLibName : libName);
        }
        e.setAttribute(LIBRARIES_ATTR, generateLibsValue(newLibs));
        myStateNode.addContent(e);
      }

      for (String libName : myLibsToInclude) {
        final Element e = new Element("includedPredefinedLibrary");
        e.setAttribute("name", libName);
        myStateNode.addContent(e);
      }

      for (String libName : myLibsToExclude.keySet()) {
        final int numExcluded = myLibsToExclude.get(libName);
        // The same all-parts-excluded rule as in isConversionNeeded; a merged library with only
        // some parts excluded is written neither as excluded nor as included.
        if (numExcluded == conversionMap.getKeysByValue(libName).size()) {
          final Element e = new Element("excludedPredefinedLibrary");
          e.setAttribute("name", libName);
          myStateNode.addContent(e);
        }
      }

      try {
        // Writes the whole document that owns the component, using "\n" as the line separator.
        JDOMUtil.writeDocument(myStateNode.getDocument(), myLibMappingsFile, "\n");
      }
      catch (IOException e) {
        // Turns the IO failure into the conversion framework's exception type.
        throw new CannotConvertException(e.getMessage(), e);
      }
    }

    /**
     * A single name is written without braces and several are written inside braces, which is the
     * format getLibNames reads back.
     */
    private static String generateLibsValue(Set<String> value) {
      if (value.size() == 1) {
        return value.iterator().next();
      }
      return "{" + StringUtil.join(value, ", ") + "}";
    }

    private static Collection<String> getLibNames(String libs) {
      if (libs.contains("{")) {
        // "{AJAX, DOM Core}" yields AJAX and DOM Core; a value without a brace stays one name,
        // untrimmed.
        return ContainerUtil.map(libs.replace("{", "").replace("}", "").split(","), s -> s.trim());
      }
      return Collections.singletonList(libs);
    }
  }
}
