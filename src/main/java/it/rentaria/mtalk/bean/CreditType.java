/*
 * Kinds of credit, with UNKNOWN as the value outside the named ones.
 */
package it.rentaria.mtalk.bean;

public enum CreditType {

    PREPAID,

    BONUS,

    FLAT,

    SMART_NUMBER_PRO_1,

    SMART_NUMBER_PRO_2,

    SMART_NUMBER_PRO_3,

    SMART_NUMBER_BUSINESS,

    UNKNOWN;

}
