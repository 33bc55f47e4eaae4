package ir.co.quaberex.dastine.util;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes an object's declared fields as flat XML elements named after the class and its fields.
 */
public class ObjectXmlSerializer {

    public static String toXml(Object obj) {
        StringWriter writer = new StringWriter();
        XmlSerializer xmlSerializer = Xml.newSerializer();
        try {
            xmlSerializer.setOutput(writer);

            // Start document
            xmlSerializer.startDocument("UTF-8", true);

            // Start tag for the main object
            xmlSerializer.startTag("", obj.getClass().getSimpleName());

            // Serialize fields
            for (Field field : obj.getClass().getDeclaredFields()) {
                // Needed to read private fields; inherited fields are not included.
                field.setAccessible(true);
                String fieldName = field.getName();
                Object fieldValue = field.get(obj);

                // Start tag for the field
                xmlSerializer.startTag("", fieldName);
                // null fields become the text "null", and nested objects become their toString().
                xmlSerializer.text(String.valueOf(fieldValue));

                // End tag for the field
                xmlSerializer.endTag("", fieldName);
            }

            // End tag for the main object
            xmlSerializer.endTag("", obj.getClass().getSimpleName());

            // End document
            xmlSerializer.endDocument();
            return writer.toString();
        } catch (IOException | IllegalAccessException e) {
            e.printStackTrace();
            // Callers get null on failure, not an empty document.
            return null;
        }
    }
    /**
     * Throws when an activation reply carries no body or no active key to verify.
     */
    public static void checkBody(ir.co.quaberex.dastine.model.webservice.Body body) {
        if (body == null || body.getActivekey() == null || body.getActivekey().isEmpty()) {
            throw new IllegalStateException("activation reply has no active key");
        }
    }
}
