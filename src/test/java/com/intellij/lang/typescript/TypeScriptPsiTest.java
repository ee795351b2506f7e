/*
 * Checks the PSI built for TypeScript interfaces, enums and type aliases. It covers the members of
 * an interface with their types and optionality, the constant values of enum members, whether an
 * enum has constant values, and whether a declaration is exported. values turns an enum into
 * name=value strings in field order, which the enum assertions compare as whole lists.
 */
package com.intellij.lang.typescript;

import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TypeScriptPsiTest {
  private static PsiFile parse(String text) throws Exception {
    return HostExample.loaded().parse("a.ts", text);
  }

  private static List<String> values(TypeScriptEnum anEnum) {
    List<String> result = new ArrayList<>();
    for (JSField field : anEnum.getFields()) {
      // Each field is cast to TypeScriptEnumField to reach its constant value, and getDescription
      // prints it, so Blue = "b" gives Blue=b without quotes.
      EnumConstantValue value = ((TypeScriptEnumField)field).getConstantValue();
      result.add(field.getName() + "=" + value.getDescription());
    }
    return result;
  }

  @Test
  void anExportedInterfaceGivesItsMembersWithTheirTypesAndAnEnumItsValues() throws Exception {
    PsiFile file = parse("""
      export interface Point {
        x: number;
        label?: string;
        move(dx: number): void;
      }
      enum Color { Red = 1, Green, Blue = "b" }
      """);

    TypeScriptInterface point = PsiTreeUtil.findChildOfType(file, TypeScriptInterface.class);
    assertEquals("Point", point.getName());
    // Members come in source order, so x, label and move sit at indexes 0, 1 and 2.
    TypeScriptTypeMember[] members = point.getBody().getTypeMembers();
    assertEquals(3, members.length);
    TypeScriptPropertySignature x = assertInstanceOf(TypeScriptPropertySignature.class, members[0]);
    assertEquals("x", x.getName());
    assertEquals("number", x.getJSType().getTypeText());
    assertFalse(x.isOptional());
    TypeScriptPropertySignature label = assertInstanceOf(TypeScriptPropertySignature.class, members[1]);
    assertEquals("label", label.getName());
    // The ? after label makes it optional, while x has none.
    assertTrue(label.isOptional());
    assertEquals("move", assertInstanceOf(TypeScriptFunctionSignature.class, members[2]).getName());

    TypeScriptEnum color = PsiTreeUtil.findChildOfType(file, TypeScriptEnum.class);
    // Green has no initializer and counts on from Red's 1 to 2, while Blue takes its string.
    assertEquals(List.of("Red=1", "Green=2", "Blue=b"), values(color));

    // what another module may import
    assertTrue(ES6ImportHandler.isExported(point));
    // Color has no export keyword, so it is not exported.
    assertFalse(ES6ImportHandler.isExported(color));
  }

  @Test
  void enumValuesCountOnFromTheLastNumberAndOnlyAConstEnumHasConstValues() throws Exception {
    PsiFile file = parse("""
      const enum Flags { None, Read = 1 << 2, Write }
      enum Named { First = "f", Second }
      """);

    TypeScriptEnum[] enums = PsiTreeUtil.getChildrenOfType(file, TypeScriptEnum.class);
    // None starts at 0, Read = 1 << 2 evaluates to 4, and Write counts on from it to 5.
    assertEquals(List.of("None=0", "Read=4", "Write=5"), values(enums[0]));
    // Flags is a const enum and must report constant values, while Named, a plain enum, must not.
    assertTrue(enums[0].hasConstValues());

    // after a string there is no number to count on from
    EnumConstantValue second = ((TypeScriptEnumField)enums[1].getFields()[1]).getConstantValue();
    assertNull(second.getNumericValue());
    assertFalse(enums[1].hasConstValues());
  }

  @Test
  void aTypeAliasGivesTheTypeItNames() throws Exception {
    TypeScriptTypeAlias alias = PsiTreeUtil.findChildOfType(parse("""
      type Id = string | number;
      """), TypeScriptTypeAlias.class);

    assertEquals("Id", alias.getName());
    // The parsed declaration prints with no spaces around the bar, unlike the presentable type
    // text.
    assertEquals("string|number", alias.getParsedTypeDeclaration().getTypeText());
  }
}
