// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.impl.FilePropertyPusher;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-file (or per-directory) choices of a project, such as the language level of files. A file
 * without its own choice takes that of the closest parent directory that has one; null stands for
 * the whole project.
 */
public abstract class LanguagePerFileMappings<T> implements PerFileMappings<T> {
  private final Project myProject;
  private final Map<VirtualFile, T> myMappings = new HashMap<>();

  public LanguagePerFileMappings(@NotNull Project project) {
    myProject = project;
  }

  @Nullable
  protected FilePropertyPusher<T> getFilePropertyPusher() {
    return null;
  }

  @NotNull
  protected String serialize(@NotNull T t) {
    return t.toString();
  }

  @NotNull
  public abstract List<T> getAvailableValues();

  @Override
  @NotNull
  public synchronized Map<VirtualFile, T> getMappings() {
    return new HashMap<>(myMappings);
  }

  @Override
  public synchronized void setMappings(@NotNull Map<VirtualFile, T> mappings) {
    myMappings.clear();
    myMappings.putAll(mappings);
  }

  public synchronized void setMapping(@Nullable VirtualFile file, @Nullable T value) {
    if (value == null) myMappings.remove(file); else myMappings.put(file, value);
  }

  /** The choice made for the file itself, or null. */
  @Nullable
  public synchronized T getImmediateMapping(@Nullable VirtualFile file) {
    return myMappings.get(file);
  }

  /** The choice of the file or of its closest parent, or of the project. */
  @Nullable
  public synchronized T getMapping(@Nullable VirtualFile file) {
    for (VirtualFile f = file; f != null; f = f.getParent()) {
      T value = myMappings.get(f);
      if (value != null) return value;
    }
    return myMappings.get(null);
  }
}
