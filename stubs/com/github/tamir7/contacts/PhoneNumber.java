// Stand-in for the Contacts library (com.github.tamir7.contacts), which no registry here serves: a phone
// number, equal by value.
package com.github.tamir7.contacts;

import java.util.Objects;

public final class PhoneNumber {

    private final String number;

    PhoneNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PhoneNumber && Objects.equals(number, ((PhoneNumber) o).number);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(number);
    }
}
