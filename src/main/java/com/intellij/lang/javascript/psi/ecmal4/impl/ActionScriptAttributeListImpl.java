/*
 * Gives ActionScript attribute lists access to their attributes, namespace, modifiers and
 * conditional-compile reference, reading the green stub when one exists. Two lazily built volatile
 * caches, the attribute array and a name-to-attribute map, are filled under double-checked
 * locking. The map is built from the array, so clearCaches and clone reset both together.
 * resolveNamespaceValue tries the stub first, then a per-element cached value that depends on the
 * containing file, and falls back to the raw namespace text while indexes are not ready.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSConditionalCompileVariableReference;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataCache;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;

import gnu.trove.THashMap;

import java.util.Collections;
import java.util.Map;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionScriptAttributeListImpl extends JSAttributeListImpl {
  /**
   * Null until the first getAttributes call, and reset to null by clearCaches and clone.
   */
  private volatile JSAttribute[] myAttributes;
  /**
   * Each value is either one JSAttribute or a JSAttribute array when the same name appears more
   * than once, which saves an array for the common single case.
   */
  private volatile Map<String, Object> myNameToAttributesMap;

  public ActionScriptAttributeListImpl(final ASTNode node) {
    super(node);
  }

  public ActionScriptAttributeListImpl(@NotNull JSAttributeListStub stub, @NotNull JSStubElementType<JSAttributeListStub, JSAttributeList> elementType) {
    super(stub, elementType);
  }

  @Override
  public JSConditionalCompileVariableReference getConditionalCompileVariableReference() {
    final JSAttributeListStub stub = (JSAttributeListStub)getGreenStub();
    // When the stub records that there is no conditional compile variable, the tree is never
    // loaded. Otherwise the AST is still searched.
    if (stub != null && !stub.hasConditionalCompilerVariable()) return null;
    ASTNode conditionalCompileVarRef = getNode().findChildByType(JSElementTypes.CONDITIONAL_COMPILE_VARIABLE_REFERENCE);
    return conditionalCompileVarRef != null? (JSConditionalCompileVariableReference) conditionalCompileVarRef.getPsi() : null;
  }

  public PsiElement add(@NotNull PsiElement element) throws IncorrectOperationException {
    if (element.getNode().getElementType() == JSTokenTypes.OVERRIDE_KEYWORD) {
      // An override keyword is inserted before the first child instead of being appended like
      // other elements.
      return JSChangeUtil.doDoAddBefore(this, element, getFirstChild());
    } else {
      return super.add(element);
    }
  }

  @Override
  @NotNull
  public JSAttribute[] getAttributes() {
    if (myAttributes == null) {
      synchronized (this) {
        // Second check under the lock stops two threads from both computing the array, and
        // volatile makes the published array visible to readers outside the lock.
        if (myAttributes == null) {
          myAttributes = getStubOrPsiChildren(JSStubElementTypes.ATTRIBUTE, JSAttribute.ARRAY_FACTORY);
        }
      }
    }
    return myAttributes;
  }

  @Override
  @NotNull
  public JSAttribute[] getAttributesByName(@NotNull final String name) {
    initAttributes();

    // initAttributes guarantees the map is non-null here, even when the list has no named
    // attributes.
    final Object o = myNameToAttributesMap.get(name);
    if (o == null) {
      return JSAttribute.EMPTY_ARRAY;
    }
    else if (o instanceof JSAttribute) {
      return new JSAttribute[]{(JSAttribute)o};
    } else {
      return (JSAttribute[])o;
    }
  }

  private void initAttributes() {
    if (myNameToAttributesMap == null) {
      synchronized (this) {
        if (myNameToAttributesMap == null) {
          Map<String,Object> map = null;

          // For attributes A, B and C all named "x", the entry for "x" goes from A to [A, B] to
          // [A, B, C]. Attributes with a null name are left out and cannot be found by name.
          for (final JSAttribute attr : getAttributes()) {
            final String name = attr.getName();

            if (name != null) {
              if (map != null) {
                final Object o = map.get(name);
                if (o == null) {
                  map.put(name, attr);
                } else if (o instanceof JSAttribute) {
                  map.put(name, new JSAttribute[] {(JSAttribute)o, attr});
                } else {
                  map.put(name, ArrayUtil.append((JSAttribute[])o, attr, JSAttribute.class));
                }
              } else {
                // The map is created only when the first named attribute is seen.
                map = new THashMap<String, Object>();
                map.put(name, attr);
              }
            }
          }
          if (map == null)
            map = Collections.emptyMap();
          myNameToAttributesMap = map;
        }
      }
    }
  }

  @Override
  public JSAttribute findAttributeByName(@NotNull String name) {
    initAttributes();
    final Object o = myNameToAttributesMap.get(name);
    if (o == null) {
      return null;
    }
    else if (o instanceof JSAttribute) {
      return (JSAttribute) o;
    }
    else {
      // With repeated names, the first attribute in child order is returned.
      return ((JSAttribute[])o)[0];
    }
  }

  @Override
  @Nullable
  public String getNamespace() {
    final JSAttributeListStub attributeListStub = (JSAttributeListStub)getGreenStub();
    if (attributeListStub != null) return attributeListStub.getNamespace();

    final JSReferenceExpression namespaceElement = getNamespaceElement();
    // This is the unresolved source text of the namespace reference, not its resolved value.
    return namespaceElement != null ? namespaceElement.getText():null;
  }

  @Override
  public JSReferenceExpression getNamespaceElement() {
    ASTNode node = getNode().findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
    return node != null ? (JSReferenceExpression)node.getPsi():null;
  }

  @Override
  public boolean hasModifier(@NotNull final JSAttributeList.ModifierType modifier) {
    final JSAttributeListStub stub = (JSAttributeListStub)getGreenStub();
    if (stub != null) {
      return stub.hasModifier(modifier);
    }

    if (hasExplicitModifier(modifier)) return true;

    final PsiElement parent;
    // A static modifier is also implied when the list belongs to a namespace declaration whose
    // enclosing parent is a class.
    if (modifier == JSAttributeList.ModifierType.STATIC && (parent = getParent()) instanceof JSNamespaceDeclaration) {
      final PsiElement grandParent = JSResolveUtil.findParent(parent);
      return grandParent instanceof JSClass;
    }
    return false;
  }

  /**
   * Key under which each element stores its cached resolved namespace.
   */
  private static final Key<CachedValue<String>> ourCachedResolvedNsKey = Key.create("ourCachedResolvedNs");
  private static final UserDataCache<CachedValue<String>, JSElement, Object> ourCachedOpenedNsesCache =
    new UserDataCache<CachedValue<String>, JSElement, Object>() {
      protected CachedValue<String> compute(final JSElement element, final Object p) {
        // The cached value depends on the containing file, so any change to that file causes the
        // namespace reference to be calculated again.
        return CachedValuesManager.getManager(element.getProject()).createCachedValue(
          () -> new CachedValueProvider.Result(JSPsiImplUtils.calcNamespaceReference(element), element.getContainingFile()), false);
      }
    };

  public String resolveNamespaceValue() {
    String ns = tryResolveNamespaceValueFromStub();
    if (ns != null) return ns;

    try {
      return ourCachedOpenedNsesCache.get(ourCachedResolvedNsKey, this, null).getValue();
    } catch (IndexNotReadyException ex) {
      // While indexes are being built the reference cannot be resolved, so the unresolved
      // namespace text is returned instead.
      return getNamespace();
    }
  }

  @Override
  @NotNull
  public ES6Decorator[] getDecorators() {
    // ActionScript attribute lists carry no ES6 decorators.
    return ES6Decorator.EMPTY_ARRAY;
  }

  @Nullable
  public String tryResolveNamespaceValueFromStub() {
    // Null means there is no stub or the stub holds no resolved namespace, which sends the caller
    // on to the cached calculation.
    JSAttributeListStub stub = (JSAttributeListStub)getGreenStub();
    if (stub != null) {
      String resolvedNamespace = stub.getResolvedNamespace();
      // "-\"-" marks a stub whose namespace was not resolved
      if (!"-\"-".equals(resolvedNamespace)) {
        return resolvedNamespace;
      }
    }
    return null;
  }

  @Override
  public void clearCaches() {
    super.clearCaches();
    myNameToAttributesMap = null;
    // Both fields must be cleared, because initAttributes rebuilds the map from getAttributes and
    // would otherwise reuse a stale array.
    myAttributes = null;
  }

  /**
   * SneakyThrows lets CloneNotSupportedException pass through without a throws clause.
   */
  @SneakyThrows
  protected Object clone() {
    final ActionScriptAttributeListImpl attrList = (ActionScriptAttributeListImpl) super.clone();
    // The copied cache fields are reset so the clone builds its own array and map from its own
    // children.
    attrList.myNameToAttributesMap = null;
    attrList.myAttributes = null;
    return attrList;
  }
}
