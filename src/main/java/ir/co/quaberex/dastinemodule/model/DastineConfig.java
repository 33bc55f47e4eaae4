package ir.co.quaberex.dastinemodule.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinelib.Crypto;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;


import encoding.Base64Util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class DastineConfig {
    public static WeakReference<DastineConfig> current = new WeakReference<>(null);

    public static class DedicatedConfig {
        boolean adminSignatureValid = false;
        String adminConfigXml;

        @SerializedName("AdminConfig")
        String adminConfig;
        @SerializedName("AdminSignature")
        String adminSignature;
        @SerializedName("Logo")
        String logo;
        @SerializedName("PublicKey")
        String publicKey;

        public DedicatedConfig(String content) {
            populateFromXml(this, content);
            adminConfigXml = content.substring(
                    content.indexOf("<AdminConfig>") + "<AdminConfig>".length(),
                    content.indexOf("<AdminSignature>"));

            // The admin signature is accepted under either of the two built-in keys
            try {
                adminSignatureValid =
                        Crypto.verifySignature(Crypto.prepareData(adminConfigXml), adminSignature, "MIGJAoGBAJINbXPLtrzjZlG6lOCCvX4K5pk7ncxOyywCwMUcqgKy8uQ9iV6yeQsAHong/M3AmYPk3xSiK3135w9qxYKxPvMLBc9U4prsCnFoJy+oB6WamNnAiizVxRjEtqyE1vkW/pTVJuoo0FZer4hyP7PO1+tT4GeK19x7c3bV+uaUBdXlAgMBAAE=") ||
                                Crypto.verifySignature(Crypto.prepareData(adminConfigXml), adminSignature, "MIGJAoGBAJhguYeDX/TF4RJ+goOL/Okx4Emmb21FDDv8OEeZZgQikImBPv1YmY/dc+4RHrpdEPwKZlmlVSOmEQRru8Ke5Dy1dSxohssmpnKym1ORXdR5UIviK2p53jW1gBFcrkoXSh7kLpIAcw3sd2utmC45/l9cD3UKa3sdf4yncknRhigfAgMBAAE=");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public Bitmap getLogoBitmap() {
            byte[] decode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                decode = Base64.decode(logo, Base64.DEFAULT);
            else
                decode = Base64Util.decode(logo.getBytes());

            new StringBuilder().append("getLogoBitmap: ").append(BitmapFactory.decodeByteArray(decode, 0, decode.length));
            return BitmapFactory.decodeByteArray(decode, 0, decode.length);
        }
    }

    @SerializedName("CACertificate")
    private String caCertificate;
    private String configurationXml;
    @SerializedName("DefaultCertificate")
    private boolean defaultCertificate;
    @SerializedName("Signature")
    private String signature;
    @SerializedName("PINEntryPolicy")
    private String pinEntryPolicy;
    @SerializedName("PINCachePolicy")
    private String pinCachePolicy;
    @SerializedName("PINWindowTimeout")
    private int pinWindowTimeout;
    @SerializedName("SupportedTokens")
    private String supportedTokens;
    @SerializedName("SupportedSecureCards")
    private String supportedSecureCards;
    private boolean valid;
    @SerializedName("DedicatedConfig")
    private DedicatedConfig dedicatedConfig;
    @SerializedName("hostDownloadLinkAndroid")
    private String hostDownloadLinkAndroid;

    public DastineConfig() {
        pinEntryPolicy = "LOW_SECURE";
        pinCachePolicy = "ALLWAYS";
        defaultCertificate = false;
        pinWindowTimeout = 20;
        valid = true;
    }

    // Fills the annotated fields from the matching XML tags; the first tag giving a non-null value wins
    private static void populateFromXml(Object target, String xml) {
        try {
            Document parse = Jsoup.parse(xml, "", Parser.xmlParser());
            Gson addDeserializationExclusionStrategy = new GsonBuilder().setLenient().create();
            for (Field field : target.getClass().getDeclaredFields()) {
                SerializedName annotation = field.getAnnotation(SerializedName.class);
                if (annotation != null) {
                    Elements originalTag = parse.getElementsByTag(annotation.value());
                    if (originalTag != null) {
                        for (Element tag : originalTag) {
                            try {
                                if (field.getType().equals(String.class))
                                    field.set(target, tag.text());
                                else if (field.getType().equals(DedicatedConfig.class))
                                    field.set(target, new DedicatedConfig(new String(Base64.decode(tag.text(), Base64.DEFAULT), StandardCharsets.UTF_8).replaceAll("\\u0000", "")));
                                else
                                    field.set(target, addDeserializationExclusionStrategy.fromJson(tag.text(), field.getType()));
                                if (field.get(target) != null)
                                    break;
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {

        }
    }

    public boolean isFallback() {
        return false;
    }

    public DedicatedConfig getDedicatedConfig() {
        return dedicatedConfig;
    }

    public int getPinWindowTimeout() {
        return pinWindowTimeout;
    }

    public boolean isValid() {
        return this.valid;
    }

    public boolean isPinCacheAlways() {
        String upperCase = this.pinCachePolicy.toUpperCase();
        return upperCase.equals("ALLWAYS") || upperCase.equals("ALWAYS");
    }

    public DastineConfig(String content) {
        valid = false;
        pinCachePolicy = "ALLWAYS";
        populateFromXml(this, content);
        configurationXml = content.substring(
                content.indexOf("<Configuration>") + "<Configuration>".length(),
                content.indexOf("<Signature>"));

        try {
            valid = dedicatedConfig.adminSignatureValid && Crypto.verifySignature(Crypto.prepareData(configurationXml), signature, dedicatedConfig.publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        current = new WeakReference(this);
    }
}
