// Stand-in for com.github.javiersantos.piracychecker.enums.PiracyCheckerError (PiracyChecker, a
// library that no registry serves): why the check refused. Only the signature check is stood in.
package com.github.javiersantos.piracychecker.enums;

public enum PiracyCheckerError {
    SIGNATURE_NOT_VALID
}
