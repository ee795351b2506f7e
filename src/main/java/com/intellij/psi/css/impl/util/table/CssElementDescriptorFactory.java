/*
 * Builds a table of CSS property descriptors from five bundled XML resources, one for each CSS
 * version or vendor, and serves lookups by property name. getDescriptor lowercases the name,
 * fetches the factory service, and tries three lookups in turn: the exact name, the name without
 * its vendor prefix, and, for hack names, the name minus its first character. The map is held only
 * through a soft reference, and getDescriptorsMap rebuilds it with reload whenever it has been
 * cleared. reload groups the XML property elements by name across all versions, and
 * createDescriptor turns each group into a descriptor whose value tree mirrors the nested XML
 * under the property.
 */
package com.intellij.psi.css.impl.util.table;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.io.StreamUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssPropertyDescriptor;
import com.intellij.psi.css.CssPropertyInfo;
import com.intellij.psi.css.descriptor.CssElementDescriptor;
import com.intellij.psi.css.impl.CssTermTypes;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.css.impl.util.completion.AngleUserLookup;
import com.intellij.psi.css.impl.util.completion.CounterUserLookup;
import com.intellij.psi.css.impl.util.completion.FrequencyUserLookup;
import com.intellij.psi.css.impl.util.completion.IntegerUserLookup;
import com.intellij.psi.css.impl.util.completion.LengthUserLookup;
import com.intellij.psi.css.impl.util.completion.PercentageUserLookup;
import com.intellij.psi.css.impl.util.completion.ResolutionUserLookup;
import com.intellij.psi.css.impl.util.completion.ShapeUserLookup;
import com.intellij.psi.css.impl.util.completion.TimeUserLookup;
import com.intellij.psi.css.impl.util.completion.UriUserLookup;
import com.intellij.reference.SoftReference;

import gnu.trove.THashMap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Both instance methods are synchronized on the service instance, so concurrent first lookups
 * build the map once and later callers reuse it.
 */
public class CssElementDescriptorFactory {
  private static final Logger LOG = Logger.getInstance("#com.intellij.psi.css.impl.util.table.CssElementDescriptorFactory");

  /**
   * Null before the first load; it also dereferences to null after the garbage collector clears
   * it, which makes the next lookup call reload.
   */
  private Reference<Map<String, CssPropertyDescriptor>> myDescriptorMapRef;

  /**
   * Pairs a property element with the version of the file it was read from, since CssPropertyInfo
   * needs both.
   */
  private static class MyCssPropertyXmlDescription {
    final Element myElement;
    final CssElementDescriptor.CssVersion myVersion;

    private MyCssPropertyXmlDescription(@NotNull final Element element, @NotNull final CssElementDescriptor.CssVersion version) {
      myElement = element;
      myVersion = version;
    }
  }

  @NotNull
  private synchronized Map<String, CssPropertyDescriptor> getDescriptorsMap() {
    // SoftReference.dereference yields null for either a null reference or a cleared one, so both
    // cases fall through to reload.
    final Map<String, CssPropertyDescriptor> descriptors = SoftReference.dereference(myDescriptorMapRef);
    return descriptors != null ? descriptors : reload();
  }

  @NotNull
  private synchronized Map<String, CssPropertyDescriptor> reload() {
    final Map<String, List<MyCssPropertyXmlDescription>> propertiesDescriptionMap =
      new THashMap<String, List<MyCssPropertyXmlDescription>>();

    loadDescriptors(CssElementDescriptor.CssVersion.CSS_2_1, propertiesDescriptionMap);
    loadDescriptors(CssElementDescriptor.CssVersion.CSS_3_0, propertiesDescriptionMap);
    loadDescriptors(CssElementDescriptor.CssVersion.CSS_3_0_MOZILLA, propertiesDescriptionMap);
    loadDescriptors(CssElementDescriptor.CssVersion.CSS_3_0_SAFARI, propertiesDescriptionMap);
    loadDescriptors(CssElementDescriptor.CssVersion.CSS_3_0_OPERA, propertiesDescriptionMap);

    final Map<String, CssPropertyDescriptor> descriptors = buildDescriptorsMap(propertiesDescriptionMap);
    // If cancellation is thrown during loading, this line is never reached and the old reference
    // is kept, so the next lookup tries again.
    myDescriptorMapRef = new SoftReference<Map<String, CssPropertyDescriptor>>(descriptors);
    return descriptors;
  }

