/*
 * Registers the TypeScript code style settings with the IDE. It decides which options each
 * settings page shows, which sample code each page previews, the default values, and the editor
 * and configurable used to change them. The platform asks getCodeSample for a page's text and
 * parses it through createFileFromText as TypeScript with JSX, which yields the preview file.
 * Defaults, the indent editor and the shared option set are all delegated to JavaScript helpers,
 * so TypeScript starts out like JavaScript, and customizeSettings then adds only the
 * TypeScript-specific options. Those extra options live in the TypeScriptCodeStyleSettings
 * container that createCustomSettings builds.
 */
package com.intellij.lang.typescript.formatter;

import com.intellij.application.options.IndentOptionsEditor;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.formatter.JSIndentOptionsEditor;
import com.intellij.lang.javascript.formatter.JSLanguageCodeStyleSettingsProvider;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.codeStyle.CodeStyleConfigurable;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsCustomizable;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;
import com.intellij.util.ArrayUtilRt;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no state apart from three constant sample texts. Every method returns a constant, builds a
 * new object, or forwards to a JavaScript helper.
 */
public class TypeScriptLanguageCodeStyleSettingsProvider extends LanguageCodeStyleSettingsProvider {

  /**
   * Preview for the blank lines page. It holds class fields and methods, a nested function and
   * interface members, so the around-field, around-method and interface options each have a place
   * to act. The two empty lines after "var x = 1;" give the keep-blank-lines limits something
   * visible to trim.
   */
  private static final String BLANK_LINES_SAMPLE =
    "/**\n" +
    " * This is a sample file\n" +
    " */\n" +
    "import {Component} from 'React'\n" +
    "import {add, subtract} from 'utils';\n" +
    "class Foo {\n" +
    "    field1 = 1;\n" +
    "    field2 = 2;\n" +
    "    foo() {\n" +
    "        console.log('foo')\n" +
    "    }\n" +
    "    static bar() {\n" +
    "        function hello(n) {\n" +
    "            console.log('hello ' + n)\n" +
    "        }\n" +
    "        var x = 1;\n\n\n" +
    "        while (x < 10) {\n" +
    "            hello(x)\n" +
    "        }\n" +
    "    }\n" +
    "}\n" +
    "interface IFoo {\n" +
    "    field: number\n" +
    "    field2: number\n" +
    "    foo(): void;\n" +
    "}\n";

  /**
   * Preview for the spacing page, chosen to exercise the TypeScript spacing options added in
   * customizeSettings. It has type annotations with colons, an object type literal in braces,
   * union and intersection types and class and module braces, plus generator stars, arrow
   * functions and JSX markup. The JSX parts parse only because createFileFromText uses the
   * TypeScript-with-JSX dialect. This is also the fallback sample for any page type not matched in
   * getCodeSample.
   */
  private static final String SPACING_CODE_SAMPLE =
    "import {Component} from 'react'\n" +
    "module Greetings {\n" +
    "    export abstract class Greeter<T> {\n" +
    "        greetNTimes(to, {from, times}: { from: string[], times: number }) {\n" +
    "            return range(times).map(item => this.greet(to, from))\n" +
    "        }\n" +
    "\n" +
    "        abstract greet(to: string, from: string[]): T\n" +
    "    }\n" +
    "\n" +
    "    export class ConsoleGreeter extends Greeter<string> {\n" +
    "        greet(to: string, from: string[]): string {\n" +
    "            return `Hello, ${to} from ${from.join(',')}`\n" +
    "        }\n" +
    "    }\n" +
    "\n" +
    "    export class ReactGreeter extends Greeter<JSX.Element> {\n" +
    "        greet(to, from): JSX.Element {\n" +
    "            return (<div className=\"greeting\">\n" +
    "                Hello, {to} from\n" +
    "                {from.map(name => <Name>{name}</Name>)}\n" +
    "            </div>)\n" +
    "        }\n" +
    "    }\n" +
    "\n" +
    "   type Season = Winter | Spring | Summer | Autumn;\n" +
    "\n" +
    "   type Foobar = \n" +
    "            { foo: string } \n" +
    "            & { bar: number }\n" +
    "\n" +
    "   var g:Greetings.ReactGreeter = new ReactGreeter()\n" +
    "\n" +
    "   function *fibonacci(current = 1, next = 1) {\n" +
    "       yield current;\n" +
    "       yield *fibonacci(next, current + next);\n" +
    "   }\n" +
    "\n" +
    "   let [first, second, ...rest] = take(fibonacci(), 10)\n" +
    "\n" +
    "function foo(x,y,z) {\n" +
    "    var i = 0;\n" +
    "    var x = {0:\"zero\",1:\"one\"};\n" +
    "    var a = [0,1,2];\n" +
    "    var foo = function () {}\n" +
    "    var asyncFoo = async (x, y, z) => { }\n" +
    "    var v = x.map( s => s.length );\n" +
    "    if (!i > 10) {\n" +
    "        for (var j = 0; j < 10; j++) {\n" +
    "            switch (j) {\n" +
    "                case 0:\n" +
    "                    value = \"zero\";\n" +
    "                    break;\n" +
    "                case 1:\n" +
    "                    value = \"one\";\n" +
    "                    break;\n" +
    "            }\n" +
    "            var c = j > 5 ? \"GT 5\" : \"LE 5\";\n" +
    "        }\n" +
    "    } else {\n" +
    "        var j = 0;\n" +
    "        try {\n" +
    "            while (j < 10) {\n" +
    "                if (i == j || j > 5) {\n" +
    "                    a[j] = i + j * 12;\n" +
    "                }\n" +
    "                i = (j << 2) & 4;\n" +
    "                j++;\n" +
    "            }\n" +
    "            do {\n" +
    "                j--;\n" +
    "            } while (j > 0)\n" +
    "        } catch (e) {\n" +
    "            alert(\"Failure: \" + e.message);\n" +
    "        } finally {\n" +
    "            reset(a,i);\n" +
    "        }\n" +
    "    }\n" +
    "}}\n";


