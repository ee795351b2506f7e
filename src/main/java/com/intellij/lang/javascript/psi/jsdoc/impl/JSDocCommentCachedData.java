package com.intellij.lang.javascript.psi.jsdoc.impl;

import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.openapi.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the tags of one JSDoc comment say, collected once by {@link JSDocCommentCachedDataBuilder}:
 * the names and namespace it gives, the kind of the documented element (class, interface,
 * namespace, function, member), its types, parameters, properties, typedefs and flags.
 */
final class JSDocCommentCachedData {
  @Nullable private String myType;
  @Nullable private String myReturnType;
  @Nullable private String myThisType;
  @Nullable private String myEnumType;
  @Nullable private String myAlias;
  @Nullable private String myExplicitName;
  @Nullable private JSQualifiedName myClassName;
  @Nullable private JSQualifiedName myNamespace;
  private boolean myNamespaceExplicitlyDeclared;
  @NotNull private JSContext myContext = JSContext.UNKNOWN;
  @Nullable private JSAttributeList.AccessType myAccessType;
  @NotNull private JSDocComment.BrowserFamily myBrowserFamily = JSDocComment.BrowserFamily.ANY;

  /**
   * These flags only ever turn on. Their setters take no argument, except setIsMember.
   */
  private boolean myIsInterface;
  private boolean myIsClassExplicitly;
  private boolean mySeemsToBeFunction;
  private boolean myIsMember;
  private boolean myHasNamespaceTag;
  private boolean myHasDeprecatedTag;
  private boolean myHasConstructsTag;
  private boolean myHasAbstractTag;
  private boolean myHasConstTag;
  private boolean myHasInstanceTag;
  private boolean myHasGlobalTag;
  private boolean myHasLendsTag;

  /**
   * Either half of a pair may be null, since addTypedef takes nulls.
   */
  @NotNull private final List<Pair<String, String>> myTypedefs = new ArrayList<>();
  @NotNull private final List<String> myGenericParameters = new ArrayList<>();
  /**
   * Lists rather than sets keep the order of the tags; the add methods drop repeats.
   */
  @NotNull private final List<String> myBaseTypeList = new ArrayList<>();
  @NotNull private final List<String> myStaticBaseTypes = new ArrayList<>();
  @NotNull private final Set<JSQualifiedName> myOptionals = new HashSet<>();
  /**
   * These stay null until the first entry is added, so null means the comment gave none.
   */
  @Nullable private Map<JSQualifiedName, String> myProperties;
  @Nullable private List<Pair<JSQualifiedName, String>> myParameters;
  @Nullable private Map<JSQualifiedName, String> myDefaultValues;

  /**
   * The type of {@code @type} (or of {@code @member}, or of an access tag given with a type).
   */
  @Nullable
  String getType() {
    return myType;
  }

  void setType(@Nullable final String type) {
    myType = type;
  }

  /**
   * The type of {@code @return}.
   */
  @Nullable
  String getReturnType() {
    return myReturnType;
  }

  void setReturnType(@Nullable final String returnType) {
    myReturnType = returnType;
  }

  /**
   * The type of {@code @this}.
   */
  @Nullable
  String getThisType() {
    return myThisType;
  }

  void setThisType(@Nullable final String thisType) {
    myThisType = thisType;
  }

  /**
   * The value type of {@code @enum}.
   */
  @Nullable
  String getEnumType() {
    return myEnumType;
  }

  void setEnumType(@Nullable final String enumType) {
    myEnumType = enumType;
  }

  /**
   * The name of {@code @alias}.
   */
  @Nullable
  String getAlias() {
    return myAlias;
  }

  void setAlias(@Nullable final String alias) {
    myAlias = alias;
  }

  /**
   * The name the comment gives the documented element ({@code @name}, {@code @namespace},
   * {@code @lends}, ...), without its namespace.
   */
  @Nullable
  String getExplicitName() {
    return myExplicitName;
  }

  void setExplicitName(@Nullable final String explicitName) {
    myExplicitName = explicitName;
  }

