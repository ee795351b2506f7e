// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source;

import com.intellij.lang.FileASTNode;
import com.intellij.lang.Language;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.ElementBase;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubTree;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A file whose tree is parsed from its view provider's text on first use.
 */
public abstract class PsiFileImpl extends ElementBase implements PsiFile {
  private IElementType myElementType;
  protected IElementType myContentElementType;
  private final FileViewProvider myViewProvider;
  private PsiFile myOriginalFile;
  private volatile FileElement myTreeElement;

  protected PsiFileImpl(@NotNull IElementType elementType, IElementType contentElementType, @NotNull FileViewProvider provider) {
    this(provider);
    init(elementType, contentElementType);
  }

  protected PsiFileImpl(@NotNull FileViewProvider provider) {
    myViewProvider = provider;
  }

  public void init(@NotNull IElementType elementType, IElementType contentElementType) {
    myElementType = elementType;
    myContentElementType = contentElementType;
  }

  public IElementType getContentElementType() {
    return myContentElementType;
  }

  /** The root node, made (not yet parsed) on first request. */
  @NotNull
  public FileElement calcTreeElement() {
    FileElement treeElement = myTreeElement;
    if (treeElement == null) {
      synchronized (this) {
        treeElement = myTreeElement;
        if (treeElement == null) {
          treeElement = new FileElement(myContentElementType, myViewProvider.getContents());
          treeElement.setPsi(this);
          myTreeElement = treeElement;
        }
      }
    }
    return treeElement;
  }

  @Nullable
  public FileElement getTreeElement() {
    return myTreeElement;
  }

  @Override
  public FileASTNode getNode() {
    return calcTreeElement();
  }

  @Nullable
  public StubTree getStubTree() {
    // This stub always returns null, so callers never get a stub tree, while the platform's file
    // returns one when the file has stubs and its tree is not loaded.
    return null;
  }

  @Nullable
  public StubElement getStub() {
    return null;
  }

  @Nullable
  public StubElement getGreenStub() {
    return null;
  }

  @Nullable
  public <T> T findChildByClass(@NotNull Class<T> aClass) {
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) return aClass.cast(child);
    }
    return null;
  }

  @NotNull
  public <T> T[] findChildrenByClass(@NotNull Class<T> aClass) {
    List<T> result = new ArrayList<>();
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) result.add(aClass.cast(child));
    }
    @SuppressWarnings("unchecked") T[] array = (T[])java.lang.reflect.Array.newInstance(aClass, result.size());
    return result.toArray(array);
  }

  @Override
  @NotNull
  public FileViewProvider getViewProvider() {
    return myViewProvider;
  }

  @Override
  public PsiManager getManager() {
    return myViewProvider.getManager();
  }

  @Override
  @NotNull
  public Project getProject() {
    return getManager().getProject();
  }

  @Override
  @NotNull
  public Language getLanguage() {
    return myElementType.getLanguage();
  }

  @Override
  public VirtualFile getVirtualFile() {
    return myViewProvider.isEventSystemEnabled() ? myViewProvider.getVirtualFile() : null;
  }

  @Override
  @NotNull
  public String getName() {
    return myViewProvider.getVirtualFile().getName();
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    // This stub always throws here, while the platform's file is renamed through its virtual file.
    throw new IncorrectOperationException("Cannot rename " + this);
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @Override
  public PsiDirectory getContainingDirectory() {
    VirtualFile file = myViewProvider.getVirtualFile();
    VirtualFile parent = file.getParent();
    return parent == null ? null : getManager().findDirectory(parent);
  }

  @Override
  public PsiDirectory getParent() {
    return getContainingDirectory();
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  @Override
  public long getModificationStamp() {
    return myViewProvider.getModificationStamp();
  }

  @Override
  @NotNull
  public PsiFile getOriginalFile() {
    return myOriginalFile == null ? this : myOriginalFile;
  }

  public void setOriginalFile(@NotNull PsiFile originalFile) {
    myOriginalFile = originalFile.getOriginalFile();
  }

  @Override
  @NotNull
  public FileType getFileType() {
    return myViewProvider.getFileType();
  }

  @Override
  @NotNull
  public PsiFile[] getPsiRoots() {
    return new PsiFile[]{this};
  }

  @Override
  public boolean processChildren(@NotNull PsiElementProcessor<PsiFileSystemItem> processor) {
    return true;
  }

  @Override
  public void subtreeChanged() {
  }

  @Override
  public TextRange getTextRange() {
    return new TextRange(0, getTextLength());
  }

  @Override
  public int getStartOffsetInParent() {
    return 0;
  }

  @Override
  public int getTextOffset() {
    return 0;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    visitor.visitFile(this);
  }

  @Override
  public boolean isValid() {
    // This stub always returns true, while the platform's file turns invalid, for example once its
    // virtual file is deleted.
    return true;
  }

  @Override
  public boolean isPhysical() {
    return myViewProvider.isEventSystemEnabled();
  }

  @Nullable
  public ItemPresentation getPresentation() {
    return null;
  }

  public void navigate(boolean requestFocus) {
  }

  public boolean canNavigate() {
    return false;
  }

  public boolean canNavigateToSource() {
    return false;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + getName();
  }
}