  /**
   * Preview for the wrapping and braces page. It has long import lists, an extends/implements
   * clause, long variable lists, nested object literals and chained calls. It also has JSDoc and
   * line comments long enough to cross the right margin, and control statements with and without
   * braces. The final union type is there for the union wrap and align options.
   */
  private static final String WRAPPING_CODE_SAMPLE =
    "import {Component} from 'react'\n" +
    "import {Rx} from 'rxjs/Observable'\n" +
    "import {property1, property2, property3} from './myModule.js'\n" +
    "\n" +
    "class Foo extends BarComponent implements BazService, QuuxProvider {\n" +
    "}\n" +
    "\n" +
    "function buzz() { return 0; }\n" +
    "var x = 1, y = 2, foregroundColor = 'transparent', highlightColor = 'lime', font = 'Arial';\n" +
    "/*\n" +
    " Multiline\n" +
    "   C-style\n" +
    "     Comment\n" +
    " */\n" +
    "var myLink  = {img: \"btn.gif\"},\n" +
    "    local   = true,\n" +
    "    initial = -1;\n" +
    "width = 400\n" +
    "height = 300\n" +
    "\n" +
    "var foo = {\n" +
    "    numbers:['one', 'two', 'three', 'four', 'five', 'six'],\n" +
    "    data : {a:{id: 123, type: \"String\", isAvailable: true},\n" +
    "b:{id: 456, type:\"Int\"}},\n" +
    "// fBar : function (x,y);\n" +
    "    fOne:function(a, b, c, d, e, f, g, h) {\n" +
    "        var x = a + b + c + d + e + f + g + h;\n" +
    "        fTwo(a, b, c, fThree(d, e, f, g, h));\n" +
    "        var z = a == 'Some string' ? 'yes' : 'no';\n" +
    "        z = a == 10 ? 'yes' : 'no';\n" +
    "        var colors = ['red', 'green', 'blue', 'black', 'white', 'gray'];\n" +
    "        for (j = 0; j < 2; j ++) i = a;" +
    "        for (var i = 0; i < colors.length; i++)\n" +
    "             var colorString = this.numbers[i];\n" +
    "    },\n" +
    "\n" +
    " chainedCallSample: function(a,b,c,d,e,f) {\n" +
    "        chainRoot.firstCall(a,b,c,d,e,f,g).secondCall(a,b,c,d).thirdCall(a,b,c,d).fourthCall().q(a).r(a,b).s();\n" +
    "        chainRoot.x().y()\n" +
    "        .z();" +
    "     },\n" +
    " callArgumentsSample: function () {\n" +
    "    this.fTwo(\"one\", \"two\", \"three\", \"four\");\n" +
    "    this.fThree({\n" +
    "      strA: \'a\',\n" +
    "      strB: \'b\',\n" +
    "      strC: \'c\',\n" +
    "      strD: \'d\'\n" +
    "    }, \'strE\');\n" +
    "    [1, 2, 3].reduce(function (previousValue, currentValue) {\n" +
    "      return previousValue + currentValue;\n" +
    "    }, 10);\n" +
    "  },\n" +
    "    /**\n" +
    "     * Function JSDoc. Long lines can be wrapped with \'Comments\'/\'Wrap at right margin\' option\n" +
    "     * @param {string} a Parameter A description.\n" +
    "     * @param {string} b Parameter B description. Can extend beyond the right margin.\n" +
    "     */\n" +
    "    fTwo:function(a, b, c, d) {\n" +
    "        foo(a, b, c, d); // Line comment which can be wrapped if long.\n" +
    "        if (true)\n" +
    "            return c;\n" +
    "        if (a == 'one' && (b == 'two' || c == 'three')) {\n" +
    "            return a + b + c + d;\n" +
    "        } else return strD;\n" +
    "        if (a == 'one') {\n" +
    "            return 1;\n" +
    "        }\n" +
    "        else if(a == 'two') {\n" +
    "            return 2;\n" +
    "        }\n" +
    "        var number = -10;\n" +
    "        while (x < 0) {\n" +
    "            number = number + 1;\n" +
    "        }\n" +
    "        do {\n" +
    "            number = number + 1;\n" +
    "        } while (number < 10);\n" +
    "        return d;\n" +
    "    },\n" +
    "\n" +
    "    fThree:function({strA, strB, strC, strD}, strE) {\n" +
    "        var number = prompt(\"Enter a number:\", 0);\n" +
    "        switch (number) {\n" +
    "            case 0 :\n" +
    "                alert(\"Zero\");\n" +
    "                break;\n" +
    "            case 1:\n" +
    "                alert(\"One\");\n" +
    "                break;\n" +
    "        }\n" +
    "        try {\n" +
    "            a[2]= 10;\n" +
    "        }\n" +
    "        catch(e) {\n" +
    "            alert(\"Failure: \" + e.message);\n" +
    "        }\n" +
    "        return strA + strB + strC + strD + strE;\n" +
    "    }\n" +
    "};\n" +
    "type Season = Winter | Spring  | Summer | Autumn\n";

