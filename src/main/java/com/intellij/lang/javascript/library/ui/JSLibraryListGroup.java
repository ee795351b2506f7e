/*
 * Builds a dynamic menu with one toggle action per JavaScript library for the selected file.
 * Libraries are sorted with user libraries first and predefined ones last, each half by
 * case-insensitive name, with a single "Predefined" separator before the first predefined entry.
 * Each action reads the project's library mappings to show a checked or unchecked state, and when
 * run associates the library with the file or removes the file's own association inside a write
 * action, then commits through the library manager.
 */
package com.intellij.lang.javascript.library.ui;

import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.intellij.webcore.libraries.ui.ScriptingLibraryIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLibraryListGroup extends ActionGroup {
  @NotNull
  @Override
  public AnAction[] getChildren(@Nullable final AnActionEvent e) {
    // With no event or no project there is nothing to map against, so the menu is empty.
    final Project project = e != null ? e.getProject() : null;
    return project != null ? getLibraryActions(project) : AnAction.EMPTY_ARRAY;
  }

  @NotNull
  private static AnAction[] getLibraryActions(@NotNull final Project project) {
    List<AnAction> result = new ArrayList<AnAction>();
    JSLibraryManager libraryManager = JSLibraryManager.getInstance(project);
    JSLibraryMappings mappings = JSLibraryMappings.getInstance(project);
    List<ScriptingLibraryModel> libraries = sort(libraryManager.getAllLibraries());

    boolean predefinedSeparatorAdded = false;
    for (ScriptingLibraryModel library : libraries) {
      // Because sort puts predefined libraries last, this flag adds exactly one separator before
      // the first of them, and none when no library is predefined.
      if (library.isPredefined() && !predefinedSeparatorAdded) {
        result.add(new Separator("Predefined"));
        predefinedSeparatorAdded = true;
      }
      result.add(new MySetJsLibraryAction(library, mappings));
    }
    return result.toArray(AnAction.EMPTY_ARRAY);
  }

  @NotNull
  private static List<ScriptingLibraryModel> sort(@NotNull ScriptingLibraryModel[] libraries) {
    List<ScriptingLibraryModel> result = ContainerUtil.newArrayList(libraries);
    // Predefined libraries compare as greater; e.g. user "jquery", predefined "DOM" and user
    // "Angular" sort to Angular, jquery, then DOM.
    Collections.sort(result, (o1, o2) -> {
      if (o1.isPredefined() != o2.isPredefined()) {
        return o1.isPredefined() ? 1 : -1;
      }
      return o1.getName().compareToIgnoreCase(o2.getName());
    });
    return result;
  }

  private static class MySetJsLibraryAction extends AnAction {
    @NotNull private final ScriptingLibraryModel myLibrary;
    @NotNull private final JSLibraryMappings myMappings;

    private MySetJsLibraryAction(@NotNull ScriptingLibraryModel library, @NotNull JSLibraryMappings mappings) {
      // Mnemonics are escaped so characters such as an underscore in a library name are shown
      // literally instead of being read as a keyboard mnemonic marker.
      super(StringUtil.escapeMnemonics(library.getName()), null, null);
      myLibrary = library;
      myMappings = mappings;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      VirtualFile selectedFile = e.getData(CommonDataKeys.VIRTUAL_FILE);
      final Presentation presentation = e.getPresentation();

      // Without a selected file there is no target for the mapping, so the action is hidden.
      if (selectedFile == null) {
        presentation.setEnabledAndVisible(false);
        return;
      }
      else {
        presentation.setEnabledAndVisible(true);
      }

      // Checked means the library applies to the file; if it is associated with the file itself
      // the action can remove it, otherwise it comes from a containing folder or the project and
      // the action is disabled.
      if (myMappings.isLibraryInScopeFor(selectedFile, myLibrary.getName())) {
        presentation.setIcon(ScriptingLibraryIcons.CHECKED_ICON);
        if (myMappings.isAssociatedWith(selectedFile, myLibrary.getName())) {
          presentation.setDescription("Don't use library");
        }
        else {
          presentation.setEnabled(false);
          presentation.setDescription("Already set for containing folder or project.");
        }
      }
      else {
        presentation.setIcon(ScriptingLibraryIcons.UNCHECKED_ICON);
        presentation.setDescription("Use library");
      }
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      final Project project = e != null ? e.getProject() : null;
      final VirtualFile file = e != null ? e.getData(CommonDataKeys.VIRTUAL_FILE) : null;

      if (project == null || file == null) {
        return;
      }

      // Mapping changes are made inside a write action and applied by commitChanges at the end.
      WriteAction.run(() -> {
        JSLibraryManager manager = JSLibraryManager.getInstance(project);
        // Checks use the mappings captured at construction, while changes go to the manager's
        // mappings object.
        ScriptingLibraryMappings mappings = manager.getLibraryMappings();

        // A library in scope only through a folder or the project is left untouched here.
        if (myMappings.isLibraryInScopeFor(file, myLibrary.getName())) {
          if (myMappings.isAssociatedWith(file, myLibrary.getName())) {
            mappings.disassociate(file, myLibrary.getName());
          }
        }
        else {
          // The predefined flag is passed along with the name when the new association is made.
          mappings.associate(file, myLibrary.getName(), myLibrary.isPredefined());
        }

        manager.commitChanges();
      });
    }
  }
}
