/*
 * Loads a JSON CSS scheme resource into name-keyed tables of descriptors and answers lookups
 * against them. A lazily created Scheme reads the resource once. It parses each value grammar
 * string with CssValueGrammar into a tree of value descriptors, and records every keyword it meets
 * for later lookup. reload swaps in a freshly read instance. The find methods lowercase the name
 * and return new lists, while the get methods hand out the Scheme's own collections. Property
 * grammars get an extra alternative holding the CSS-wide keywords, and every named type is built
 * and cached once reading ends.
 */
package com.intellij.psi.css.impl.util.scheme;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.css.CssMediaFeatureDescriptor;
import com.intellij.psi.css.CssPropertyDescriptor;
import com.intellij.psi.css.CssTermType;
import com.intellij.psi.css.descriptor.BrowserVersion;
import com.intellij.psi.css.descriptor.CssContextType;
import com.intellij.psi.css.descriptor.CssElementDescriptor;
import com.intellij.psi.css.descriptor.CssFunctionDescriptor;
import com.intellij.psi.css.descriptor.CssMediaGroup;
import com.intellij.psi.css.descriptor.CssPseudoSelectorDescriptor;
import com.intellij.psi.css.descriptor.value.CssAnyValue;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.impl.CssTermTypes;
import com.intellij.psi.css.impl.descriptor.CssCommonDescriptorData;
import com.intellij.psi.css.impl.descriptor.CssSchemeFunctionDescriptor;
import com.intellij.psi.css.impl.descriptor.CssSchemeMediaFeatureDescriptor;
import com.intellij.psi.css.impl.descriptor.CssSchemePropertyDescriptor;
import com.intellij.psi.css.impl.descriptor.CssSchemePseudoSelectorDescriptor;
import com.intellij.psi.css.impl.descriptor.value.CssAngleValue;
import com.intellij.psi.css.impl.descriptor.value.CssColorValue;
import com.intellij.psi.css.impl.descriptor.value.CssFunctionInvocationValue;
import com.intellij.psi.css.impl.descriptor.value.CssGroupValue;
import com.intellij.psi.css.impl.descriptor.value.CssInlineValue;
import com.intellij.psi.css.impl.descriptor.value.CssLengthValue;
import com.intellij.psi.css.impl.descriptor.value.CssNameValue;
import com.intellij.psi.css.impl.descriptor.value.CssPropertyReferenceValue;
import com.intellij.psi.css.impl.descriptor.value.CssStringValue;
import com.intellij.psi.css.impl.descriptor.value.CssTermTypeValue;
import com.intellij.psi.css.impl.descriptor.value.CssValueDescriptorData;
import com.intellij.psi.css.impl.util.table.CssPropertyUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The CSS scheme: properties, functions, pseudo selectors and media features with their value
 * grammars, read from css-scheme.json next to this class. The grammars of named types ("types")
 * may be used by the others as "&lt;name&gt;". Every property also takes the CSS-wide keywords.
 */
public class CssElementDescriptorFactory2 {
  private static final Logger LOG = Logger.getInstance(CssElementDescriptorFactory2.class);
  @NonNls private static final String SCHEME_FILE = "css-scheme.json";
  /**
   * buildRoot appends these to every property grammar, and each Scheme adds them to
   * myValueIdentifiers before reading anything.
   */
  @NonNls private static final String[] CSS_WIDE_KEYWORDS = {"initial", "inherit", "unset", "revert"};

  /**
   * Stays null until the first getScheme call. It is volatile so that the unlocked read in
   * getScheme sees a fully built Scheme, and readers see either the old or the new instance across
   * a reload.
   */
  @Nullable private volatile Scheme myScheme;

  public static CssElementDescriptorFactory2 getInstance() {
    return ServiceManager.getService(CssElementDescriptorFactory2.class);
  }

  /**
   * Reads the scheme again.
   */
  public synchronized void reload() {
    // Building under the lock keeps a reload from racing with a first lazy build in getScheme. A
    // read failure still stores a Scheme with empty tables, because the constructor logs instead
    // of throwing.
    myScheme = new Scheme();
  }

  @NotNull
  private Scheme getScheme() {
    // Double-checked locking: read the volatile field once into a local, then check again under
    // the lock so only one thread builds the first Scheme.
    Scheme scheme = myScheme;
    if (scheme == null) {
      synchronized (this) {
        scheme = myScheme;
        if (scheme == null) {
          scheme = new Scheme();
          myScheme = scheme;
        }
      }
    }
    return scheme;
  }