  @NotNull
  @Override
  public Language getLanguage() {
    // Ties this provider to the TypeScript language, so its settings and samples apply to
    // TypeScript files rather than JavaScript ones.
    return JavaScriptSupportLoader.TYPESCRIPT;
  }

  @Override
  public String getCodeSample(@NotNull SettingsType settingsType) {
    // Each case returns, so no case falls through into the next one.
    switch (settingsType) {
      case BLANK_LINES_SETTINGS:
        return BLANK_LINES_SAMPLE;
      case SPACING_SETTINGS:
        return SPACING_CODE_SAMPLE;
      case WRAPPING_AND_BRACES_SETTINGS:
        return WRAPPING_CODE_SAMPLE;
      // The indent sample is kept inline. Its call arguments sit on continuation lines, and it
      // passes an object literal and a function containing a chained call, so the preview shows
      // continuation indent beside normal indent.
      case INDENT_SETTINGS:
        return "foo(\n" +
               "        \"demo\",\n" +
               "        {\n" +
               "            title:\"Demo\",\n" +
               "            width:100\n" +
               "        },\n" +
               "        function() {\n" +
               "            object.firstCall({\n" +
               "            a:'a',\n" +
               "            b:'b'})\n" +
               "            .secondCall();\n" +
               "        }\n" +
               ");";
    }
    // Reached for any page type not listed above; such pages then preview the spacing sample.
    return SPACING_CODE_SAMPLE;
  }

  @Override
  protected void customizeDefaults(@NotNull CommonCodeStyleSettings commonSettings,
                                   @NotNull CommonCodeStyleSettings.IndentOptions indentOptions) {
    // Reuses the JavaScript defaults, so a fresh TypeScript scheme starts with the same common
    // settings and indent sizes as JavaScript. Changing that helper changes both languages.
    JSLanguageCodeStyleSettingsProvider.doCustomizeDefaults(commonSettings, indentOptions);
  }

  @Override
  public IndentOptionsEditor getIndentOptionsEditor() {
    // The JavaScript indent editor is reused but bound to TypeScript, so the options it shows
    // belong to TypeScript's indent settings.
    return new JSIndentOptionsEditor(JavaScriptSupportLoader.TYPESCRIPT);
  }