  @Nullable
  public static CssPropertyDescriptor getDescriptor(@NotNull @NonNls String propertyName) {
    // Lowercased first so every lookup below, including the hack fallback, works on the lowercase
    // form.
    propertyName = StringUtil.toLowerCase(propertyName);
    final CssElementDescriptorFactory service = ServiceManager.getService(CssElementDescriptorFactory.class);
    // No registered service means no table, so callers must handle null here as well as for
    // unknown names.
    if (service == null) return null;

    final Map<String, CssPropertyDescriptor> descriptors = service.getDescriptorsMap();
    CssPropertyDescriptor descriptor = descriptors.get(propertyName);
    if (descriptor == null) {
      // The second lookup uses the name as CssPropertyUtil.getElementNameWithoutVendorPrefix
      // returns it.
      descriptor = descriptors.get(CssPropertyUtil.getElementNameWithoutVendorPrefix(propertyName));
    }
    // The length check keeps substring(1) non-empty; the third lookup drops only the first
    // character of a name that CssUtil.isHackPropertyName accepts.
    if (descriptor == null && propertyName.length() > 1 && CssUtil.isHackPropertyName(propertyName)) {
      descriptor = descriptors.get(propertyName.substring(1));
    }
    return descriptor;
  }

  @NotNull
  private static Map<String, CssPropertyDescriptor> buildDescriptorsMap(@NotNull final Map<String, List<MyCssPropertyXmlDescription>>
                                                                          propertiesDescriptionMap) {
    final Map<String, CssPropertyDescriptor> result = new THashMap<String, CssPropertyDescriptor>();

    // Each property name gets exactly one descriptor, built from all versions that define it.
    for (String propertyName : propertiesDescriptionMap.keySet()) {
      result.put(propertyName, createDescriptor(propertyName, propertiesDescriptionMap.get(propertyName)));
    }

    return result;
  }

  /**
   * Parses one version's file into a temporary map, then appends each entry to the shared per-name
   * list. Because the temporary map is keyed by name, each version adds at most one entry per
   * property.
   */
  private static void loadDescriptors(@NotNull final CssElementDescriptor.CssVersion version,
                                      @NotNull final Map<String, List<MyCssPropertyXmlDescription>> propertiesDescriptionMap) {
    final Map<String, MyCssPropertyXmlDescription> map = new THashMap<String, MyCssPropertyXmlDescription>();
    doLoadDescriptors(version, map);

    for (String propertyName : map.keySet()) {
      final MyCssPropertyXmlDescription description = map.get(propertyName);
      List<MyCssPropertyXmlDescription> descriptionList = propertiesDescriptionMap.get(propertyName);
      if (descriptionList == null) {
        descriptionList = new ArrayList<MyCssPropertyXmlDescription>();
        propertiesDescriptionMap.put(propertyName, descriptionList);
      }

      descriptionList.add(description);
    }
  }

  /**
   * Maps the version to a resource file name, resolved relative to this class's package; any other
   * version throws IllegalArgumentException.
   */
  private static void doLoadDescriptors(@NotNull final CssElementDescriptor.CssVersion version,
                                        @NotNull final Map<String, MyCssPropertyXmlDescription> propertiesDescriptionMap) {
    final String filename;
    if (version == CssElementDescriptor.CssVersion.CSS_2_1) {
      filename = "csstable.xml";
    } else if (version == CssElementDescriptor.CssVersion.CSS_3_0) {
      filename = "css3table.xml";
    } else if (version == CssElementDescriptor.CssVersion.CSS_3_0_MOZILLA) {
      filename = "css3mozillatable.xml";
    } else if (version == CssElementDescriptor.CssVersion.CSS_3_0_SAFARI) {
      filename = "css3safaritable.xml";
    } else if (version == CssElementDescriptor.CssVersion.CSS_3_0_OPERA) {
      filename = "css3operatable.xml";
    } else {
      throw new IllegalArgumentException("Unknown CSS version " + version);
    }

    final InputStream stream = CssElementDescriptorFactory.class.getResourceAsStream(filename);

    try {
      final Element element = JDOMUtil.load(stream);
      for (Element each : (List<Element>)element.getChildren("property")) {
        // Lets a cancelled progress abort loading; the cancellation is not caught here, and the
        // finally block still closes the stream.
        ProgressManager.checkCanceled();
        final String propertyName = each.getAttributeValue("name");
        // Every property element must carry a name; if a file repeats a name, the later element
        // overwrites the earlier one in this version's map.
        assert propertyName != null;

        propertiesDescriptionMap.put(propertyName, new MyCssPropertyXmlDescription(each, version));
      }
    }
    catch (JDOMException e) {
      // Parse and read errors are only logged: properties read before the failure stay in the map,
      // and the remaining versions still load.
      LOG.error(e);
    }
    catch (IOException e) {
      LOG.error(e);
    }
    finally {
      StreamUtil.closeStream(stream);
    }
  }

