/*
 * Holds the customer side of an order: name, phone, address with its comment, coordinates and two
 * flags. There are no setters, so values come only from the field-based JSON mapping.
 */
package com.evlenor.logistic.dtos;

/**
 * Delivery place (customer) of an order. Filled by field access from the JSON.
 */
public class DeliveryPlaceDto {
    private String firstName;
    private String lastName;
    private String address;
    private String phone;
    private String addressComment;
    private double lat;
    private double lng;
    /**
     * The underscored names are kept because field access ties them to the JSON keys; the getters
     * reuse the names.
     */
    private boolean is_vip;
    private boolean is_problematic;

    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getAddress() { return address; }
    public String getPhone() { return phone; }
    public String getAddressComment() { return addressComment; }
    public double getLat() { return lat; }
    public double getLng() { return lng; }
    public boolean is_vip() { return is_vip; }
    public boolean is_problematic() { return is_problematic; }
}
