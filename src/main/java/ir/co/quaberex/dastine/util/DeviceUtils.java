/*
 * Static and instance helpers for an Android app: they briefly disable a view, convert Persian
 * digits to ASCII, read NFC, network and lock-screen state, read the app label, reorder
 * slash-separated text, and sign data. signSha1Rsa relies on getPrivateKey2 to fetch the
 * "RSA_MASTER" key from the Android Keystore, and on rethrow to pass any failure on unchecked.
 * isNetworkAvailable and getPrivateKey2 swallow errors and fall back to false or null.
 */
package ir.co.quaberex.dastine.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.view.View;

import androidx.annotation.RequiresApi;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Enumeration;

import xml.XmlUtils;
import prirobex.CryptoUtils;

public class DeviceUtils {
	/**
	 * Each call schedules its own re-enable, so with overlapping calls the view comes back when
	 * the first timer fires.
	 */
	public static void disableViewFor500ms(final View view) {
		view.setEnabled(false);
		// add a delay of half second and enable it again at UI thread
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setEnabled(true);
			}
		}, 500);
	}

	/**
	 * Each of the ten Persian digit characters is replaced with its ASCII digit and other
	 * characters pass through, e.g. "۱۲a" becomes "12a"; a null input throws NullPointerException.
	 */
	public static String convertPersianDigits(String original) {
		original = original.replaceAll("۰", "0");
		original = original.replaceAll("۱", "1");
		original = original.replaceAll("۲", "2");
		original = original.replaceAll("۳", "3");
		original = original.replaceAll("۴", "4");
		original = original.replaceAll("۵", "5");
		original = original.replaceAll("۶", "6");
		original = original.replaceAll("۷", "7");
		original = original.replaceAll("۸", "8");
		original = original.replaceAll("۹", "9");
		return original;
	}

	/**
	 * A device with no NFC adapter yields the NFC_DISABLED code, an adapter that is switched off
	 * yields NFC_OFF, and anything else yields NFC_ON.
	 */
	public static int getNfcState(Context context) {
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		if (nfcAdapter == null) {
			return NfcMode.NFC_DISABLED.code;
		} else if (!nfcAdapter.isEnabled()) {
			return NfcMode.NFC_OFF.code;
		} else {
			return NfcMode.NFC_ON.code;
		}
	}

	public static void disableViewFor4000ms(final View view) {
		view.setEnabled(false);
		// add a delay of four seconds and enable it again at UI thread
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setEnabled(true);
			}
		}, 4000);
	}

	/**
	 * XmlUtils.extractValue with "," is tried first; only if it gives null or empty does the
	 * method fall back to everything after the first occurrence of after, e.g. text "id:42" and
	 * after "id:" give "42", and it returns null when after does not occur.
	 */
	public static String extractAfter(String text, String after) {
		String extractedString = XmlUtils.extractValue(text, after, ",");
		if (extractedString == null || extractedString.equals("")) {
			if (text.contains(after))
				extractedString = text.substring(text.indexOf(after) + after
						.length());
			else
				extractedString = null;
		}
		return extractedString;
	}

	/**
	 * A labelRes of 0 means the label is not a resource, so the raw nonLocalizedLabel is used;
	 * otherwise the localized string resource is loaded.
	 */
	public static String getAppName(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString()
				: context.getString(stringId);
	}

	/**
	 * True only when an active network exists and is both available and connected; any exception,
	 * such as a null service, leaves the result false.
	 */
	public static boolean isNetworkAvailable(final Context context) {
		boolean connected = false;
		try {
			ConnectivityManager conManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
			connected = networkInfo != null && networkInfo.isAvailable()
					&& networkInfo.isConnected();
		} catch (Exception e) {
			String exception = e.getMessage();
		}
		return connected;
	}

	/**
	 * Needs API 23 (M) for KeyguardManager.isDeviceSecure, which reports whether the device is
	 * secured by a PIN, pattern or password.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	public static boolean isDeviceSecure2(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager.isDeviceSecure();
	}

	/**
	 * Trims each part and moves the third part to the front, e.g. " a / b / c " becomes "c/a/b";
	 * parts after the third are dropped, and fewer than three parts throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String reorderSlashParts(String input) {
		String[] parts = input.split("/");
		String thirdPart = parts[2].trim();
		String firstPart = parts[0].trim();
		String secondPart = parts[1].trim();
		return thirdPart + "/" + firstPart + "/" + secondPart;
	}

	/**
	 * Loads the Android Keystore and scans its aliases for "RSA_MASTER"; it returns the key only
	 * if that entry is a private-key entry, and null if the alias is absent, the entry has another
	 * type, or any step throws.
	 */
	public PrivateKey getPrivateKey2() {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (alias.equals("RSA_MASTER")) {
					KeyStore.Entry entry = keyStore.getEntry("RSA_MASTER",
							null);
					if (entry instanceof KeyStore.PrivateKeyEntry) {
						return ((KeyStore.PrivateKeyEntry) entry)
								.getPrivateKey();
					}
				}
			}
		} catch (Exception e) {
			// ignored
		}
		return null;
	}

	/**
	 * Signs data with SHA1withRSA using the key from getPrivateKey2 and returns the signature
	 * passed through CryptoUtils.encode; any throwable, checked or not, is rethrown as is without
	 * wrapping.
	 */
	public String signSha1Rsa(byte[] data) {
		try {
			PrivateKey privateKey = getPrivateKey2();
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(privateKey);
			signature.update(data);
			return CryptoUtils
					.encode(signature
							.sign());

		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable propagates unchanged;
		// the RuntimeException return type only lets callers write throw rethrow(e) so the
		// compiler sees that path end.
		throw (T) thrown;
	}
}
