/*
 * Builds an Animation tree from an XML animation resource. loadAnimation opens the resource parser
 * and passes it to parseAnimation, which calls parseAnimationElements with no parent and an
 * AttributeSet view of the same parser. That method walks the tags, creating one animation per
 * start tag and recursing for set tags so that nested children are added to their AnimationSet.
 * Parse and read errors become Resources.NotFoundException, and every other throwable passes
 * through rethrow unchanged.
 */
package app.progress;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.io.IOException;
import java.lang.reflect.Constructor;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class AnimationLoader {
    public static Animation loadAnimation(Context context, int id) {
        try {
        XmlResourceParser parser = null;
        try {
            // The parser is closed in the finally block whether parsing returns or throws; the
            // null check there covers getAnimation itself throwing.
            parser = context.getResources().getAnimation(id);
            return parseAnimation(context, parser);
        } catch (XmlPullParserException | IOException ex) {
            // Checked parse and read errors become an unchecked NotFoundException whose message
            // shows the id in lowercase hex without padding (id 255 gives #0xff) and whose cause
            // is the original exception.
            Resources.NotFoundException newex = new Resources.NotFoundException("Can't load animation resource ID #0x" +
                    Integer.toHexString(id));
            newex.initCause(ex);
            throw newex;
        } finally {
            if (parser != null)
                parser.close();
        }
        } catch ( Throwable o) {
            // Everything else, including the NotFoundException built above, leaves unchanged;
            // rethrow only lets it escape without a throws clause.
            throw rethrow(o);
        }

    }

    private static Animation parseAnimation(Context context, XmlPullParser parser) throws XmlPullParserException, IOException {
        return parseAnimationElements(context, parser, (AnimationSet)null, Xml.asAttributeSet(parser));
    }

    /**
     * Reads tags until the end tag at the parser's starting depth or the end of the document, adds
     * each animation to parent when one is given, and returns the last one created at this level.
     * Example: for a set holding alpha then rotate, the top call meets the set and recurses, the
     * inner call adds alpha and rotate to it, and the top call returns the set at the end of the
     * document.
     */
    private static Animation parseAnimationElements(Context context,
                                             XmlPullParser parser,
                                             AnimationSet parent,
                                             AttributeSet attrs) {
        try {
            int depth = parser.getDepth();
            Animation child = null;

            while (true) {
                // The inner loop skips end tags deeper than the starting depth, so the end tags of
                // child elements do not stop it; the outer while never repeats because its body
                // ends in a return.
                int type;
                // 1 = END_DOCUMENT, 2 = START_TAG, 3 = END_TAG
                while ((type = parser.next()) != 3 || parser.getDepth() > depth) {
                    if (type == 1) {
                        return child;
                    }

                    if (type == 2) {
                        String name = parser.getName();
                        byte kind = -1;
                        // The hash switch only narrows the candidates; the equals check confirms
                        // the name, so an unknown tag whose hash collides still leaves kind at -1
                        // and reaches the default branch.
                        switch (name.hashCode()) {
                            case -925180581:
                                if (name.equals("rotate")) {
                                    kind = 0;
                                }
                                break;
                            case 113762:
                                if (name.equals("set")) {
                                    kind = 1;
                                }
                                break;
                            case 92909918:
                                if (name.equals("alpha")) {
                                    kind = 2;
                                }
                                break;
                            case 109250890:
                                if (name.equals("scale")) {
                                    kind = 3;
                                }
                                break;
                            case 1052832078:
                                if (name.equals("translate")) {
                                    kind = 4;
                                }
                        }

                        switch (kind) {
                            case 0:
                                child = new RotateAnimation(context, attrs);
                                break;
                            case 1:
                                child = new AnimationSet(context, attrs);
                                // The recursive call consumes the set's children up to the set's
                                // own end tag, so this loop resumes after it.
                                parseAnimationElements(context, parser, (AnimationSet)child, attrs);
                                break;
                            case 2:
                                child = new AlphaAnimation(context, attrs);
                                break;
                            case 3:
                                child = new ScaleAnimation(context, attrs);
                                break;
                            case 4:
                                child = new TranslateAnimation(context, attrs);
                                break;
                            default:
                                // Any other tag is treated as the class name of a custom animation
                                try {
                                    // Any failure here, such as a missing class, no (Context,
                                    // AttributeSet) constructor, or a class that is not an
                                    // Animation, becomes a RuntimeException naming the tag.
                                    Class ce = Class.forName(name);
                                    Constructor<Animation> con = ce.getConstructor(Context.class, AttributeSet.class);
                                    child = con.newInstance(context, attrs);
                                    break;
                                } catch (Exception e) {
                                    throw new RuntimeException("Unknown animation name: " + parser.getName() + " error:" + e.getMessage());
                                }
                        }

                        if (parent != null) {
                            parent.addAnimation((Animation)child);
                        }
                    }
                }

                return child;
            }
        } catch ( Throwable o) {
            throw rethrow(o);
        }
    }

    // Rethrows any throwable without having to declare checked exceptions
    private  static<T extends Throwable> RuntimeException rethrow(Throwable o) throws RuntimeException,T{
        // The cast to the type parameter is unchecked and erased, so the original throwable is
        // thrown as it is; callers write throw rethrow(o) only to satisfy the compiler.
        throw  (T)o;
    }
}
