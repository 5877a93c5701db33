/*
 * Checks that each int field of the hand-written R class holds the same id as aapt's generated R,
 * which the build copies to target/aapt-app-R.java.txt. The file is scanned with one regex: class
 * headers set the current resource type and int fields are recorded as "type.name". Every nested
 * class of R is then walked by reflection and compared, field by field, against that map.
 */
package org.example.chease;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The hand-written R.java must give each resource the id that aapt gave it (the build parks aapt's R). */
public class RIdsTest {

    @Test
    public void handWrittenIdsMatchAapt() throws Exception {
        String aapt = new String(Files.readAllBytes(Paths.get("target/aapt-app-R.java.txt")), StandardCharsets.UTF_8);
        Map<String, Integer> ids = new HashMap<>();
        String type = null;
        Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+)=0x(\\p{XDigit}+);").matcher(aapt);
        while (m.find()) {
            // Group 1 matches only a class header, which sets the type for every field that
            // follows it; an int line fills groups 2 and 3 instead.
            if (m.group(1) != null) type = m.group(1);
            else ids.put(type + "." + m.group(2), Integer.parseUnsignedInt(m.group(3), 16));
        }
        List<String> wrong = new ArrayList<>();
        int checked = 0;
        for (Class<?> c : R.class.getDeclaredClasses()) {
            for (Field f : c.getDeclaredFields()) {
                // Only plain int fields are compared, so array fields of R are skipped.
                if (f.getType() != int.class) continue;
                Integer id = ids.get(c.getSimpleName() + "." + f.getName());
                if (id == null) continue;   // not defined in res/ yet
                checked++;
                // The fields are static, so getInt takes null for the instance.
                int mine = f.getInt(null);
                if (mine != id) wrong.add(String.format("R.%s.%s: R.java 0x%08x, aapt 0x%08x",
                        c.getSimpleName(), f.getName(), mine, id));
            }
        }
        // If the regex matched nothing, every field would be skipped and the test would pass with
        // no check, so at least one comparison is required.
        assertTrue("aapt's R holds none of R.java's fields", checked > 0);
        assertTrue(wrong.size() + " ids differ:\n" + String.join("\n", wrong), wrong.isEmpty());
    }
}
