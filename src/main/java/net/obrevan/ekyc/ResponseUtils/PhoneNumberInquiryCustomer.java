/*
 * Package-private enum of three inquiry kinds, also named in InquiryCustomer.
 */
package net.obrevan.ekyc.ResponseUtils;

enum PhoneNumberInquiryCustomer
{
    NoInquiry,
    InternalInquiry,
    ICSIT_Inquiry,
}
