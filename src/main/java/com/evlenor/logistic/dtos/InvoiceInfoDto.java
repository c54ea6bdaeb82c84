/*
 * Holds a company's invoicing details as five public strings, with no behavior.
 */
package com.evlenor.logistic.dtos;

public class InvoiceInfoDto {
    public String companyAddress;
    public String companyCity;
    public String companyEik;
    public String companyMol;
    public String companyName;

}
