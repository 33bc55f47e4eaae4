package app.ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** A token's payload is read from its URL-safe, unpadded Base64; a token without three parts is refused. */
@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    @Test
    public void readsTheClaimsOfAToken() {
        // payload {"sub":"1>?>","n":"a"} in URL-safe Base64 (a '-') without its "==" padding
        Map claims = BitmapUtils.parseJwtClaims("e30.eyJzdWIiOiIxPj8-IiwibiI6ImEifQ.c2ln");
        assertEquals("1>?>", claims.get("sub"));
        assertEquals("a", claims.get("n"));
        // Only two dot-separated parts instead of three, so the result is null rather than partial
        // claims.
        assertNull(BitmapUtils.parseJwtClaims("e30.eyJ9"));
    }
}
