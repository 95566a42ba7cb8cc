/*
 * Checks a card number's digits with the Luhn checksum.
 */
package com.weldaza.fma.util;

/**
 * Credit card number checks.
 */
public class CreditCardHelper {

    /**
     * The Luhn checksum of the number; spaces and dashes are ignored. Null, empty or any other
     * character fails.
     */
    public static boolean luhnTest(String number) {
        if (number == null) {
            return false;
        }
        String digits = number.replaceAll("[ -]", "");
        if (digits.length() == 0 || !digits.matches("\\d+")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            // Walks from the rightmost digit and doubles every second one. A doubled value over 9
            // has 9 subtracted, which equals the sum of its digits: 8 → 16 → 7.
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
