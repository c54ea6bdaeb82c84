/*
 * Mutable order line whose public fields are filled directly.
 */
package com.evlenor.logistic.models;

import java.math.BigDecimal;

/**
 * One order line. The price is the line total divided by the quantity.
 */
public class OrderItemModel {
    public String name;
    /**
     * quantity, total and price must be set before the string getters, which call toString on
     * them.
     */
    public BigDecimal quantity;
    public BigDecimal total;
    public BigDecimal price;
    public String[] options;
    /**
     * Starts as "" rather than null, so getComment returns "" until setComment is called.
     */
    private String comment = "";

    public String getName() { return name; }
    public String getQuantityAsString() { return quantity.toString(); }
    public String getTotalAsString() { return total.toString(); }
    public String getPriceAsString() { return price.toString(); }

    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
}
