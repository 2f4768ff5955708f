package com.pridalor.nm.model;

import java.io.Serializable;

/**
 * An e-mail address of an address-book contact; type is its label (Home, Work...).
 */
public class Email implements Serializable {

    private static final long serialVersionUID = 1L;

    public String type;
    public String address;

    public Email(String type, String address) {
        this.type = type;
        this.address = address;
    }
}
