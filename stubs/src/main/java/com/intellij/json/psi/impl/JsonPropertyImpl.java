// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A property of an object: its name (a string literal), a colon and its value.
 */
public class JsonPropertyImpl extends ASTWrapperPsiElement implements JsonProperty {
  public JsonPropertyImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  @NotNull
  public String getName() {
    JsonValue name = getNameElement();
    return name instanceof JsonStringLiteral ? ((JsonStringLiteral)name).getValue() : name.getText();
  }

  @Override
  @NotNull
  public JsonValue getNameElement() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, JsonValue.class).get(0);
  }

  @Override
  @Nullable
  public JsonValue getValue() {
    List<JsonValue> values = PsiTreeUtil.getChildrenOfTypeAsList(this, JsonValue.class);
    return values.size() > 1 ? values.get(1) : null;
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    String quoted = "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    PsiFile file = PsiFileFactory.getInstance(getProject()).createFileFromText("dummy.json", JsonLanguage.INSTANCE, "{" + quoted + ": 0}");
    JsonObject object = PsiTreeUtil.getChildOfType(file, JsonObject.class);
    if (object == null) throw new IncorrectOperationException("Cannot rename " + this + " to " + name);
    getNameElement().replace(object.getPropertyList().get(0).getNameElement());
    return this;
  }

  @Override
  @NotNull
  public PsiReference[] getReferences() {
    // Only the references from registered providers come back here, whereas the IDE's own property
    // puts its name reference first in this array, ahead of those.
    return ReferenceProvidersRegistry.getReferencesFromProviders(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JsonElementVisitor) {
      ((JsonElementVisitor)visitor).visitProperty(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
