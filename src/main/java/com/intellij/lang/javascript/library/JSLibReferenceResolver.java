/*
 * Links an XML attribute value to a JavaScript library file by turning the value's text into a
 * file name, finding that file through the project's JSLibraryManager and returning its PSI file.
 * The static resolveToLibrary is also usable without a reference. The reference is soft and
 * read-only, so renames and rebinding are refused.
 */
package com.intellij.lang.javascript.library;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLibReferenceResolver {

  private JSLibReferenceResolver() {
  }

  @Nullable
  public static PsiReference getLibReference(XmlAttributeValue value) {
    // Returns the first reference of the JSLibReference type, or null when the value holds none.
    for (PsiReference psiReference : value.getReferences()) {
      if (psiReference instanceof JSLibReference) {
        return psiReference;
      }
    }

    return null;
  }

  public static JSLibReference createReference(XmlAttributeValue val) {
    return new JSLibReference(val);
  }

  public static class JSLibReference implements PsiReference {
    private final XmlAttributeValue myAttributeValue;
    private final Project myProject;

    public JSLibReference(XmlAttributeValue valueElement) {
      myProject = valueElement.getProject();
      myAttributeValue = valueElement;
    }

    @NotNull
    public PsiElement getElement() {
      //noinspection ConstantConditions
      return myAttributeValue;
    }

    @NotNull
    public TextRange getRangeInElement() {
      // getValueTextRange is in document offsets, so the element's start is subtracted to make the
      // range relative; an element at 100 with value text 101..110 gives 1..10.
      final TextRange absValueRange = myAttributeValue.getValueTextRange();
      final int offset = myAttributeValue.getTextRange().getStartOffset();
      return new TextRange(absValueRange.getStartOffset() - offset, absValueRange.getEndOffset() - offset);
    }

    public PsiElement resolve() {
      return resolveToLibrary(myAttributeValue.getValue(), myProject);
    }

    @Nullable
    public static PsiElement resolveToLibrary(final String nameFragment, final Project project) {
      final JSLibraryManager libraryManager = ServiceManager.getService(project, JSLibraryManager.class);
      // The name built with true is tried first, and the one built with false only when that finds
      // no file.
      VirtualFile vf = libraryManager.getMatchingFile(JSLibraryUtil.makeUniqueFileName(nameFragment, true));
      if (vf == null) {
        vf = libraryManager.getMatchingFile(JSLibraryUtil.makeUniqueFileName(nameFragment, false));
      }
      // A file the manager returns may be stale, so it is looked up again by path; if no valid
      // file is found there, resolve yields null.
      if (vf != null && !vf.isValid()) {
        vf = findNewVirtualFile(vf);
      }

      if (vf != null) {
        PsiManager psiManager = PsiManager.getInstance(project);
        return psiManager.findFile(vf);
      }
      return null;
    }

    @Nullable
    private static VirtualFile findNewVirtualFile(@NotNull final VirtualFile vf) {
      // The path lookup runs in a read action, and a found file is returned only if it is valid.
      return ReadAction.compute(() -> {
        VirtualFileSystem fileSystem = vf.getFileSystem();
        final VirtualFile newVf = fileSystem.findFileByPath(vf.getPath());
        if (newVf != null && newVf.isValid()) {
          return newVf;
        }
        return null;
      });
    }

    @NotNull
    public String getCanonicalText() {
      //noinspection ConstantConditions
      return myAttributeValue.getValue();
    }

    /**
     * Refactorings that reach this reference fail with IncorrectOperationException.
     */
    public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
      throw new IncorrectOperationException();
    }

    public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
      throw new IncorrectOperationException();
    }

    /**
     * Always false, so usage searches never count this reference as pointing at an element.
     */
    public boolean isReferenceTo(@NotNull PsiElement element) {
      return false;
    }

    /**
     * Being soft, a failed resolve is not reported as an unresolved reference.
     */
    public boolean isSoft() {
      return true;
    }
  }
}
