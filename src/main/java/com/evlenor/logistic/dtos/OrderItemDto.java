package com.evlenor.logistic.dtos;

/**
 * One item of a pickup place. Filled by field access from the JSON; options is never null.
 */
public class OrderItemDto {
    private String itemName;
    private double quantity;
    private double subtotal;
    private String[] options;
    private String comment;

    public String getItemName() { return itemName; }
    public double getQuantity() { return quantity; }
    public double getSubtotal() { return subtotal; }
    public String[] getOptions() { return options; }
    public String getComment() { return comment; }
}
