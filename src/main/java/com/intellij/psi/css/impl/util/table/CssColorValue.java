/*
 * Supplies the color variants offered for a CSS property value: a user-color lookup plus one child
 * per known color sample. When variants are requested, hex colors found in the project's CSS index
 * within the element's scope are gathered. Named samples whose value matches one of these colors
 * are pulled out of the static list and re-added as popular entries that keep their name. After a
 * '#' token no names are matched, so every child stays and the popular colors are appended without
 * names.
 */
package com.intellij.psi.css.impl.util.table;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssPropertyValue;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.impl.CssTermTypes;
import com.intellij.psi.css.impl.util.completion.CssCompletionUtil;
import com.intellij.psi.css.index.CssIndex;
import com.intellij.psi.css.index.CssIndexValue;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.xml.util.ColorSampleLookupValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssColorValue extends CssLookupValue {
  private boolean myAllColorKeywordsKnown;

  public CssColorValue() {
    this(true);
  }

  /**
   * When the flag is true, each sample is rebuilt with its name and value and a true third
   * argument. Otherwise the shared sample object is added as it is.
   */
  public CssColorValue(boolean allColorKeywordsKnown) {
    super(CssTableValue.Type.OR, CssTermTypes.COLOR);
    addChild(new CssPropertyValueImpl(CssCompletionUtil.lookupForUserColorLookup()));

    for (ColorSampleLookupValue color : ColorSampleLookupValue.getColors()) {

      myAllColorKeywordsKnown = allColorKeywordsKnown;

      if (myAllColorKeywordsKnown) {
        String colorName = color.getName();

        addChild(new MyCssPropertyValueImpl(new ColorSampleLookupValue(colorName, color.getValue(), true)));
      }
      else {
        addChild(new MyCssPropertyValueImpl(color));
      }
    }
  }

  @SuppressWarnings({"AssignmentToForLoopParameter"})
  @Override
  public
  @NotNull
  List<? extends CssPropertyValue> getDynamicVariants(@NotNull PsiElement contextElement) {
    List<? extends CssPropertyValue> children = getChildren();

    Set<String> popularColors = getPopularColors(contextElement);
    ASTNode contextElementNode = contextElement.getNode();
    // When the context node is a CSS hash token, the name map stays null. Then no child is skipped
    // and each popular entry gets a null name.
    boolean afterSharp = contextElementNode != null && contextElementNode.getElementType() == CssElementTypes.CSS_HASH;
    Map<String, String> popularColorNames = afterSharp ? null : new HashMap<>(popularColors.size());
    List<CssPropertyValue> result = new ArrayList<>(children.size() + popularColors.size());

    for (CssPropertyValue propertyValue : children) {
      if (popularColorNames != null) {
        Object variant = propertyValue.getValue();

        if (variant instanceof ColorSampleLookupValue) {
          ColorSampleLookupValue cslValue = (ColorSampleLookupValue)variant;
          String hashValue = cslValue.getValue();

          // The match is an exact string comparison. For example, if popularColors holds "#abc"
          // and a named child sample has the value "#abc", that child is dropped here and its name
          // is carried over to the popular entry built below.
          if (popularColors.contains(hashValue)) {
            String colorName = cslValue.getName();

            // A sample without a name stays in the result even when its value is popular.
            if (colorName != null) {
              popularColorNames.put(hashValue, colorName);
              continue;
            }
          }
        }
      }

      result.add(propertyValue);
    }

    // Popular entries come after the remaining children, in the set's iteration order, which is
    // not fixed.
    for (String colorHash : popularColors) {
      String colorName = popularColorNames != null ? popularColorNames.get(colorHash) : null;

      result.add(new MyCssPropertyValueImpl(new MyPopularColorLookupValue(colorName, colorHash, myAllColorKeywordsKnown)));
    }

    return result;
  }

  /**
   * Returns '#'-prefixed index keys of the color type that have a non-empty value in at least one
   * file in scope, deduplicated while ignoring case.
   */
  private static Set<String> getPopularColors(PsiElement psiElement) {
    Set<String> result = new HashSet<>();
    Set<String> resultLower = new HashSet<>();

    FileBasedIndex fbIndex = FileBasedIndex.getInstance();
    Collection<String> allCssNames = fbIndex.getAllKeys(CssIndex.CSS_INDEX, psiElement.getProject());

    Module module = ModuleUtilCore.findModuleForPsiElement(psiElement);
    // Inside a module, the scope unites the module-with-dependencies scope and the
    // content-with-dependencies scope. Without a module, the whole project scope is used.
    GlobalSearchScope scope = module != null
                              ? module.getModuleWithDependenciesScope().uniteWith(module.getModuleContentWithDependenciesScope())
                              : GlobalSearchScope.projectScope(psiElement.getProject());

    for (String cssName : allCssNames) {
      if (CssIndexValue.keyType(cssName) != CssIndexValue.COLOR) continue;

      // processing stops (returns false) as soon as some file in scope has a non-empty value for this color
      boolean allEmpty = FileBasedIndex.getInstance().processValues(CssIndex.CSS_INDEX, cssName, null, (file, value) -> {
        return value.isEmpty();
      }, scope);

      if (!allEmpty) {
        String color = '#' + cssName;

        // The lower-cased set keeps one spelling per color: keys "FFF" and "fff" give a single
        // entry, in whichever casing comes first.
        if (resultLower.add(StringUtil.toLowerCase(color))) {
          result.add(color);
        }
      }
    }

    return result;
  }
  
  /**
   * This is an inner class, so each child can hand its belongs check to the enclosing color value.
   */
  private class MyCssPropertyValueImpl extends CssPropertyValueImpl {
    MyCssPropertyValueImpl(ColorSampleLookupValue color) {
      super(color);
    }

    @Override
    public boolean isValueBelongs(@Nullable PsiElement psiElement) {
      return CssColorValue.this.isValueBelongs(psiElement);
    }
  }

  public static class MyPopularColorLookupValue extends ColorSampleLookupValue {
    public MyPopularColorLookupValue(String name, String value, boolean isStandard) {
      super(name, value, isStandard);
    }
  }
}
