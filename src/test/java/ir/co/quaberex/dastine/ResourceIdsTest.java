/*
 * Reads every public*.xml under src/main/res/values, relative to the working directory. For each
 * pinned entry it checks the id against the R field of that type and against same-named public
 * fields in the HOLDERS classes.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.nio.file.Files;

import org.junit.Test;

/** Each id that res/values/public*.xml pins has that number in R and in every holder class that names it. */
public class ResourceIdsTest {

    /**
     * Fully qualified names split on single spaces; every class must load, and each public field
     * must be readable as an int.
     */
    private static final String[] HOLDERS = ("app.ekyc.ColorRes app.ekyc.DrawableRes app.ekyc.IdRes app.ekyc.LayoutRes"
            + " app.ekyc.StringRes app.progress.DimenResIds app.progress.DrawableResIds app.progress.LayoutResIds"
            + " app.progress.StyleResIds app.resource.DrawableIds app.resource.LayoutIds app.resource.StringIds"
            + " app.resource.ViewIds app.resource2.ColorResources app.resource2.DimenResources app.resources.ColorIds"
            + " app.resources.DrawableIds app.resources.LayoutIds app.resources.RawIds app.resources.StringIds"
            + " app.resources.StyleIds app.resources.ViewIds ir.co.quaberex.dastine.ColorIds ir.co.quaberex.dastine.Dimens"
            + " ir.co.quaberex.dastine.DrawableRes ir.co.quaberex.dastine.FontDimenIds ir.co.quaberex.dastine.IdRes").split(" ");

    @Test
    public void pinnedIdsAgreeWithRAndTheHolders() throws Exception {
        StringBuilder xml = new StringBuilder();
        for (File values : new File("src/main/res/values").listFiles((dir, name) -> name.startsWith("public"))) {
            xml.append(new String(Files.readAllBytes(values.toPath()), "UTF-8"));
        }
        // Only entries with type, name and a lowercase hex id, in that order, match; any other
        // form is skipped.
        Matcher pin = Pattern.compile("<public type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x([0-9a-f]+)\"").matcher(xml);
        while (pin.find()) {
            int id = Integer.parseInt(pin.group(3), 16);
            String name = pin.group(2);
            assertEquals(pin.group(0), id, Class.forName("ir.co.quaberex.dastine.R$" + pin.group(1)).getField(name).getInt(null));
            for (String holder : HOLDERS) {
                for (Field field : Class.forName(holder).getFields()) {
                    int value = field.getInt(null);
                    // Only a field whose top 16 bits, package and type, match is compared: for a
                    // pin 0x7f080012, a same-named holder field 0x7f0a0003 is left alone as
                    // another type.
                    if (field.getName().equals(name) && (value >> 16) == (id >> 16)) {
                        assertEquals(holder + "." + name, id, value);
                    }
                }
            }
        }
    }
}
