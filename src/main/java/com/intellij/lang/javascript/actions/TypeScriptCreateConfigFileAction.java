/*
 * Menu action that creates a tsconfig.json from the internal file template of that name. update
 * shows and enables it only when the event has a module with web features and a project, the IDE
 * view has exactly one selected directory, and that directory has no tsconfig.json child.
 * actionPerformed looks up the selected directory again and creates the file only if one is found.
 */
package com.intellij.lang.javascript.actions;

import com.intellij.ide.IdeView;
import com.intellij.ide.actions.CreateFileFromTemplateAction;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.json.JsonFileType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleTypeWithWebFeatures;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCreateConfigFileAction extends AnAction implements DumbAware {
  public static final String TSCONFIG_JSON = "tsconfig.json";

  public TypeScriptCreateConfigFileAction() {
    // Action text and description are built from the file name, and the icon is the JSON file
    // type's icon.
    super(TSCONFIG_JSON + " File", "Creates a new " + TSCONFIG_JSON + " file", JsonFileType.INSTANCE.getIcon());
  }

  public void actionPerformed(@NotNull AnActionEvent e) {
    final PsiDirectory directory = getPsiDirectory(e);
    // The directory is null when zero or several directories are selected, and then the action
    // does nothing.
    if (directory != null) {
      createConfigFile(directory);
    }
  }

  private static PsiFile createConfigFile(final PsiDirectory directory) {
    final FileTemplate configTemplate = FileTemplateManager.getInstance(directory.getProject()).getInternalTemplate(TSCONFIG_JSON);
    // The new file gets the template's name, tsconfig.json, inside the selected directory.
    return CreateFileFromTemplateAction.createFileFromTemplate(TSCONFIG_JSON, configTemplate, directory, null, true);
  }

  public void update(@NotNull final AnActionEvent e) {
    final Module module = e.getData(LangDataKeys.MODULE);
    if (module != null && ModuleTypeWithWebFeatures.isAvailable(module)) {
      boolean available = false;
      final Project project = e.getProject();
      if (project != null) {
        final PsiDirectory directory = getPsiDirectory(e);
        if (directory != null) {
          // packageJson holds the selected directory's own file. The action stays available only
          // while that directory has no tsconfig.json child, so it hides once the file exists.
          final VirtualFile packageJson = directory.getVirtualFile();
          if (packageJson.isDirectory() &&
              packageJson.findChild(TSCONFIG_JSON) == null) {
            available = true;
          }
        }
      }
      // With a suitable module but no project or no single directory, available stays false and
      // the action is hidden.
      e.getPresentation().setEnabledAndVisible(available);
    }
    else {
      e.getPresentation().setEnabledAndVisible(false);
    }
  }

  @Nullable
  private static PsiDirectory getPsiDirectory(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    final IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
    if (view != null) {
      final PsiDirectory[] directories = view.getDirectories();
      // A selection of more than one directory, or of none, is treated as having no target.
      return directories.length == 1 ? directories[0] : null;
    }
    return null;
  }

}
