/*
 * Builds the CheckoutShoppingCart call on the sale service. Four constructors pick the payment
 * mode: comp, account only, new card or stored card. All of them chain to the amount constructor,
 * which sets useAccountBalance to true. createParams parses the amount and splits it into
 * PaymentInfo entries, taking from the client's balance first when a card is used, and adds the
 * location only when asked. parseResponse reads the cart's classes and, on a non-Success status,
 * the cart's GrandTotal.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.CheckoutShoppingCartResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder.PaymentInfo;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Buys services for the logged-in client: as a comp sale (total 0), from the account balance, or by
 * new or stored credit card, optionally paying first from the account balance. amount is the
 * whole total. Failures come back in the response; when the amount is refused, the penny difference
 * is the total the server wants (its ShoppingCart/GrandTotal).
 */
public class AsyncCheckoutShoppingCartRequest
        extends AsyncSoapServerRequestTask<SoapMessageBuilder.CheckoutShoppingCartParam, CheckoutShoppingCartResponse> {
    private final ArrayList<Service> services;
    /**
     * Mutable because the card and stored-card constructors set their fields after chaining;
     * amount is a decimal string that createParams parses.
     */
    private String amount, cardNumber, holderName, postalCode, expMonth, expYear, lastFour;
    private boolean comp, useAccountBalance;
    private final boolean sendLocationID, sendEmail;

    public AsyncCheckoutShoppingCartRequest(String tag, CredentialsManager credentialsManager, ArrayList<Service> services,
                                            boolean sendLocationID, boolean sendEmail) {
        // Sets amount to "0" and comp after chaining, so createParams emits a single CompInfo
        // entry for 0.
        this(tag, credentialsManager, services, "0", sendLocationID, sendEmail);
        this.comp = true;
    }

    public AsyncCheckoutShoppingCartRequest(String tag, CredentialsManager credentialsManager, ArrayList<Service> services,
                                            String amount, boolean sendLocationID, boolean sendEmail) {
        super(tag, credentialsManager, ServerApiConstants.SALE_SERVICE_RELATIVE_URI, ServerApiConstants.CHECKOUT_SHOPPINGCART_SOAP_ACTION);
        this.services = services;
        this.amount = amount;
        // Defaults to true, but createParams reads it only when a card is given; without a card
        // the whole total is debited from the account anyway.
        this.useAccountBalance = true;
        this.sendLocationID = sendLocationID;
        this.sendEmail = sendEmail;
    }

    public AsyncCheckoutShoppingCartRequest(String tag, CredentialsManager credentialsManager, String cardNumber, String holderName,
                                            String postalCode, String expMonth, String expYear, ArrayList<Service> services,
                                            String amount, boolean useAccountBalance, boolean sendLocationID, boolean sendEmail) {
        this(tag, credentialsManager, services, amount, sendLocationID, sendEmail);
        this.cardNumber = cardNumber;
        this.holderName = holderName;
        this.postalCode = postalCode;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.useAccountBalance = useAccountBalance;
    }

    public AsyncCheckoutShoppingCartRequest(String tag, CredentialsManager credentialsManager, String lastFour,
                                            ArrayList<Service> services, String amount, boolean useAccountBalance,
                                            boolean sendLocationID, boolean sendEmail) {
        this(tag, credentialsManager, services, amount, sendLocationID, sendEmail);
        this.lastFour = lastFour;
        this.useAccountBalance = useAccountBalance;
    }

    @Override
    protected SoapMessageBuilder.CheckoutShoppingCartParam createParams() throws Exception {
        List<PaymentInfo> payments = new ArrayList<PaymentInfo>();
        // A non-numeric amount throws NumberFormatException and a null one throws
        // NullPointerException, before any payment is built.
        double total = Double.parseDouble(amount);
        if (comp) {
            payments.add(new PaymentInfo("CompInfo", "Amount", SoapMessageBuilder.amount(total)));
        } else {
            double debit = total;
            if (cardNumber != null || lastFour != null) {
                Client client = credentialsManager.getClient();
                // A missing client counts as a zero balance, so the card is then charged the whole
                // total.
                double balance = useAccountBalance && client != null ? client.getAccountBalance() : 0;
                // Clamps the debit to the range 0 to total. With a total of 50 and a balance of
                // 20, it debits 20 and leaves 30 for the card. A balance of 80 debits 50 and
                // leaves 0, and a negative balance debits 0.
                debit = Math.max(0, Math.min(balance, total));
            }
            // A zero debit adds no DebitAccountInfo, so a card-only payment sends a single entry.
            if (debit > 0) {
                payments.add(new PaymentInfo("DebitAccountInfo", "Amount", SoapMessageBuilder.amount(debit)));
            }
            String rest = SoapMessageBuilder.amount(total - debit);
            // A card entry is added only when something is left after the debit; if the balance
            // covers everything, no card is charged. cardNumber wins if both card kinds are set.
            if (cardNumber != null && total - debit > 0) {
                payments.add(new PaymentInfo("CreditCardInfo", "CreditCardNumber", cardNumber, "Amount", rest,
                        "BillingName", holderName, "BillingPostalCode", postalCode, "ExpMonth", expMonth, "ExpYear", expYear));
            } else if (lastFour != null && total - debit > 0) {
                payments.add(new PaymentInfo("StoredCardInfo", "LastFour", lastFour, "Amount", rest));
            }
        }
        Integer locationID = sendLocationID ? SoapMessageBuilder.toInteger(getGymCredentials().getLocationid()) : null;
        // The client id always comes from the credentials manager, not from the caller.
        return new SoapMessageBuilder.CheckoutShoppingCartParam(credentialsManager.getClientId(), services, payments, locationID, sendEmail);
    }

    @Override
    protected CheckoutShoppingCartResponse parseResponse(Element result) {
        CheckoutShoppingCartResponse response = new CheckoutShoppingCartResponse();
        Element cart = SoapResponseParser.child(result, "ShoppingCart");
        response.setClasses(SoapResponseParser.readClasses(cart));
        // Any status other than exactly Success, including a missing one, records GrandTotal as
        // the penny difference; the classes are read either way.
        if (!"Success".equals(SoapResponseParser.text(result, "Status"))) {
            response.setPennyDiff(SoapResponseParser.dbl(cart, "GrandTotal"));
        }
        return response;
    }

    /** The caller reads a failure from the response. */
    @Override
    protected boolean isFailureAnError() {
        return false;
    }
}