  @NotNull
  public MultiMap<String, CssPropertyDescriptor> getProperties() {
    // The Scheme's own map is returned. Changes made through it show in later lookups until the
    // next reload.
    return getScheme().myProperties;
  }

  @NotNull
  public MultiMap<String, CssPseudoSelectorDescriptor> getPseudoSelectors() {
    return getScheme().myPseudoSelectors;
  }

  @NotNull
  public MultiMap<String, CssMediaFeatureDescriptor> getMediaFeatures() {
    return getScheme().myMediaFeatures;
  }

  /**
   * The descriptors of the property; a vendor-prefixed name falls back to the unprefixed property.
   */
  @NotNull
  public Collection<CssPropertyDescriptor> findProperty(@NotNull String name) {
    // Property keys are stored lowercased, so the lookup name is lowercased the same way.
    String key = StringUtil.toLowerCase(name);
    Collection<CssPropertyDescriptor> result = getScheme().myProperties.get(key);
    // The unprefixed name is tried only when the prefixed name has no entry of its own. A prefixed
    // property listed in the scheme therefore keeps its own descriptors.
    if (result.isEmpty() && CssPropertyUtil.isVendorSpecificElement(key)) {
      result = getScheme().myProperties.get(CssPropertyUtil.getElementNameWithoutVendorPrefix(key));
    }
    // The result is copied so callers cannot alter the MultiMap's internal collection.
    return new ArrayList<>(result);
  }

  @NotNull
  public Collection<CssFunctionDescriptor> findFunction(@NotNull String name) {
    // Unlike findProperty, the vendor prefix is always stripped before the lookup, so prefixed and
    // unprefixed calls share one set of function entries.
    String key = StringUtil.toLowerCase(CssPropertyUtil.getElementNameWithoutVendorPrefix(name));
    return new ArrayList<>(getScheme().myFunctions.get(key));
  }

  @NotNull
  public Collection<CssPseudoSelectorDescriptor> findPseudoSelector(@NotNull String name) {
    return new ArrayList<>(getScheme().myPseudoSelectors.get(StringUtil.toLowerCase(name)));
  }

  @NotNull
  public Collection<CssMediaFeatureDescriptor> findMediaFeature(@NotNull String name) {
    return new ArrayList<>(getScheme().myMediaFeatures.get(StringUtil.toLowerCase(name)));
  }

  /**
   * The keyword nodes of the given name, inside the given group when it is not null.
   */
  @NotNull
  public Collection<CssValueDescriptor> findNamedValue(@NotNull String name, @Nullable CssValueDescriptor parent) {
    // Keys are the lowercased keywords that build() recorded.
    Collection<CssValueDescriptor> values = getScheme().myNamedValues.get(StringUtil.toLowerCase(name));
    if (parent == null) return new ArrayList<>(values);
    // Each keyword is kept only if the given group is one of its ancestors, compared by identity.
    // The walk starts at the keyword's parent, so passing the keyword node itself as the parent
    // does not match it.
    return ContainerUtil.filter(values, value -> {
      for (CssValueDescriptor ancestor = value.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
        if (ancestor == parent) return true;
      }
      return false;
    });
  }

  /**
   * The keywords of every value grammar, for telling value keywords from other identifiers.
   */
  @NotNull
  public Set<String> getValueIdentifiers() {
    // The live set: every grammar keyword, lowercased, plus the CSS-wide keywords even when no
    // grammar lists them.
    return getScheme().myValueIdentifiers;
  }

  /**
   * The grammar a "&lt;name&gt;" or "&lt;'name'&gt;" node stands for: a named type, or a property's value.
   */
  @Nullable
  public CssValueDescriptor findReferencedValue(@NotNull String id) {
    Scheme scheme = getScheme();
    // When a named type and a property share an id, the type wins.
    CssValueDescriptor type = scheme.getType(id);
    if (type != null) return type;
    // Only the first descriptor is used when several properties share the name.
    CssPropertyDescriptor property = ContainerUtil.getFirstItem(scheme.myProperties.get(StringUtil.toLowerCase(id)));
    return property != null ? property.getValueDescriptor() : null;
  }

