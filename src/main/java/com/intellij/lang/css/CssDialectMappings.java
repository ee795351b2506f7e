package com.intellij.lang.css;

import com.intellij.lang.LanguagePerFileMappings;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The CSS dialect chosen per file or directory of a project.
 */
public class CssDialectMappings extends LanguagePerFileMappings<CssDialect> {
  public CssDialectMappings(@NotNull Project project) {
    super(project);
  }

  public static CssDialectMappings getInstance(@NotNull Project project) {
    // One instance per project, kept as a project service.
    return ServiceManager.getService(project, CssDialectMappings.class);
  }

  @NotNull
  @Override
  public List<CssDialect> getAvailableValues() {
    // The choices are recomputed on each call, CLASSIC first.
    return CssDialect.getAvailableDialects();
  }

  @NotNull
  @Override
  protected String serialize(@NotNull CssDialect dialect) {
    // Stored by getName, so two dialects sharing a name cannot be told apart once stored.
    return dialect.getName();
  }

  /**
   * The dialect mapped to the file or its closest mapped directory; plain CSS when none is.
   */
  @NotNull
  public CssDialect getDefaultMapping(@Nullable VirtualFile file) {
    CssDialect dialect = getMapping(file);
    // When nothing is mapped, the file is plain CSS.
    return dialect != null ? dialect : CssDialect.CLASSIC;
  }
}