  @Nullable
  @Override
  public CustomCodeStyleSettings createCustomSettings(CodeStyleSettings settings) {
    // Builds a new TypeScript-only option container for each settings object. The custom options
    // named in customizeSettings are looked up in this container by class and field name.
    return new TypeScriptCodeStyleSettings(settings);
  }

  @NotNull
  @Override
  public CodeStyleConfigurable createConfigurable(@NotNull CodeStyleSettings baseSettings, @NotNull CodeStyleSettings modelSettings) {
    // Gets both the stored base settings and the model settings that the page edits, and hands
    // them to the TypeScript configurable.
    return new TypeScriptCodeStyleConfigurable(baseSettings, modelSettings);
  }
  
  @Override
  public @Nullable PsiFile createFileFromText(Project project, String text) {
    // Parses preview samples as TypeScript with JSX, which is why the JSX in the spacing sample is
    // valid. The two false flags create the file with the event system disabled and not marked as
    // a copy, so building a preview does not go through PSI change events.
    return PsiFileFactory.getInstance(project).createFileFromText("dummy", 
                                                                  JavaScriptSupportLoader.TYPESCRIPT_JSX, text,
                                                                  false, false);
  }

  /**
   * Runs per settings page type. The options shared by JavaScript and TypeScript are added first,
   * then the TypeScript-only options for spacing, wrapping and blank lines are appended.
   */
  public void customizeSettings(@NotNull CodeStyleSettingsCustomizable consumer, @NotNull SettingsType settingsType) {

    // The class argument tells the shared helper which custom settings container its custom
    // options belong to.
    JSLanguageCodeStyleSettingsProvider.addJSOrTSCommonSettings(consumer, TypeScriptCodeStyleSettings.class, settingsType);

    if (settingsType == SettingsType.SPACING_SETTINGS) {
      // Each quoted name refers to a field of TypeScriptCodeStyleSettings by string, not by
      // reference. Renaming a field there needs the same change here.
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "SPACE_BEFORE_TYPE_COLON",
                                JSBundle.message("space.before.type.colon"), CodeStyleSettingsCustomizable.SPACES_OTHER);
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "SPACE_AFTER_TYPE_COLON",
                                JSBundle.message("space.after.type.colon"), CodeStyleSettingsCustomizable.SPACES_OTHER);
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "SPACES_WITHIN_OBJECT_TYPE_BRACES",
                                JSBundle.message("spaces.within.object.type.braces"), CodeStyleSettingsCustomizable.SPACES_WITHIN);
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "SPACE_BEFORE_CLASS_LBRACE",
                                JSBundle.message("space.before.class.interface.module.lbrace"), CodeStyleSettingsCustomizable.SPACES_BEFORE_LEFT_BRACE);
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "SPACES_WITHIN_UNION_TYPES",
                                JSBundle.message("spaces.within.union.and.intersection"), CodeStyleSettingsCustomizable.SPACES_WITHIN);
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "SPACE_WITHIN_TYPE_ASSERTION",
                                JSBundle.message("spaces.within.type.assertion"), CodeStyleSettingsCustomizable.SPACES_WITHIN);
    }
    else if (settingsType == SettingsType.WRAPPING_AND_BRACES_SETTINGS) {
      // The null group puts this wrap choice at the top level of the page. WRAP_OPTIONS and
      // WRAP_VALUES supply the standard list of wrap choices and their stored values.
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "UNION_TYPES_WRAP",
                          JSBundle.message("js.wrap.settings.union.and.intersection.types"), null,
                          CodeStyleSettingsCustomizable.WRAP_OPTIONS, CodeStyleSettingsCustomizable.WRAP_VALUES);
      // The fourth argument is the group title, and it uses the same message as the wrap option's
      // title. That places the align checkbox under the union and intersection wrap entry.
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class,  "ALIGN_UNION_TYPES",
                                JSBundle.message("js.code.style.align.caption"), JSBundle.message("js.wrap.settings.union.and.intersection.types"));
    }
    else if (settingsType == SettingsType.BLANK_LINES_SETTINGS) {
      // These are standard common settings rather than custom ones, so showStandardOptions shows
      // them by name. Showing another standard blank-lines option means adding its name to this
      // list.
      List<String> blankLinesOptions = new ArrayList<String>();
      blankLinesOptions.add("BLANK_LINES_AROUND_FIELD_IN_INTERFACE");
      blankLinesOptions.add("BLANK_LINES_AROUND_METHOD_IN_INTERFACE");
      consumer.showStandardOptions(ArrayUtilRt.toStringArray(blankLinesOptions));
    }
  }
}