  /**
   * toggle() of a property: a comma-separated list of values of that property.
   */
  @NotNull
  public CssFunctionDescriptor createToggleFunctionDescriptorFromPropertyDescriptor(@NotNull CssPropertyDescriptor descriptor) {
    // The data mirrors what build() produces for a "#" node: one or more occurrences, unbounded
    // (-1), comma-separated, fourth flag true as for every non-literal, and no parent.
    CssPropertyReferenceValue values = new CssPropertyReferenceValue(
      CssCommonDescriptorData.simple(descriptor.getPropertyName(), "<'" + descriptor.getPropertyName() + "'>"),
      new CssValueDescriptorData(1, -1, true, true, null, null));
    return new CssSchemeFunctionDescriptor(CssCommonDescriptorData.simple("toggle", "toggle"), values, CssTermTypes.TOGGLE);
  }

  /**
   * var() standing where the given grammar node is: a custom property name and, after a comma, a
   * fallback of that node.
   */
  @NotNull
  public CssFunctionDescriptor createVarFunctionDescriptorFromPropertyDescriptors(@NotNull CssValueDescriptor descriptor) {
    // An ALL group, so the custom property name and the optional fallback are matched in sequence.
    CssGroupValue arguments = CssGroupValue.create(CssCommonDescriptorData.simple("", ""), CssValueDescriptorData.once(null),
                                                   true, null, CssGroupValue.Type.ALL);
    arguments.addChild(new CssTermTypeValue(CssCommonDescriptorData.simple("custom-property-name", "<custom-property-name>"),
                                            CssValueDescriptorData.once(arguments), CssTermTypes.IDENT));
    // The fallback is optional (0 to 1 occurrences) and is parented to the argument group.
    CssGroupValue fallback = CssGroupValue.create(CssCommonDescriptorData.simple("", ""),
                                                  new CssValueDescriptorData(0, 1, false, true, arguments, null),
                                                  true, null, CssGroupValue.Type.ALL);
    // The comma gets a false fourth flag, as build() gives to "," and "/" literals.
    fallback.addChild(new CssNameValue(CssCommonDescriptorData.simple(",", ","), new CssValueDescriptorData(1, 1, false, false, fallback, null), ","));
    // The caller's grammar node itself becomes the fallback's value, so var() accepts what that
    // position accepts.
    fallback.addChild(descriptor);
    arguments.addChild(fallback);
    return new CssSchemeFunctionDescriptor(CssCommonDescriptorData.simple("var", "var"), arguments, CssTermTypes.VAR);
  }

  @NotNull
  public CssAnyValue createAnyValueDescriptor(int minOccur, int maxOccur, @Nullable CssValueDescriptor parent) {
    // As in parsed grammar nodes, a maxOccur of -1 means unbounded.
    return new CssAnyValue(CssCommonDescriptorData.simple("any", "<any>"), new CssValueDescriptorData(minOccur, maxOccur, false, true, parent, null));
  }

  /**
   * One reading of the scheme file.
   */
  private static final class Scheme {
    /**
     * Linked maps keep the order of the file. Properties, functions and named values are keyed
     * lowercased; pseudo-selectors and media features are keyed by the name as written.
     */
    final MultiMap<String, CssPropertyDescriptor> myProperties = MultiMap.createLinked();
    final MultiMap<String, CssFunctionDescriptor> myFunctions = MultiMap.createLinked();
    final MultiMap<String, CssPseudoSelectorDescriptor> myPseudoSelectors = MultiMap.createLinked();
    final MultiMap<String, CssMediaFeatureDescriptor> myMediaFeatures = MultiMap.createLinked();
    final MultiMap<String, CssValueDescriptor> myNamedValues = MultiMap.createLinked();
    final Set<String> myValueIdentifiers = new HashSet<>();
    /**
     * Raw grammar text of each entry under "types", keyed as written. Each one is built into
     * myTypes by getType.
     */
    private final Map<String, String> myTypeGrammars = new HashMap<>();
    /**
     * Built type trees. The map doubles as the lock for getType.
     */
    private final Map<String, CssValueDescriptor> myTypes = new HashMap<>();
    /**
     * Lowercased names of all properties. They are collected before any grammar is built so that
     * buildType can tell "<name>" property references from unknown types.
     */
    private final Set<String> myPropertyNames = new HashSet<>();

