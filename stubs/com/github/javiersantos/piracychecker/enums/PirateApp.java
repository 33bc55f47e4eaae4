// Stand-in for com.github.javiersantos.piracychecker.enums.PirateApp (PiracyChecker, a library that
// no registry serves): a pirate app found on the device; the stand-in looks for none, so the
// callback gets null.
package com.github.javiersantos.piracychecker.enums;

public class PirateApp {
}
