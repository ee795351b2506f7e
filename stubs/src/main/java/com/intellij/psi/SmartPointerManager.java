// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Makes element pointers. The trees here do not get reparsed, so a pointer simply holds its element.
 */
public class SmartPointerManager {
  private static final Map<Project, SmartPointerManager> ourInstances = new WeakHashMap<>();

  private final Project myProject;

  protected SmartPointerManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static SmartPointerManager getInstance(@NotNull Project project) {
    synchronized (ourInstances) {
      return ourInstances.computeIfAbsent(project, SmartPointerManager::new);
    }
  }

  @NotNull
  public static <E extends PsiElement> SmartPsiElementPointer<E> createPointer(@NotNull E element) {
    return getInstance(element.getProject()).createSmartPsiElementPointer(element);
  }

  @NotNull
  public <E extends PsiElement> SmartPsiElementPointer<E> createSmartPsiElementPointer(@NotNull E element) {
    return createSmartPsiElementPointer(element, element.getContainingFile());
  }

  @NotNull
  public <E extends PsiElement> SmartPsiElementPointer<E> createSmartPsiElementPointer(@NotNull E element, PsiFile containingFile) {
    return new HardPointer<>(myProject, element, containingFile);
  }

  /**
   * Empty body in this stub. The IDE's class stops tracking the pointer so that its element can be
   * freed.
   */
  public void removePointer(@NotNull SmartPsiElementPointer<?> pointer) {
  }

  private static final class HardPointer<E extends PsiElement> implements SmartPsiElementPointer<E> {
    private final Project myProject;
    private final E myElement;
    private final PsiFile myFile;

    HardPointer(@NotNull Project project, @NotNull E element, @Nullable PsiFile file) {
      myProject = project;
      myElement = element;
      myFile = file;
    }

    @Override
    public E getElement() {
      return myElement.isValid() ? myElement : null;
    }

    @Override
    public PsiFile getContainingFile() {
      return myFile;
    }

    @Override
    @NotNull
    public Project getProject() {
      return myProject;
    }

    @Override
    public VirtualFile getVirtualFile() {
      return myFile == null ? null : myFile.getVirtualFile();
    }

    @Override
    public Segment getRange() {
      return myElement.getTextRange();
    }

    @Override
    public Segment getPsiRange() {
      return myElement.getTextRange();
    }
  }
}