    Scheme() {
      // Added first, so the CSS-wide keywords count as identifiers even if reading fails below.
      Collections.addAll(myValueIdentifiers, CSS_WIDE_KEYWORDS);
      JsonObject root;
      // The resource is resolved relative to this class's package.
      try (InputStream stream = CssElementDescriptorFactory2.class.getResourceAsStream(SCHEME_FILE)) {
        if (stream == null) {
          LOG.error("CSS scheme not found: " + SCHEME_FILE);
          // Returning here leaves every table empty. The constructor does not throw, so getScheme
          // still gets an instance.
          return;
        }
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
          root = JsonParser.parseReader(reader).getAsJsonObject();
        }
      }
      catch (IOException | RuntimeException e) {
        LOG.error("Cannot read the CSS scheme", e);
        return;
      }

      // Types are only stored as text here; they are built after all the entries below.
      JsonObject types = root.getAsJsonObject("types");
      if (types != null) {
        for (Map.Entry<String, JsonElement> entry : types.entrySet()) {
          myTypeGrammars.put(entry.getKey(), entry.getValue().getAsString());
        }
      }
      // This first pass only gathers names. A grammar may refer by "<name>" to a property listed
      // later in the file, and buildType needs to know about it already.
      for (JsonElement element : array(root, "properties")) {
        myPropertyNames.add(StringUtil.toLowerCase(string(element.getAsJsonObject(), "name", "")));
      }
      for (JsonElement element : array(root, "properties")) {
        JsonObject property = element.getAsJsonObject();
        String name = StringUtil.toLowerCase(string(property, "name", ""));
        // Without "values" a property takes "<any>". A malformed grammar makes
        // CssValueGrammar.parse throw IllegalArgumentException, which is not caught here and so
        // leaves the constructor.
        CssValueDescriptor value = buildRoot(string(property, "values", "<any>"), true);
        // "inherited" is false when absent; a missing "media" becomes ALL through mediaGroups.
        myProperties.putValue(name, new CssSchemePropertyDescriptor(
          commonData(property, name, name), value, property.has("inherited") && property.get("inherited").getAsBoolean(),
          string(property, "initial", null), string(property, "appliesTo", ""), string(property, "percentages", ""),
          mediaGroups(string(property, "media", null))));
      }
      for (JsonElement element : array(root, "functions")) {
        JsonObject function = element.getAsJsonObject();
        String name = string(function, "name", "");
        // Functions default to "<any>*", meaning any number of arguments including none, and get
        // no CSS-wide keywords.
        CssValueDescriptor value = buildRoot(string(function, "values", "<any>*"), false);
        myFunctions.putValue(StringUtil.toLowerCase(name), new CssSchemeFunctionDescriptor(
          commonData(function, name, name), value, termType(string(function, "type", ""))));
      }
      for (JsonElement element : array(root, "pseudoClasses")) {
        JsonObject pseudo = element.getAsJsonObject();
        String name = string(pseudo, "name", "");
        // Pseudo-classes and pseudo-elements share one map, so a name listed in both gets two
        // descriptors. They differ in the presentable prefix, ":" or "::".
        myPseudoSelectors.putValue(name, new CssSchemePseudoSelectorDescriptor.PseudoClass(commonData(pseudo, name, ":" + name)));
      }
      for (JsonElement element : array(root, "pseudoElements")) {
        JsonObject pseudo = element.getAsJsonObject();
        String name = string(pseudo, "name", "");
        myPseudoSelectors.putValue(name, new CssSchemePseudoSelectorDescriptor.PseudoElement(commonData(pseudo, name, "::" + name)));
      }
      for (JsonElement element : array(root, "mediaFeatures")) {
        JsonObject feature = element.getAsJsonObject();
        String name = string(feature, "name", "");
        CssValueDescriptor value = buildRoot(string(feature, "values", "<any>"), false);
        myMediaFeatures.putValue(name, new CssSchemeMediaFeatureDescriptor(commonData(feature, name, name), value));
      }
      // Every declared type is built now, so keywords inside type grammars also reach
      // myNamedValues and myValueIdentifiers.
      for (String type : myTypeGrammars.keySet()) {
        getType(type);
      }
    }

    /**
     * A named type, built when the scheme is read.
     */
    @Nullable
    CssValueDescriptor getType(@NotNull String name) {
      // The lock matters because findReferencedValue can call this from any thread after
      // construction.
      synchronized (myTypes) {
        CssValueDescriptor type = myTypes.get(name);
        if (type == null) {
          String grammar = myTypeGrammars.get(name);
          // Null when the file declares no type by that name.
          if (grammar == null) return null;
          // Type grammars get no CSS-wide keywords and no parent. A "<name>" inside a grammar
          // becomes a leaf built by buildType and never calls getType, so a type that refers to
          // itself cannot recurse.
          type = buildRoot(grammar, false);
          myTypes.put(name, type);
        }
        return type;
      }
    }

