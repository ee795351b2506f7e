// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.ElementManipulator;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One segment of a {@link FileReferenceSet}: it resolves to the files and directories of that name
 * in the contexts that the previous segments resolved to.
 */
public class FileReference implements PsiFileReference {
  public static final FileReference[] EMPTY = new FileReference[0];
  private static final ExtensionPointName<FileReferenceHelper> ourHelpers = ExtensionPointName.create("com.intellij.psi.fileReferenceHelper");

  private final FileReferenceSet myFileReferenceSet;
  private final int myIndex;
  private final TextRange myRange;
  private final String myText;

  public FileReference(@NotNull FileReferenceSet fileReferenceSet, TextRange range, int index, String text) {
    myFileReferenceSet = fileReferenceSet;
    myIndex = index;
    myRange = range;
    myText = text;
  }

  @NotNull
  public FileReferenceSet getFileReferenceSet() {
    return myFileReferenceSet;
  }

  public int getIndex() {
    return myIndex;
  }

  @NotNull
  public String getText() {
    return myText;
  }

  @NotNull
  @Override
  public PsiElement getElement() {
    return myFileReferenceSet.getElement();
  }

  @NotNull
  @Override
  public TextRange getRangeInElement() {
    return myRange;
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    return myText;
  }

  @Override
  public boolean isSoft() {
    return myFileReferenceSet.isSoft();
  }

  public boolean isLast() {
    return myIndex == myFileReferenceSet.getAllReferences().length - 1;
  }

  @Nullable
  public FileReference getLastFileReference() {
    return myFileReferenceSet.getLastReference();
  }

  /**
   * Where this segment resolves: the set's default contexts for the first segment, what the
   * previous segment resolved to for the others.
   */
  @NotNull
  public Collection<PsiFileSystemItem> getContexts() {
    if (myIndex == 0) return myFileReferenceSet.getDefaultContexts();
    FileReference previous = myFileReferenceSet.getReference(myIndex - 1);
    Set<PsiFileSystemItem> result = new LinkedHashSet<>();
    if (previous != null) {
      for (ResolveResult resolveResult : previous.multiResolve(false)) {
        PsiElement element = resolveResult.getElement();
        if (element instanceof PsiFileSystemItem) result.add((PsiFileSystemItem)element);
      }
    }
    return result;
  }

