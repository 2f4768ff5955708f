package com.pridalor.nm.model;

import java.io.Serializable;

/**
 * A telephone of an address-book contact. Lists show "description: number" and take the number
 * back as the text after the last space, so number holds no spaces.
 */
public class Telephone implements Serializable {

    private static final long serialVersionUID = 1L;

    public String description;
    public String number;

    public Telephone(String description, String number) {
        this.description = description;
        this.number = number;
    }
}