    @NotNull
    private CssValueDescriptor buildRoot(@NotNull String grammar, boolean withCssWideKeywords) {
      CssValueGrammar.Node node = CssValueGrammar.parse(grammar);
      if (!withCssWideKeywords) return build(node, null);
      CssGroupValue root = CssGroupValue.create(CssCommonDescriptorData.simple("", ""), CssValueDescriptorData.once(null), true, null,
                                                CssGroupValue.Type.OR);
      // Top-level "|" alternatives with no multiplier are lifted into the root so the keyword
      // group sits beside them. For example, "auto | <length>" gives OR[auto, <length>,
      // OR[initial, inherit, unset, revert]]. A top node with a multiplier, such as "[a | b]#",
      // stays one child.
      if (node.kind == CssValueGrammar.Kind.OR && node.hasDefaultMultiplier()) {
        for (CssValueGrammar.Node child : node.children) {
          root.addChild(build(child, root));
        }
      }
      else {
        root.addChild(build(node, root));
      }
      // These keyword nodes are made directly rather than through build(), so findNamedValue does
      // not return them.
      CssGroupValue keywords = CssGroupValue.create(CssCommonDescriptorData.simple("", ""), CssValueDescriptorData.once(root), true, null,
                                                    CssGroupValue.Type.OR);
      for (String keyword : CSS_WIDE_KEYWORDS) {
        keywords.addChild(new CssNameValue(CssCommonDescriptorData.simple(keyword, keyword), CssValueDescriptorData.once(keywords), keyword));
      }
      root.addChild(keywords);
      return root;
    }

    @NotNull
    private CssValueDescriptor build(@NotNull CssValueGrammar.Node node, @Nullable CssValueDescriptor parent) {
      // Only the "," and "/" literals get a false fourth flag; every other node gets true.
      CssValueDescriptorData data = new CssValueDescriptorData(node.minOccur, node.maxOccur, node.commaSeparated,
                                                               node.kind != CssValueGrammar.Kind.LITERAL, parent, null);
      String name = node.name;
      switch (node.kind) {
        case OR:
        case ANY:
        case AND:
        case ALL:
          CssGroupValue group = CssGroupValue.create(CssCommonDescriptorData.simple("", ""), data, true, null,
                                                     CssGroupValue.Type.valueOf(node.kind.name()));
          for (CssValueGrammar.Node child : node.children) {
            group.addChild(build(child, group));
          }
          return group;
        case KEYWORD:
        case LITERAL:
          CssNameValue keyword = new CssNameValue(CssCommonDescriptorData.simple(name, name), data, name);
          if (node.kind == CssValueGrammar.Kind.KEYWORD) {
            // Only KEYWORD nodes are recorded, under lowercase keys; "," and "/" literals are not.
            myNamedValues.putValue(StringUtil.toLowerCase(name), keyword);
            myValueIdentifiers.add(StringUtil.toLowerCase(name));
          }
          return keyword;
        case FUNCTION:
          return new CssFunctionInvocationValue(CssCommonDescriptorData.simple(name, name + "()"), data, name);
        case PROPERTY:
          return new CssPropertyReferenceValue(CssCommonDescriptorData.simple(name, "<'" + name + "'>"), data);
        default:
          // Reached only by TYPE nodes; the other eight kinds are all handled above.
          return buildType(name, data);
      }
    }

