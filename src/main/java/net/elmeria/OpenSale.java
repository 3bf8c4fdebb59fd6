/*
 * Holds one immutable open sale parsed from the lookup response and formats its whole-cent amount
 * as a dollar string for the console.
 */
package net.elmeria;

import java.math.BigDecimal;

public class OpenSale {

    private final String posReference;
    /**
     * Amount in cents; getAmountAsString divides it by 100 for display.
     */
    private final long amount;
    private final String tableNumber;
    private final String displayText;

    public OpenSale(String posReference, long amount, String tableNumber, String displayText) {
        this.posReference = posReference;
        this.amount = amount;
        this.tableNumber = tableNumber;
        this.displayText = displayText;
    }

    public String getPosReference() {
        return posReference;
    }

    public long getAmount() {
        return amount;
    }

    public String getAmountAsString() {
        // Dividing by 100 always gives an exact result with at most two decimals, so setScale(2)
        // never has to round: 1250 gives "12.50" and 5 gives "0.05".
        return new BigDecimal(amount).divide(new BigDecimal("100")).setScale(2).toPlainString();
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public String getDisplayText() {
        return displayText;
    }

    @Override
    public String toString() {
        return "POS reference: " + posReference + ", amount: $" + getAmountAsString() + ", display: " + displayText;
    }
}
