/*
 * Holds one applicant's details as strings so they can be serialized into the preferences and read
 * back. The constructor fills every field at once. Only the Latin first name, province, city,
 * address and agency serial can be changed afterwards through setters. Each other field keeps its
 * constructor value for the object's life.
 */
package prirobex;

import java.io.Serializable;

/**
 * The applicant's details, stored serialized in the preferences. The constructor takes them in
 * this order: gender, foreign, Persian first name, Latin first name, Persian last name, Latin last
 * name, national code, Persian birth date, Gregorian birth date, birth certificate id, country,
 * province, city, postal code, address, mobile, ID card serial, agency serial, doctor id.
 */
public class UserData implements Serializable {

	/**
	 * Java serialization checks this value when reading: if it changes, objects already stored
	 * under the old value can no longer be read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The gender and foreign flags are kept as strings, like every other field, so callers compare
	 * text rather than booleans.
	 */
	private String isMan;
	private String isForeign;
	private String faFirstName;
	private String laFirstName;
	private String faLastName;
	private String laLastName;
	private String nationalCode;
	private String faBirthDate;
	private String enBirthDate;
	private String birthCertificateId;
	private String country;
	private String state;
	private String city;
	private String postalCode;
	private String address;
	private String mobileNo;
	private String cardSerialNumber;
	private String agencySerialNumber;
	private String doctorId;

	/**
	 * Assigns each argument straight to the field of the same position without checking it, so a
	 * null or empty argument is stored as given. With nineteen String parameters, swapping two
	 * arguments compiles and goes unnoticed, so callers must keep the documented order.
	 */
	public UserData(String isMan, String isForeign, String faFirstName, String laFirstName, String faLastName, String laLastName, String nationalCode, String faBirthDate, String enBirthDate, String birthCertificateId, String country, String state, String city, String postalCode, String address, String mobileNo, String cardSerialNumber, String agencySerialNumber, String doctorId) {
		this.isMan = isMan;
		this.isForeign = isForeign;
		this.faFirstName = faFirstName;
		this.laFirstName = laFirstName;
		this.faLastName = faLastName;
		this.laLastName = laLastName;
		this.nationalCode = nationalCode;
		this.faBirthDate = faBirthDate;
		this.enBirthDate = enBirthDate;
		this.birthCertificateId = birthCertificateId;
		this.country = country;
		this.state = state;
		this.city = city;
		this.postalCode = postalCode;
		this.address = address;
		this.mobileNo = mobileNo;
		this.cardSerialNumber = cardSerialNumber;
		this.agencySerialNumber = agencySerialNumber;
		this.doctorId = doctorId;
	}

	public String getIsMan() {
		return isMan;
	}

	public String getIsForeign() {
		return isForeign;
	}

	public String getFaFirstName() {
		return faFirstName;
	}

	public String getLaFirstName() {
		return laFirstName;
	}

	/**
	 * A change made here reaches the preferences only when the object is serialized again.
	 */
	public void setLaFirstName(String laFirstName) {
		this.laFirstName = laFirstName;
	}

	public String getFaLastName() {
		return faLastName;
	}

	public String getLaLastName() {
		return laLastName;
	}

	public String getNationalCode() {
		return nationalCode;
	}

	public String getFaBirthDate() {
		return faBirthDate;
	}

	public String getEnBirthDate() {
		return enBirthDate;
	}

	public String getBirthCertificateId() {
		return birthCertificateId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public String getCardSerialNumber() {
		return cardSerialNumber;
	}

	public String getAgencySerialNumber() {
		return agencySerialNumber;
	}

	public void setAgencySerialNumber(String agencySerialNumber) {
		this.agencySerialNumber = agencySerialNumber;
	}

	public String getDoctorId() {
		return doctorId;
	}
}