    @NotNull
    private CssValueDescriptor buildType(@NotNull String name, @NotNull CssValueDescriptorData data) {
      CssCommonDescriptorData common = CssCommonDescriptorData.simple(name, "<" + name + ">");
      // These built-in names take precedence over a same-named entry in "types" wherever the name
      // is referenced with "<...>".
      switch (name) {
        case "length":
          return new CssLengthValue(common, data);
        case "angle":
          return new CssAngleValue(common, data);
        case "color":
          return new CssColorValue(common, data, true);
        case "string":
          return new CssStringValue(common, data, null);
        case "url":
        case "uri":
          return new CssFunctionInvocationValue(CssCommonDescriptorData.simple("url", "url()"), data, "url");
        case "any":
          return new CssAnyValue(common, data);
        case "number":
          // number and percentage also accept their negative term types, while integer lists only
          // INTEGER.
          return new CssTermTypeValue(common, data, CssTermTypes.NUMBER, CssTermTypes.NEGATIVE_NUMBER);
        case "integer":
          return new CssTermTypeValue(common, data, CssTermTypes.INTEGER);
        case "percentage":
          return new CssTermTypeValue(common, data, CssTermTypes.PERCENTAGE, CssTermTypes.NEGATIVE_PERCENTAGE);
        case "time":
          return new CssTermTypeValue(common, data, CssTermTypes.TIME);
        case "frequency":
          return new CssTermTypeValue(common, data, CssTermTypes.FREQUENCY);
        case "resolution":
          return new CssTermTypeValue(common, data, CssTermTypes.RESOLUTION);
        case "ident":
        case "custom-ident":
          return new CssTermTypeValue(common, data, CssTermTypes.IDENT);
        case "unicode-range":
          return new CssTermTypeValue(common, data, CssTermTypes.UNICODE_RANGE);
        default:
          // Example: "<margin-top>", where margin-top is a property but not a declared type, is
          // treated like "<'margin-top'>". Matching is case-sensitive against the lowercased
          // property names.
          if (!myTypeGrammars.containsKey(name) && myPropertyNames.contains(name)) {
            return new CssPropertyReferenceValue(CssCommonDescriptorData.simple(name, "<'" + name + "'>"), data);
          }
          // Anything else, including every declared type, becomes a node carrying only the name;
          // its tree is the one getType builds.
          return new CssInlineValue(common, data, name);
      }
    }

    @NotNull
    private static CssCommonDescriptorData commonData(@NotNull JsonObject object, @NotNull String id, @NotNull String presentableName) {
      List<BrowserVersion> browsers = new ArrayList<>();
      // Strings that fromString does not recognize return null and are dropped, here and for
      // contexts.
      for (JsonElement browser : array(object, "browsers")) {
        ContainerUtil.addIfNotNull(browsers, BrowserVersion.fromString(browser.getAsString()));
      }
      List<CssContextType> contexts = new ArrayList<>();
      for (JsonElement context : array(object, "contexts")) {
        ContainerUtil.addIfNotNull(contexts, CssContextType.fromString(context.getAsString()));
      }
      return new CssCommonDescriptorData(id, presentableName, string(object, "description", ""), string(object, "url", null),
                                         CssElementDescriptor.CssVersion.fromString(string(object, "version", null)),
                                         browsers.toArray(BrowserVersion.EMPTY_ARRAY), contexts.toArray(CssContextType.EMPTY_ARRAY));
    }

    @NotNull
    private static CssMediaGroup[] mediaGroups(@Nullable String media) {
      // A missing value, or one in which no group is recognized, falls back to ALL.
      if (media == null) return new CssMediaGroup[]{CssMediaGroup.ALL};
      List<CssMediaGroup> groups = new ArrayList<>();
      for (String name : StringUtil.split(media, ",")) {
        ContainerUtil.addIfNotNull(groups, CssMediaGroup.fromString(name));
      }
      return groups.isEmpty() ? new CssMediaGroup[]{CssMediaGroup.ALL} : groups.toArray(CssMediaGroup.EMPTY_ARRAY);
    }

    @NotNull
    private static CssTermType termType(@NotNull String name) {
      // Any name not listed below maps to UNKNOWN.
      switch (name) {
        case "color":
          return CssTermTypes.COLOR;
        case "uri":
          return CssTermTypes.URI;
        case "string":
          return CssTermTypes.STRING;
        case "counter":
          return CssTermTypes.COUNTER;
        case "rect":
          return CssTermTypes.RECT;
        case "length":
          return CssTermTypes.LENGTH;
        case "number":
          return CssTermTypes.NUMBER;
        case "angle":
          return CssTermTypes.ANGLE;
        case "var":
          return CssTermTypes.VAR;
        default:
          return CssTermType.UNKNOWN;
      }
    }

    @NotNull
    private static JsonArray array(@NotNull JsonObject object, @NotNull String name) {
      JsonArray array = object.getAsJsonArray(name);
      // A missing key yields an empty array, so the loops above simply do nothing.
      return array != null ? array : new JsonArray();
    }

    @Nullable
    private static String string(@NotNull JsonObject object, @NotNull String name, @Nullable String defaultValue) {
      JsonElement element = object.get(name);
      // An explicit JSON null counts as absent. An object or array value makes getAsString throw.
      return element != null && !element.isJsonNull() ? element.getAsString() : defaultValue;
    }
  }
}
