/*
 * Immutable company data for an invoice. The constructor stores the five values, and the getters
 * return them unchanged.
 */
package com.evlenor.logistic.models;

/**
 * Company data for an invoice, shown in the order's invoice section. Any field may be null.
 */
public class InvoiceInfo {
    private final String companyName;
    private final String companyCity;
    private final String companyAddress;
    private final String companyMol;
    private final String companyEik;

    /**
     * Arguments are stored as given, with no checks, in the order name, city, address, Mol, Eik;
     * swapping two at a call site goes unnoticed.
     */
    public InvoiceInfo(String companyName, String companyCity, String companyAddress, String companyMol, String companyEik) {
        this.companyName = companyName;
        this.companyCity = companyCity;
        this.companyAddress = companyAddress;
        this.companyMol = companyMol;
        this.companyEik = companyEik;
    }

    public String getCompanyName() { return companyName; }
    public String getCompanyCity() { return companyCity; }
    public String getCompanyAddress() { return companyAddress; }
    public String getCompanyMol() { return companyMol; }
    public String getCompanyEik() { return companyEik; }
}
