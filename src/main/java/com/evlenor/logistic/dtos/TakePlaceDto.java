/*
 * Holds the restaurant side of an order: its status, name, address parts, manager phone, money
 * amounts, coordinates and items. There are only getters, so values come from the field-based JSON
 * mapping.
 */
package com.evlenor.logistic.dtos;

/**
 * Pickup place (restaurant) of an order, with its items. Filled by field access from the JSON.
 */
public class TakePlaceDto {
    private String status;
    private String name;
    private String neighbourhood;
    private String street;
    private String streetNumber;
    private String managerPhone;
    private double packingPrice;
    private double totalDiscount;
    private double lat;
    private double lng;
    private double subtotal;
    private OrderItemDto[] items;

    public String getStatus() { return status; }
    public String getName() { return name; }
    public String getNeighbourhood() { return neighbourhood; }
    public String getStreet() { return street; }
    public String getStreetNumber() { return streetNumber; }
    public String getManagerPhone() { return managerPhone; }
    public double getPackingPrice() { return packingPrice; }
    public double getTotalDiscount() { return totalDiscount; }
    public double getLat() { return lat; }
    public double getLng() { return lng; }
    public double getSubtotal() { return subtotal; }
    /**
     * Returns the array itself, not a copy, so a caller that changes an element changes this DTO
     * too.
     */
    public OrderItemDto[] getItems() { return items; }
}