  @NotNull
  private static CssPropertyDescriptor createDescriptor(@NotNull @NonNls final String propertyName,
                                                        @NotNull final List<MyCssPropertyXmlDescription> descriptions) {
    ProgressManager.checkCanceled();
    // Each property element must have exactly one child, the root of its value grammar. The
    // assertion runs only when assertions are enabled; otherwise get(0) takes the first child, and
    // a childless element fails there.
    final Element[] elements = new Element[descriptions.size()];
    for (int i = 0, n = descriptions.size(); i < n; i++) {
      Element element = descriptions.get(i).myElement;
      List children = element.getChildren();
      assert children.size() == 1;
      elements[i] = (Element)children.get(0);
    }

    // Index i in infos, elements and descriptions refers to the same version, so the order from
    // reload is kept throughout.
    final CssPropertyInfo[] infos = new CssPropertyInfo[descriptions.size()];
    for (int i = 0; i < infos.length; i++) {
      final Element e = descriptions.get(i).myElement;
      final CssElementDescriptor.CssVersion version = descriptions.get(i).myVersion;
      infos[i] = new CssPropertyInfo(e, version);
    }
    final CssPropertyDescriptorImpl result;
    // Two property names get specialised descriptor subclasses; all others use the base
    // implementation.
    if ("font-family".equals(propertyName)) {
      result = new CssFontFamilyDescriptor(propertyName, infos);
    }
    else if ("voice-family".equals(propertyName)) {
      result = new VoiceFamilyPropertyDescriptor(propertyName, infos);
    }
    else {
      result = new CssPropertyDescriptorImpl(propertyName, infos);
    }
    result.setValue(createValues(propertyName, elements));
    return result;
  }

  /**
   * Chooses a value node from the vtype attribute; a missing or unlisted vtype gives a plain node
   * holding the element's text. For example, "length" accepts LENGTH, NUMBER and their negative
   * forms, while "alphavalue" shares IntegerUserLookup with "integer" but accepts only
   * non-negative NUMBER.
   */
  private static CssPropertyValueImpl createValue(@NotNull final String propertyName, @NotNull final Element e) {
    final String valueType = e.getAttributeValue("vtype");

    if ("alphavalue".equals(valueType)) {
      return new CssLookupValue(new IntegerUserLookup(), CssTermTypes.NUMBER);
    }
    else if ("color".equals(valueType)) {
      return new CssColorValue();
    }
    else if ("uri".equals(valueType)) {
      return new CssLookupValue(new UriUserLookup(), CssTermTypes.URI);
    }
    else if ("percentage".equals(valueType)) {
      return new CssLookupValue(new PercentageUserLookup(), CssTermTypes.PERCENTAGE, CssTermTypes.NEGATIVE_PERCENTAGE);
    }
    else if ("length".equals(valueType)) {
      return new CssLookupValue(new LengthUserLookup(),
                                CssTermTypes.LENGTH,
                                CssTermTypes.NUMBER,
                                CssTermTypes.NEGATIVE_NUMBER,
                                CssTermTypes.NEGATIVE_LENGTH);
    }
    else if ("ref".equals(valueType)) {
      return new CssReferencePropertyValue();
    }
    else if ("border-style".equals(valueType)) {
      return CssExpandedValue.createBorderStyleValue();
    }
    else if ("border-width".equals(valueType)) {
      return new CssBorderWidthValue();
    }
    else if ("angle".equals(valueType)) {
      return new CssLookupValue(new AngleUserLookup(), CssTermTypes.ANGLE, CssTermTypes.NUMBER);
    }
    else if ("resolution".equals(valueType)) {
      return new CssLookupValue(new ResolutionUserLookup(), CssTermTypes.RESOLUTION, CssTermTypes.NUMBER);
    }
    else if ("shape".equals(valueType)) {
      return new CssLookupValue(new ShapeUserLookup(), CssTermTypes.RECT, CssTermTypes.LENGTH);
    }
    else if ("string".equals(valueType)) {
      return new CssStringPropertyValue(e.getText());
    }
    else if ("generic-font-family".equals(valueType)) {
      return CssExpandedValue.createGenericFontFamilyValue();
    }
    else if ("font-family".equals(valueType)) {
      return new CssFontFamilyValue();
    }
    else if ("absolute-size".equals(valueType)) {
      return CssExpandedValue.createAbsoluteSizeValue();
    }
    else if ("relative-size".equals(valueType)) {
      return CssExpandedValue.createRelativeSizeValue();
    }
    else if ("frequency".equals(valueType)) {
      return new CssLookupValue(new FrequencyUserLookup(), CssTermTypes.FREQUENCY, CssTermTypes.NUMBER);
    }
    else if ("margin-width".equals(valueType)) {
      return new CssMarginWidthValue(true);
    }
    else if ("padding-width".equals(valueType)) {
      return new CssMarginWidthValue(false);
    }
    else if ("integer".equals(valueType)) {
      return new CssLookupValue(new IntegerUserLookup(), CssTermTypes.NEGATIVE_NUMBER, CssTermTypes.NUMBER);
    }
    else if ("counter".equals(valueType)) {
      return new CssLookupValue(new CounterUserLookup(), CssTermTypes.COUNTER);
    }
    else if ("time".equals(valueType)) {
      return new CssLookupValue(new TimeUserLookup(), CssTermTypes.TIME);
    }
    else if ("identifier".equals(valueType)) {
      // An identifier value accepts any element, null included, since isValueBelongs always
      // returns true.
      return new CssPropertyValueImpl(e.getText()) {
        @Override
        public boolean isValueBelongs(@Nullable final PsiElement element) {
          return true;
        }
      };
    }
    else if ("overflow".equals(valueType)) {
      return CssExpandedValue.createOverflowValue();
    }
    else if ("function".equals(valueType)) {
      final String functionName = e.getAttributeValue("function-name");
      // The function-name attribute is required; the message names the property so the faulty
      // table entry can be found.
      assert functionName != null : "function name is not specified for property " + propertyName;
      return new CssFunctionPropertyValue(functionName, false);
    }
    else if ("optional-function".equals(valueType)) {
      final String functionName = e.getAttributeValue("function-name");
      assert functionName != null : "function name is not specified for property " + propertyName;
      return new CssFunctionPropertyValue(functionName, true);
    }
    else if ("image".equals(valueType)) {
      return new CssImageValue();
    }
    else {
      return new CssPropertyValueImpl(e.getText());
    }
  }

