/*
 * Package-private enum of six inquiry kinds; NoInquiry is declared first.
 */
package net.obrevan.ekyc.ResponseUtils;

enum InquiryCustomer
{
    NoInquiry,
    InternalInquiry,
    SanaInquiry,
    BehsazanInquiry,
    NOCR_Inquiry,
    ICSIT_Inquiry,
}
