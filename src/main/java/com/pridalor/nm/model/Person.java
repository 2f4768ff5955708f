package com.pridalor.nm.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A contact picked from the address book. It travels as the "Person" extra of the broadcast sent
 * after the pick. The lists are never null.
 */
public class Person implements Serializable {

    private static final long serialVersionUID = 1L;

    private String firstName;
    private String lastName;

    public List<Telephone> telephones = new ArrayList<>();
    public List<Email> emails = new ArrayList<>();
    public List<Address> addresses = new ArrayList<>();

    public Person(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