  /**
   * A property defined in one version uses that tree directly. With several versions, a synthetic
   * OR node with empty text holds each version's tree as a child; for example, 2.1 and 3.0
   * definitions give OR[tree 2.1, tree 3.0].
   */
  private static CssPropertyValueImpl createValues(@NotNull @NonNls final String propertyName,
                                                   @NotNull final Element[] elements) {
    if (elements.length == 1) {
      return createValues(propertyName, elements[0], null);
    }
    else {
      final CssPropertyValueImpl value = new CssPropertyValueImpl("");
      value.setType(CssTableValue.Type.OR);
      for (Element element : elements) {
        createValues(propertyName, element, value);
      }
      return value;
    }
  }

  private static CssPropertyValueImpl createValues(@NotNull @NonNls final String propertyName,
                                                   @NotNull final Element e,
                                                   @Nullable final CssPropertyValueImpl parent) {
    // Recursive step: creates the node, attaches it to the parent, configures it from attributes,
    // then builds its children into it.
    final CssPropertyValueImpl value = createValue(propertyName, e);
    // Completion is turned off by the mere presence of donotcomplete, whatever its value.
    value.setComplete(e.getAttributeValue("donotcomplete") == null);

    if (parent != null) {
      parent.addChild(value);
    }

    final String min = e.getAttributeValue("min");
    final String max = e.getAttributeValue("max");
    final String type = e.getAttributeValue("type");

    // min and max must come together: with min set and max absent, Integer.valueOf(null) throws
    // NumberFormatException. For example, min="1" max="4" sets the counts to 1 and 4.
    if (min != null) {
      value.setMinCount(Integer.valueOf(min));
      value.setMaxCount(Integer.valueOf(max));
    }
    // The type text is uppercased to an enum constant name, so "or" becomes OR; an unknown name
    // throws IllegalArgumentException.
    if (type != null) {
      //noinspection SSBasedInspection
      value.setType(CssTableValue.Type.valueOf(StringUtil.toUpperCase(type)));
    }

    // Set even when the attribute is absent, so a missing prefix is stored as null.
    value.setPrefix(e.getAttributeValue("prefix"));
    // Boolean.valueOf gives false for a missing attribute and true only for "true" in any letter
    // case.
    value.setHasImmutablePrefix(Boolean.valueOf(e.getAttributeValue("immutable-name-prefix")));

    final String valuesDelimiter = e.getAttributeValue("values-delimiter");
    if (valuesDelimiter != null) {
      value.setValuesDelimiter(valuesDelimiter);
    }

    final String refName = e.getAttributeValue("refname");
    if (refName != null) {
      value.setRefName(refName);
    }

    // Every child element becomes a child node, in document order, so the value tree has the same
    // shape as the XML.
    final List<Element> children = (List<Element>)e.getChildren();
    for (Element child : children) {
      createValues(propertyName, child, value);
    }

    return value;
  }
}
