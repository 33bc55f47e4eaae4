/*
 * Static helpers for an identity-capture flow that keep no shared state. They turn a Bitmap into
 * JPEG bytes or a Base64 PNG string, crop a bitmap around one detected face, read a whole file
 * into memory, give the time in epoch seconds, and read the claims out of the middle part of a
 * dot-separated JWT. Every method stands alone, so they can be called in any order.
 */
package app.ekyc;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.os.Build;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import encoding.Base64Util;

public abstract class BitmapUtils {
    public static byte[] toJpegBytes(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Uses JPEG quality 50 out of 100, trading image detail for a smaller byte array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    public static String toBase64Png(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the result.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] pngBytes = byteArrayOutputStream.toByteArray();
        StringBuilder sb = new StringBuilder();
        sb.append("before base 64: ");
        sb.append(byteArrayOutputStream.toByteArray());
        // The Base64 encoder is chosen by SDK level. Flag 2 is NO_WRAP, so the string contains no
        // line breaks.
        if (Build.VERSION.SDK_INT >= 26) {
            return Base64.encodeToString(pngBytes, 2);
        }
        return new String(Base64Util.encode(pngBytes, false));
    }

    public static Bitmap cropFace(Bitmap bitmap) {
        int faceCount;
        // The Android FaceDetector accepts only RGB_565 bitmaps, so detection runs on a converted
        // copy while the caller's bitmap stays untouched.
        Bitmap copy = bitmap.copy(Bitmap.Config.RGB_565, true);
        int width = copy.getWidth();
        int height = copy.getHeight();
        // Both the array length and maxFaces are 1, so faceCount is at most 1 and only faces[0] is
        // ever read.
        FaceDetector.Face[] faces = new FaceDetector.Face[1];
        PointF midPoint = new PointF();
        try {
            faceCount = new FaceDetector(width, height, 1).findFaces(copy, faces);
        } catch (Exception e) {
            // If detection fails, or if no face is found below, the original bitmap is returned
            // uncropped rather than null.
            return bitmap;
        }
        if (faceCount <= 0) {
            return bitmap;
        }
        int pointCount = faceCount * 2;
        int[] eyeXs = new int[pointCount];
        int[] eyeYs = new int[pointCount];
        int top = 0;
        float eyesDistance = 0.0f;
        for (int index = 0; index < faceCount; index++) {
            try {
                faces[index].getMidPoint(midPoint);
                eyesDistance = faces[index].eyesDistance();
                eyeXs[index] = (int) (midPoint.x - (eyesDistance / 2.0f));
                eyeYs[index] = (int) midPoint.y;
                int nextIndex = index + 1;
                eyeXs[nextIndex] = (int) (midPoint.x + (eyesDistance / 2.0f));
                eyeYs[nextIndex] = (int) midPoint.y;
            } catch (Exception e) {
                return bitmap;
            }
        }
        // Crop region around the face, sized from the distance between the eyes and clamped to the image.
        int left = (int) (midPoint.x - (2.0f * eyesDistance));
        // Worked example on a 400x600 image with midpoint (200,250) and eyesDistance 40: left =
        // 200-80 = 120, top = (int)(250-93.2) = 156, height = (int)213.2 = 213, width = 160.
        // Neither edge overflows, so the crop is 160x213 at (120,156).
        if (left < 0) {
            left = 0;
        }
        double midY = midPoint.y;
        double distance = eyesDistance;
        int rawTop = (int) (midY - (2.33d * distance));
        // A negative top is not assigned, so top keeps its initial 0 and the crop starts at the
        // image's top edge.
        if (rawTop >= 0) {
            top = rawTop;
        }
        int cropHeight = (int) (distance * 5.33d);
        int cropWidth = ((int) eyesDistance) * 4;
        // Shrinks the width and height so the crop never runs past the right or bottom edge;
        // createBitmap would throw otherwise.
        if (left + cropWidth > width) {
            cropWidth = width - left;
        }
        if (top + cropHeight > height) {
            cropHeight = height - top;
        }
        // The crop is taken from the RGB_565 copy, so the returned bitmap is in RGB_565, not the
        // input's format.
        return Bitmap.createBitmap(copy, left, top, cropWidth, cropHeight, null, true);
    }

    /**
     * Reads the file in 1024-byte chunks until read returns -1, so an empty file gives an empty
     * array.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        FileInputStream fileInputStream = null;
        byte[] bytes;
        try {
            fileInputStream = new FileInputStream(file);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read == -1) {
                    bytes = byteArrayOutputStream.toByteArray();
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
        } catch (Throwable th) {
            // On any failure the stream is closed if it was opened, and the original throwable is
            // rethrown. An error while closing is only printed, on both the failure and success
            // paths.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            throw th;
        }
        try {
            fileInputStream.close();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return bytes;
    }

    public static long currentTimeSeconds() {
        // Integer division truncates milliseconds, so 1699999999999 ms becomes 1699999999 s.
        return new Date().getTime() / 1000;
    }

    public static long expirationTimeSeconds() {
        // Current epoch seconds plus 1000 seconds, about 16.7 minutes ahead.
        return (new Date().getTime() / 1000) + 1000;
    }

    public static Map parseJwtClaims(String token) {
        // The dot is escaped because split takes a regex. Only a token with exactly three parts is
        // accepted, so "a.b" or "a.b.c.d" returns null.
        String[] split = token.split("\\.");
        if (split.length != 3) {
            return null;
        }
        try {
            // Base64.URL_SAFE decodes the base64url alphabet used by JWT payloads.
            byte[] decode = Build.VERSION.SDK_INT >= 26 ? Base64Util.decode(split[1]) : Base64.decode(split[1], Base64.URL_SAFE);
            JsonObject payload = JsonParser.parseString(new String(decode, "UTF-8")).getAsJsonObject();
            HashMap claims = new HashMap();
            for (String key : (Set<String>) payload.keySet()) {
                // Each claim is stored as a string. A claim whose value is an object makes
                // getAsString throw, and the catch then returns null for the whole token.
                claims.put(key, payload.get(key).getAsString());
            }
            return claims;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("exception in parseJwt: ");
            sb.append(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
