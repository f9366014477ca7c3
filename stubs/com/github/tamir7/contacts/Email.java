// Stand-in for the Contacts library (com.github.tamir7.contacts), which no registry here serves: an
// e-mail address, equal by value.
package com.github.tamir7.contacts;

import java.util.Objects;

public final class Email {

    private final String address;

    Email(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Email && Objects.equals(address, ((Email) o).address);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(address);
    }
}
