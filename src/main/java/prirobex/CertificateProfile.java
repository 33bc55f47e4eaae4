/*
 * Holds a certificate profile built from an XML fragment and caller-supplied strings. The
 * constructor pulls the subject DN pattern, subject alternative-name pattern and key length out of
 * the XML. It turns each comma-separated key=value pattern into a map and copies the other
 * arguments into fields. Parse problems are swallowed, so fields may be partly filled or left at
 * defaults.
 */
package prirobex;

import xml.XmlUtils;

import java.io.Serializable;
import java.util.HashMap;

public class CertificateProfile implements Serializable {

	private static final long serialVersionUID = 7953912279297289766L;
	/**
	 * Keys are the text before '=' in each pattern entry. The getters return this live map, so
	 * caller edits change the profile.
	 */
	private HashMap<String, String> subjectDnFields = new HashMap<>();
	private HashMap<String, String> subjectAltFields = new HashMap<>();
	/**
	 * Stays 0 when the KeyLength element text is not a parseable int.
	 */
	private int keyLength;
	private String caName;
	private String profileName;
	private String price;
	private String faceAuth;
	private String requireApproval;
	private String description;

	private final String profileType;
	private final String email;
	private final String inputType;
	private String functionCode;

	public CertificateProfile(final String importXml, final String pCaName, final String pProfileName,
			final String pPrice, final String pFaceAuth, final String pRequireApproval,
			final String pDescription, final String pProfileType, final String pInputType,
			final String pEmail, final String pFunctionCode) {
		final String subjectDnPattern = XmlUtils.getBetween(importXml, "<SubjectPattern>", "</SubjectPattern>");
		final String subjectAltPattern = XmlUtils.getBetween(importXml, "<SubjectAltPattern>", "</SubjectAltPattern>");
		final String keyLength = XmlUtils.getBetween(importXml, "<KeyLength>", "</KeyLength>");
		final String[] subjectDnList = subjectDnPattern.split(",");
		final String[] subjectAltList = subjectAltPattern.split(",");
		// An entry without '=' makes singleDn[1] throw, and the catch ends the whole loop, keeping
		// earlier entries and dropping later ones. For example, 'CN=x,O=y' gives {CN=x, O=y}, but
		// 'CN=x,bad,O=y' gives only {CN=x}. Spaces are kept, so 'CN=x, O=y' stores the key ' O'. A
		// repeated key keeps its last value, and text after a second '=' is dropped.
		try {
			for (String subjectDn : subjectDnList) {
				final String[] singleDn = subjectDn.split("=");
				this.subjectDnFields.put(singleDn[0], singleDn[1]);
			}
		} catch (Exception ignored) {
		}

		// Same parsing and failure rules as the DN loop, applied to the alternative-name pattern.
		try {
			for (String subjectAlt : subjectAltList) {
				final String[] singleAlt = subjectAlt.split("=");
				this.subjectAltFields.put(singleAlt[0], singleAlt[1]);
			}
		} catch (Exception ignored) {
		}

		try {
			this.keyLength = Integer.parseInt(keyLength);
		} catch (Exception ignored) {
		}

		this.caName = pCaName;
		this.profileName = pProfileName;
		this.price = pPrice;
		this.faceAuth = pFaceAuth;
		this.requireApproval = pRequireApproval;
		this.description = pDescription;
		this.profileType = pProfileType;
		this.email = pEmail;
		this.inputType = pInputType;
		this.functionCode = pFunctionCode;
	}

	public String getCaName() {
		return this.caName;
	}

	public String getDescription() {
		return this.description;
	}

	public String getEmail() {
		return this.email;
	}

	public String getFaceAuth() {
		return this.faceAuth;
	}

	public String getFunctionCode() {
		return this.functionCode;
	}

	public String getInputType() {
		return this.inputType;
	}

	public int getKeyLength() {
		return this.keyLength;
	}

	public String getPrice() {
		return this.price;
	}

	public String getProfileName() {
		return this.profileName;
	}

	public String getProfileType() {
		return this.profileType;
	}

	public String getRequireApproval() {
		return this.requireApproval;
	}

	/**
	 * Returns the map itself, not a copy.
	 */
	public HashMap<String, String> getSubjectAltFields() {
		return this.subjectAltFields;
	}

	public HashMap<String, String> getSubjectDnFields() {
		return this.subjectDnFields;
	}

	public void setCaName(final String caName) {
		this.caName = caName;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public void setFaceAuth(final String faceAuth) {
		this.faceAuth = faceAuth;
	}

	public void setKeyLength(final int keyLength) {
		this.keyLength = keyLength;
	}

	public void setPrice(final String price) {
		this.price = price;
	}

	public void setProfileName(final String profileName) {
		this.profileName = profileName;
	}

	public void setRequireApproval(final String requireApproval) {
		this.requireApproval = requireApproval;
	}

	public void setSubjectAltFields(final HashMap<String, String> subjectAltFields) {
		this.subjectAltFields = subjectAltFields;
	}

	public void setSubjectDnFields(final HashMap<String, String> subjectDnFields) {
		this.subjectDnFields = subjectDnFields;
	}
}