  @NotNull
  @Override
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    PsiElement element = getElement();
    PsiFile file = element.getContainingFile();
    // Nothing is cached, so every call walks the contexts again, and for a segment past the first
    // that means resolving all the earlier segments again through getContexts; the public class
    // caches this result through ResolveCache.
    return innerResolve(myFileReferenceSet.isCaseSensitive(), file);
  }

  @NotNull
  protected ResolveResult[] innerResolve(boolean caseSensitive, @Nullable PsiFile containingFile) {
    Collection<ResolveResult> result = new LinkedHashSet<>();
    for (PsiFileSystemItem context : getContexts()) {
      innerResolveInContext(myText, context, result, caseSensitive);
    }
    return result.toArray(ResolveResult.EMPTY_ARRAY);
  }

  /**
   * "", "." name the context itself, ".." its parent; other names its child of that name.
   */
  protected void innerResolveInContext(@NotNull String text,
                                       @NotNull PsiFileSystemItem context,
                                       @NotNull Collection<ResolveResult> result,
                                       boolean caseSensitive) {
    // Unlike the public class, a "/" segment is not taken as the context itself here and is looked
    // up as a child name instead.
    if (text.isEmpty() || ".".equals(text)) {
      result.add(new PsiElementResolveResult(context));
      return;
    }
    if ("..".equals(text)) {
      PsiFileSystemItem parent = context.getParent();
      if (parent != null) result.add(new PsiElementResolveResult(parent));
      return;
    }
    if (context instanceof FileReferenceResolver) {
      PsiFileSystemItem item = ((FileReferenceResolver)context).resolveFileReference(this, text);
      if (item != null) result.add(new PsiElementResolveResult(item));
      return;
    }
    VirtualFile directory = context.getVirtualFile();
    if (directory == null || !directory.isDirectory()) return;
    PsiManager manager = context.getManager();
    for (VirtualFile child : directory.getChildren()) {
      String name = child.getName();
      if (caseSensitive ? name.equals(text) : name.equalsIgnoreCase(text)) {
        PsiFileSystemItem item = FileReferenceHelper.getPsiFileSystemItem(manager, child);
        if (item != null) result.add(new PsiElementResolveResult(item));
      }
    }
  }

  /**
   * The single file or directory this segment resolves to, or null when it resolves to none or to
   * several.
   */
  @Nullable
  @Override
  public PsiFileSystemItem resolve() {
    ResolveResult[] results = multiResolve(false);
    PsiElement element = results.length == 1 ? results[0].getElement() : null;
    return element instanceof PsiFileSystemItem ? (PsiFileSystemItem)element : null;
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    if (!(element instanceof PsiFileSystemItem)) return false;
    for (ResolveResult result : multiResolve(false)) {
      if (element.getManager().areElementsEquivalent(element, result.getElement())) return true;
    }
    return false;
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    return rename(newElementName);
  }

  /**
   * Puts the new name in place of this segment's text.
   */
  protected PsiElement rename(@NotNull String newName) throws IncorrectOperationException {
    PsiElement element = getElement();
    ElementManipulator<PsiElement> manipulator = ElementManipulators.getManipulator(element);
    if (manipulator == null) throw new IncorrectOperationException("Cannot rename in " + element);
    return manipulator.handleContentChange(element, getRangeInElement(), newName);
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    return bindToElement(element, myFileReferenceSet.isAbsolutePathReference());
  }

  /**
   * Replaces the whole path with the path of the element from the first context that holds it.
   */
  public PsiElement bindToElement(@NotNull PsiElement element, boolean absolute) throws IncorrectOperationException {
    // The absolute flag is ignored, so the path always comes from the set's default contexts; the
    // public class builds a path from a root when the flag is true.
    if (!(element instanceof PsiFileSystemItem)) throw new IncorrectOperationException("Cannot bind to " + element);
    PsiFileSystemItem target = (PsiFileSystemItem)element;
    VirtualFile targetFile = target.getVirtualFile();
    String newPath = null;
    if (targetFile != null) {
      PsiFile file = getElement().getContainingFile();
      VirtualFile current = file != null ? file.getOriginalFile().getVirtualFile() : null;
      for (PsiFileSystemItem context : getContextsForBindToElement(current, getElement().getProject(), null)) {
        String relative = PsiFileSystemItemUtil.findRelativePath(context, target);
        if (relative != null) {
          newPath = relative;
          break;
        }
      }
    }
    if (newPath == null) newPath = target.getName();
    FileReference first = myFileReferenceSet.getReference(0);
    FileReference last = myFileReferenceSet.getLastReference();
    TextRange range = first == null || last == null
                      ? getRangeInElement()
                      : new TextRange(first.getRangeInElement().getStartOffset(), last.getRangeInElement().getEndOffset());
    PsiElement context = getElement();
    ElementManipulator<PsiElement> manipulator = ElementManipulators.getManipulator(context);
    if (manipulator == null) throw new IncorrectOperationException("Cannot bind in " + context);
    return manipulator.handleContentChange(context, range, newPath);
  }

  @NotNull
  protected Collection<PsiFileSystemItem> getContextsForBindToElement(@Nullable VirtualFile curVFile,
                                                                      @NotNull Project project,
                                                                      @Nullable FileReferenceHelper helper) {
    return myFileReferenceSet.getDefaultContexts();
  }

  /**
   * The name of the file that this segment names, for a fix that creates it.
   */
  @NotNull
  public String getFileNameToCreate() {
    return getCanonicalText();
  }

  /**
   * The fixes offered when the reference does not resolve: those that the registered file reference helpers give.
   */
  public LocalQuickFix @NotNull [] getQuickFixes() {
    List<LocalQuickFix> fixes = new ArrayList<>();
    for (FileReferenceHelper helper : ourHelpers.getExtensionList()) {
      fixes.addAll(helper.registerFixes(this));
    }
    return fixes.toArray(LocalQuickFix.EMPTY_ARRAY);
  }

  @Nullable
  public String getNewFileTemplateName() {
    return null;
  }

  /**
   * What completion shows for a candidate; null lets it be shown as it is.
   */
  @Nullable
  protected Object createLookupItem(PsiElement candidate) {
    return null;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myText + ")";
  }
}
