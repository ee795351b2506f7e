/*
 * An implicit JavaScript element located by a fixed text offset inside a file, not by a PSI node
 * of its own. Navigation finds the leaf at that offset only when asked and passes the request to
 * it. Identity (equals, hashCode, isEquivalentTo) adds the file and offset to the inherited state.
 * The file also becomes the builder's provider, and fillBuilder writes file and offset back into
 * builders so that rebuilt elements point to the same place.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlAttributeValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSOffsetBasedImplicitElement extends JSImplicitElementImpl {

  private final int myOffset;
  @NotNull
  private final PsiFile myFile;

  public JSOffsetBasedImplicitElement(@NotNull Builder builder, int offset, @NotNull PsiFile file) {
    // The builder is given the file as provider before the superclass constructor consumes it.
    super(builder.setProvider(file));
    myOffset = offset;
    myFile = file;
  }

  @Override
  @NotNull
  public PsiElement getNavigationElement() {
    return this;
  }

  @Override
  public void navigate(boolean requestFocus) {
    final PsiElement element = getElementAtOffset();
    if (element instanceof Navigatable) {
      ((Navigatable)element).navigate(requestFocus);
    }
  }

  public boolean canNavigate() {
    // Files that are not JSFile can always be navigated to; a JSFile only when it is not minified.
    return !(myFile instanceof JSFile) || !((JSFile)myFile).isMinified();
  }

  @Nullable
  public PsiElement getElementAtOffset() {
    return myFile.findElementAt(myOffset);
  }


  @Override
  public boolean isEquivalentTo(PsiElement another) {
    // An XML attribute value counts as equivalent when the leaf at the stored offset is its direct
    // child.
    if (another instanceof XmlAttributeValue) {
      PsiElement element = getElementAtOffset();
      return element != null && element.getParent() == another;
    }
    return another instanceof JSOffsetBasedImplicitElement
           && myFile.isEquivalentTo(((JSOffsetBasedImplicitElement)another).myFile)
           && myOffset == ((JSOffsetBasedImplicitElement)another).myOffset
           && myStructure.equals(((JSOffsetBasedImplicitElement)another).myStructure);
  }

  @Override
  public int getTextOffset() {
    return myOffset;
  }

  @Override
  protected void fillBuilder(@NotNull Builder builder) {
    super.fillBuilder(builder);
    builder.setFile(myFile).setOffset(myOffset);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    JSOffsetBasedImplicitElement element = (JSOffsetBasedImplicitElement)o;

    if (myOffset != element.myOffset) return false;
    if (!myFile.equals(element.myFile)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + myOffset;
    result = 31 * result + myFile.hashCode();
    return result;
  }
}
