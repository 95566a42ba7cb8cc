/*
 * Extends the shared response with the card types the server accepts, as plain strings; the list
 * stays null until set, and the getter returns the stored list itself.
 */
package com.weldaza.fma.model;

import java.util.List;

public class GetAcceptedCardTypeResponse extends BaseMindBodyResponse {

    private List<String> cards;

    public List<String> getCards() {
        return cards;
    }

    public void setCards(List<String> cards) {
        this.cards = cards;
    }

    @Override
    public String toString() {
        // The inherited fields are private to the base, so they are read through their getters.
        return "GetAcceptedCardTypeResponse [cards=" + cards
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