  /**
   * The name of {@code @class} or {@code @constructor}.
   */
  @Nullable
  JSQualifiedName getClassName() {
    return myClassName;
  }

  void setClassName(@Nullable final JSQualifiedName className) {
    myClassName = className;
  }

  /**
   * The namespace the comment puts the documented element in.
   */
  @Nullable
  JSQualifiedName getNamespace() {
    return myNamespace;
  }

  /**
   * Sets the namespace; the namespace then counts as declared by the comment.
   */
  void setNamespace(@Nullable final JSQualifiedName namespace) {
    myNamespace = namespace;
    // Setting null still marks the namespace as declared.
    myNamespaceExplicitlyDeclared = true;
  }

  /**
   * Whether a tag gave the namespace (a global one included).
   */
  boolean isNamespaceExplicitlyDeclared() {
    // A @global tag counts as declaring the namespace without any call to setNamespace.
    return myNamespaceExplicitlyDeclared || myHasGlobalTag;
  }

  /**
   * Static, instance, or unknown when no tag tells.
   */
  @NotNull
  JSContext getContext() {
    return myContext;
  }

  void setContext(@NotNull final JSContext context) {
    myContext = context;
  }

  @Nullable
  JSAttributeList.AccessType getAccessType() {
    return myAccessType;
  }

  void setAccessType(@Nullable final JSAttributeList.AccessType accessType) {
    myAccessType = accessType;
  }

  @NotNull
  JSDocComment.BrowserFamily getBrowserFamily() {
    return myBrowserFamily;
  }

  void setBrowserFamily(@NotNull final JSDocComment.BrowserFamily browserFamily) {
    myBrowserFamily = browserFamily;
  }

  boolean isInterface() {
    return myIsInterface;
  }

  void setIsInterface() {
    myIsInterface = true;
  }

  boolean isClassExplicitly() {
    return myIsClassExplicitly;
  }

  void setIsClassExplicitly() {
    myIsClassExplicitly = true;
  }

  /**
   * Whether the tags describe a function ({@code @function}, {@code @param}, {@code @return}, ...).
   */
  boolean seemsToBeFunction() {
    return mySeemsToBeFunction;
  }

  void setSeemsToBeFunction() {
    mySeemsToBeFunction = true;
  }

  /**
   * Whether the comment documents a member ({@code @member}, {@code @method}).
   */
  boolean isMember() {
    return myIsMember;
  }

  /**
   * Unlike the other flags, this one can be turned off again.
   */
  void setIsMember(final boolean isMember) {
    myIsMember = isMember;
  }

  boolean hasNamespaceTag() {
    return myHasNamespaceTag;
  }

  void setHasNamespaceTag() {
    myHasNamespaceTag = true;
  }

  boolean hasDeprecatedTag() {
    return myHasDeprecatedTag;
  }

  void setHasDeprecatedTag() {
    myHasDeprecatedTag = true;
  }

  boolean hasConstructsTag() {
    return myHasConstructsTag;
  }

  void setHasConstructsTag() {
    myHasConstructsTag = true;
  }

  boolean hasAbstractTag() {
    return myHasAbstractTag;
  }

  void setHasAbstractTag() {
    myHasAbstractTag = true;
  }

  boolean hasConstTag() {
    return myHasConstTag;
  }

  void setHasConstTag() {
    myHasConstTag = true;
  }

  boolean hasInstanceTag() {
    return myHasInstanceTag;
  }

  void setHasInstanceTag() {
    myHasInstanceTag = true;
  }

  void setHasGlobalTag() {
    myHasGlobalTag = true;
  }

  boolean hasLendsTag() {
    return myHasLendsTag;
  }

  void setHasLendsTag() {
    myHasLendsTag = true;
  }

  /**
   * The qualified name {@code @lends} gives, or null without the tag.
   */
  @Nullable
  String getLendsTagValue() {
    // Null also when @lends came without a name.
    if (!myHasLendsTag || myExplicitName == null) return null;
    // Joins the explicit name to its namespace. For example, name C in namespace a.b gives a.b.C,
    // and with no namespace just C.
    return JSQualifiedNameImpl.toString(JSQualifiedNameImpl.create(myExplicitName, myNamespace));
  }

