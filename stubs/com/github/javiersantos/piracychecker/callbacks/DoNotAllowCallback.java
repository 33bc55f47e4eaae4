// Stand-in for com.github.javiersantos.piracychecker.callbacks.DoNotAllowCallback (PiracyChecker,
// a library that no registry serves): told when the check refuses. Called members only.
package com.github.javiersantos.piracychecker.callbacks;

import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;

public interface DoNotAllowCallback {
    void doNotAllow(PiracyCheckerError error, PirateApp app);
}
