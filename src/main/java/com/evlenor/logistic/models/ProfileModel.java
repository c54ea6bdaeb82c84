/*
 * Holds a courier's daily summary: their name, the work date captured when the object is created,
 * money totals and the number of completed orders.
 */
package com.evlenor.logistic.models;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class ProfileModel {
    private int numberCompletedOrders;
    /**
     * Set once in the constructor and never changed, so a profile kept past midnight still shows
     * the day it was built.
     */
    private String workDayDate;
    private BigDecimal totalMoney;
    private BigDecimal totalDeliveryMoney;
    public String courierName;

    public String getCourierName() {
        return courierName;
    }

    public void setCourierName(final String courierName) {
        this.courierName = courierName;
    }

    public BigDecimal getTotalDeliveryMoney() { return this.totalDeliveryMoney; }
    public void setTotalDeliveryMoney(BigDecimal totalDeliveryMoney) { this.totalDeliveryMoney = totalDeliveryMoney; }

    /**
     * The date is taken from the device clock in the default time zone and formatted day first,
     * for example 05.03.2024.
     */
    public ProfileModel(final String courierName) {
        this.courierName = courierName;
        GregorianCalendar calendar = new GregorianCalendar();
        workDayDate = new SimpleDateFormat("dd.MM.yyyy").format(calendar.getTime());
    }

    public String getWorkDayDateAsString() {
        return workDayDate;
    }

    /**
     * Throws NullPointerException until setTotalMoney has been called, because no constructor sets
     * totalMoney.
     */
    public String getTotalMoneyString() { return this.totalMoney.toString(); }

    public BigDecimal getTotalMoney() { return this.totalMoney; }
    public void setTotalMoney(final BigDecimal totalMoney) { this.totalMoney = totalMoney; }
    /**
     * An unset count shows as "0", because the int field defaults to zero.
     */
    public String getNumberCompletedOrdersString() { return Integer.toString(numberCompletedOrders); }

    public int getNumberCompletedOrders() {
        return this.numberCompletedOrders;
    }

    public void setNumberCompletedOrders(final int numberCompletedOrders) {
        this.numberCompletedOrders = numberCompletedOrders;
    }
}
