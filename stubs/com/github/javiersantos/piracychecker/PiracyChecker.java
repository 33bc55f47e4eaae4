// Stand-in for com.github.javiersantos.piracychecker.PiracyChecker (PiracyChecker, a library that
// no registry serves): checks that the app is signed with one of the given signing certificates
// (Base64 of the SHA-1 of the certificate, as the library compares them) and otherwise calls the
// do-not-allow callback. With no key, or a package that carries no signature, the check refuses.
// Called members only.
package com.github.javiersantos.piracychecker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.github.javiersantos.piracychecker.callbacks.DoNotAllowCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

import java.security.MessageDigest;

public class PiracyChecker {
    private final Context context;
    private String[] signatures = {};
    private DoNotAllowCallback doNotAllowCallback;

    public PiracyChecker(Context context) {
        this.context = context;
    }

    public PiracyChecker enableSigningCertificates(String... signatures) {
        this.signatures = signatures;
        return this;
    }

    public PiracyChecker doNotAllowCallback(DoNotAllowCallback callback) {
        doNotAllowCallback = callback;
        return this;
    }

    public void start() {
        if (!signedWithGivenCertificate() && doNotAllowCallback != null)
            doNotAllowCallback.doNotAllow(PiracyCheckerError.SIGNATURE_NOT_VALID, null);
    }

    private boolean signedWithGivenCertificate() {
        try {
            Signature[] own = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : own) {
                String hash = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(signature.toByteArray()), Base64.NO_WRAP);
                for (String given : signatures)
                    if (given != null && !given.isEmpty() && given.equals(hash))
                        return true;
            }
        } catch (Exception e) {
            // no package information or no digest: not verified
        }
        return false;
    }
}