  /**
   * The {@code @typedef} and {@code @callback} entries as name and type; the list is rewritten in
   * place once the whole comment is known.
   */
  @NotNull
  List<Pair<String, String>> getTypedefs() {
    // Returns the live list, not a copy, so callers see the later rewrite.
    return myTypedefs;
  }

  void addTypedef(@Nullable final String name, @Nullable final String type) {
    myTypedefs.add(Pair.create(name, type));
  }

  /**
   * The names of {@code @template}, in order.
   */
  @NotNull
  List<String> getGenericParameters() {
    return myGenericParameters;
  }

  void addGenericParameter(@NotNull final String name) {
    myGenericParameters.add(name);
  }

  /**
   * The types of {@code @extends}, {@code @implements} and {@code @mixes}, each once.
   */
  @NotNull
  Collection<String> getBaseTypes() {
    // A read-only view; base types are added only through addBaseType.
    return Collections.unmodifiableList(myBaseTypeList);
  }

  void addBaseType(@NotNull final String baseType) {
    if (!myBaseTypeList.contains(baseType)) myBaseTypeList.add(baseType);
  }

  /**
   * The base types of the static side ({@code @mixes}).
   */
  @NotNull
  Collection<String> getStaticBaseTypes() {
    return Collections.unmodifiableList(myStaticBaseTypes);
  }

  void addStaticBaseType(@NotNull final String baseType) {
    if (!myStaticBaseTypes.contains(baseType)) myStaticBaseTypes.add(baseType);
  }

  /**
   * The properties of {@code @property} by qualified name, in order; null when there are none.
   */
  @Nullable
  Map<JSQualifiedName, String> getProperties() {
    return myProperties;
  }

  void addProperty(@NotNull final JSQualifiedName name, @Nullable final String type) {
    // A LinkedHashMap keeps the order of the tags. A repeated name keeps its first position but
    // takes the last type.
    if (myProperties == null) myProperties = new LinkedHashMap<>();
    myProperties.put(name, type);
  }

  /**
   * Forgets the properties once they became part of a typedef type.
   */
  void clearProperties() {
    // Afterwards getProperties returns null, as if no property had been given.
    myProperties = null;
  }

  /**
   * The parameters and properties marked optional ({@code [name]}).
   */
  @NotNull
  Set<JSQualifiedName> getOptionals() {
    // The live set, not a copy.
    return myOptionals;
  }

  void setOptional(@NotNull final JSQualifiedName name) {
    myOptionals.add(name);
  }

  /**
   * Every {@code @param}, dotted names of option members included, as name and type; null when
   * there are none.
   */
  @Nullable
  List<Pair<JSQualifiedName, String>> getParametersWithOptions() {
    return myParameters;
  }

  /**
   * The parameters themselves (names without a dot) as name and type; null when there are none.
   */
  @Nullable
  List<Pair<String, String>> getParameters() {
    // Built anew on each call. For example, options and options.name give just options.
    if (myParameters == null) return null;
    final List<Pair<String, String>> result = new ArrayList<>(myParameters.size());
    for (Pair<JSQualifiedName, String> parameter : myParameters) {
      if (parameter.first.getParent() == null) result.add(Pair.create(parameter.first.getName(), parameter.second));
    }
    return result;
  }

  void addParameter(@NotNull final JSQualifiedName name, @Nullable final String type) {
    if (myParameters == null) myParameters = new ArrayList<>();
    myParameters.add(Pair.create(name, type));
  }

  /**
   * The default value of {@code @default} for the parameter.
   */
  @Nullable
  String getDefaultValue(@NotNull final JSQualifiedName parameterName) {
    // A default that was added as null also reads as null.
    return myDefaultValues != null ? myDefaultValues.get(parameterName) : null;
  }

  void addDefaultValue(@NotNull final JSQualifiedName parameterName, @Nullable final String value) {
    if (myDefaultValues == null) myDefaultValues = new HashMap<>();
    // A second default for the same parameter replaces the first.
    myDefaultValues.put(parameterName, value);
  }
}
