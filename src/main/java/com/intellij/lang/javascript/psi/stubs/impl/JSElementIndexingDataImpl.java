/*
 * Collects what the JavaScript stub index records for one element: implicit elements, name/type
 * pairs for typedefs and base types, explicit class and interface flags, and string values under
 * registered keys. Collections and the map stay null until the first add, so getters may return
 * null, and isEmpty treats null and empty alike. The structure constructor rebuilds implicit
 * elements from serialized structures bound to a provider element. toStructure goes the other way
 * and keeps only indexable elements. The symbol-index flag is neither read from nor written to the
 * structure.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingDataStructure;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementStructure;
import com.intellij.lang.javascript.psi.stubs.JSIndexableImplicitElement;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSElementIndexingDataImpl implements JSElementIndexingData {
  @Nullable
  private Collection<JSImplicitElement> myElements;
  @Nullable
  private Collection<Pair<String, String>> myTypedefs;
  @Nullable
  private Collection<Pair<String, String>> myBaseTypes;
  private boolean myIsClassExplicitly;
  private boolean myIsInterfaceExplicitly;
  private boolean myAddUnderlyingElementToSymbolIndex;
  /**
   * Keys are checked against the shared registry in putUserString; the map is created there with
   * capacity one, since few keys are usually stored.
   */
  private Map<String, String> myUserStrings;

  public JSElementIndexingDataImpl() {
  }

  /**
   * A null element collection in the structure stays null here. The other collections and the map
   * are taken as the structure returns them. myAddUnderlyingElementToSymbolIndex stays false
   * because the structure does not carry it.
   */
  public JSElementIndexingDataImpl(@NotNull JSElementIndexingDataStructure structure, @Nullable PsiElement provider) {
    Collection<? extends JSImplicitElementStructure> elements = structure.getImplicitElements();
    myElements = elements == null
                 ? null
                 : ContainerUtil.map(elements, implicitElementStructure -> implicitElementStructure.toImplicitElement(provider));

    myTypedefs = structure.getTypedefs();
    myBaseTypes = structure.getBaseTypes();
    myIsClassExplicitly = structure.isClassExplicitly();
    myIsInterfaceExplicitly = structure.isInterfaceExplicitly();
    myUserStrings = structure.getUserStrings();
  }

  @Override
  public void addImplicitElement(@NotNull JSImplicitElement element) {
    // SmartList is created lazily, so data with no elements keeps the field null.
    if (myElements == null) {
      myElements = new SmartList<>();
    }
    myElements.add(element);
  }

  public void addImplicitElements(@NotNull Collection<JSImplicitElement> elements) {
    if (myElements == null) {
      myElements = new SmartList<>();
    }
    myElements.addAll(elements);
  }

  @Override
  @Nullable
  public Collection<JSImplicitElement> getImplicitElements() {
    return myElements;
  }

  public void setImplicitElements(@Nullable Collection<JSImplicitElement> elements) {
    myElements = elements;
  }

  @Override
  public void addAccessorsFromObjectLiteral(@NotNull JSObjectLiteralExpression objectLiteral) {
    // For each identifier property, two elements anchored at that property are added through
    // addImplicitElement, which creates the list if needed. A property whose title-cased name is
    // passed in gets one GetFunction element named by suggestGetterName and one SetFunction
    // element named by suggestSetterName. Both are marked as not explicitly namespaced.
    JSSymbolUtil.forEachIdentifierProperty(objectLiteral, new JSSymbolUtil.PropertyProcessor() {
      @Override
      public void process(String titleCasedPropName, JSProperty property) {
        JSImplicitElementImpl.Builder getterBuilder = new JSImplicitElementImpl.Builder(JSSymbolUtil.suggestGetterName(titleCasedPropName),
                                                                                        property)
          .setProperties(JSImplicitElement.Property.GetFunction)
          .setNamespaceExplicitlyDeclared(false);
        addImplicitElement(getterBuilder.toImplicitElement());

        JSImplicitElementImpl.Builder setterBuilder = new JSImplicitElementImpl.Builder(JSSymbolUtil.suggestSetterName(titleCasedPropName),
                                                                                        property)
          .setProperties(JSImplicitElement.Property.SetFunction)
          .setNamespaceExplicitlyDeclared(false);
        addImplicitElement(setterBuilder.toImplicitElement());
      }
    });
  }

  @Override
  @Nullable
  public Collection<Pair<String, String>> getTypedefs() {
    return myTypedefs;
  }

  @Override
  public void addTypedef(String name, String type) {
    if (myTypedefs == null) myTypedefs = new SmartList<>();
    myTypedefs.add(Pair.create(name, type));
  }

  @Override
  @Nullable
  public Collection<Pair<String, String>> getBaseTypes() {
    return myBaseTypes;
  }

  @Override
  public void addBaseType(@NotNull String qualifiedName, @NotNull String baseType) {
    if (myBaseTypes == null) {
      myBaseTypes = new SmartList<>();
    }
    myBaseTypes.add(Pair.create(qualifiedName, baseType));
  }

  public boolean isClassExplicitly() {
    return myIsClassExplicitly;
  }

  @Override
  public void setIsClassExplicitly() {
    myIsClassExplicitly = true;
  }

  public boolean isInterfaceExplicitly() {
    return myIsInterfaceExplicitly;
  }

  @Override
  public void setIsInterfaceExplicitly() {
    myIsInterfaceExplicitly = true;
  }

  @Override
  @Nullable
  public Map<String, String> getUserStrings() {
    return myUserStrings;
  }

  @Override
  public void putUserString(@NotNull String key, @NotNull String value) {
    // The registry check runs before the map is created or written, so a rejected key leaves the
    // data unchanged.
    ourUserStringKeysRegisty.checkRegistered(key);
    if (myUserStrings == null) {
      myUserStrings = new THashMap<>(1);
    }
    myUserStrings.put(key, value);
  }

  @Override
  public boolean isEmpty() {
    // A collection that was created but left empty counts as absent. The symbol-index flag is not
    // checked, so data holding only that flag reports empty.
    boolean hasImplicitElements = getImplicitElements() != null && !getImplicitElements().isEmpty();
    boolean hasTypedefs = getTypedefs() != null && !getTypedefs().isEmpty();
    boolean hasBaseTypes = getBaseTypes() != null && !getBaseTypes().isEmpty();
    boolean hasUserStrings = getUserStrings() != null && !getUserStrings().isEmpty();
    return !hasImplicitElements && !hasTypedefs && !hasBaseTypes && !hasUserStrings &&
           !isClassExplicitly() && !isInterfaceExplicitly();
  }

  @Override
  public JSElementIndexingDataStructureImpl toStructure() {
    // Elements that are not JSIndexableImplicitElement have no structure and are dropped. Passing
    // the result back through the structure constructor can therefore give fewer elements than
    // were added.
    List<JSImplicitElementStructure> elements = myElements != null ? myElements.stream()
      .filter(el -> el instanceof JSIndexableImplicitElement)
      .map(el -> (JSIndexableImplicitElement) el)
      .map(JSIndexableImplicitElement::getStructure)
      .collect(Collectors.toList())
                                                                   : null;

    return new JSElementIndexingDataStructureImpl(
      elements, myTypedefs, myBaseTypes, myIsClassExplicitly, myIsInterfaceExplicitly, myUserStrings
    );
  }

  @Override
  public void setAddUnderlyingElementToSymbolIndex(boolean addUnderlyingElementToSymbolIndex) {
    // This flag lives only in this object; toStructure does not pass it on.
    myAddUnderlyingElementToSymbolIndex = addUnderlyingElementToSymbolIndex;
  }

  @Override
  public boolean addUnderlyingElementToSymbolIndex() {
    return myAddUnderlyingElementToSymbolIndex;
  }
}
