/*
 * Mutable holder grouping the CA name, profile, subject names, CSR, person data and payment id of
 * one request.
 */
package ir.co.quaberex.dastine.model;

import prirobex.PersonData;

public class CertificateRequestData {

    public String caName;
    public String profileName;
    public String subjectDn;
    public String subjectAltDn;
    public String csr;
    public PersonData personData;
    public String paymentId;

}
