/*
 * Lays out a plain-text merchant receipt for a simulated card purchase. The constructor fixes the
 * transaction details, withDccInfo optionally adds a currency-conversion section, and build writes
 * the header, amounts, optional conversion text, response line, signature line and footer in that
 * order. Each build call draws a new random response time and authorisation number, so repeated
 * calls on one builder give different text.
 */
package net.elmeria;

import java.math.BigDecimal;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

public class ReceiptBlockBuilder {

	private final String tid;
	private final String elidedPan;
	private final String cardType;
	private final String baseAmount;
	private final String tipAmount;
	private final String transactionReference;
	private final DateTime terminalTransactionDateTime;
	private final String responseMessage;
	private final String responseCode;

	/**
	 * Null until withDccInfo sets them; build prints the conversion section only when both are
	 * non-null.
	 */
	private String amountInUSD;
	private String exchangeRate;
	private final String tableNumber;

	public ReceiptBlockBuilder(String tid, String elidedPan, String cardType, String baseAmount, String tipAmount, String transactionReference,
	                           DateTime terminalTransactionDateTime, String responseMessage, String responseCode, String tableNumber) {
		this.tid = tid;
		this.elidedPan = elidedPan;
		this.cardType = cardType;
		this.baseAmount = baseAmount;
		this.tipAmount = tipAmount;
		this.transactionReference = transactionReference;
		this.terminalTransactionDateTime = terminalTransactionDateTime;
		this.responseMessage = responseMessage;
		this.responseCode = responseCode;
		this.tableNumber = tableNumber;
	}

	/**
	 * Returns this so it can be chained between the constructor and build; a second call
	 * overwrites both values.
	 */
	public ReceiptBlockBuilder withDccInfo(String amountInUSD, String exchangeRate) {
		this.amountInUSD = amountInUSD;
		this.exchangeRate = exchangeRate;

		return this;
	}

	public String build() {
		// nextInt(500) + 1 gives 1 to 500, and dividing by 100 gives 0.01 to 5 seconds; for
		// example 137 becomes "1.37". Division by 100 always terminates, so divide needs no
		// rounding mode.
		String responseTime = new BigDecimal(new Random().nextInt(500) + 1).divide(new BigDecimal(100)).toPlainString();
		// A random number from 1 to 999999, printed without leading zeros.
		String authorisationNumber = Integer.toString(new Random().nextInt(999999) + 1);

		// %11s right-aligns the dollar amount in 11 characters, so a base of "12.50" prints as
		// five spaces then "$12.50".
		StringBuilder receiptBlock = new StringBuilder()
			.append("       Demo Merchant        \n")
			.append("      10 Example Road       \n")
			.append("      Sydney NSW 2000       \n")
			.append("\n")
			.append("       MERCHANT COPY        \n")
			.append("\n")
			.append("        Tyro EFTPOS         \n")
			.append("\n")
			.append("Card: ").append(elidedPan).append(" (s)\n")
			.append(cardType).append("\n")
			.append("\n")
			.append(String.format("Purchase    AUD %11s%n", "$" + baseAmount));

		// With a tip, the total is the exact BigDecimal sum, e.g. "10.00" and "2.50" give "12.50";
		// an amount that does not parse throws NumberFormatException. A null or blank tip prints
		// only the purchase line.
		if (StringUtils.isNotBlank(tipAmount)) {
			receiptBlock.append(String.format("Tip         AUD %11s%n", "$" + tipAmount))
				.append("                 ----------\n")
				.append(String.format("Total       AUD %11s%n", "$" + new BigDecimal(baseAmount).add(new BigDecimal(tipAmount)).toPlainString()))
				.append("\n");
		} else {
			receiptBlock.append("\n");
		}

		// The amount and rate are centred in 28 characters and followed by a fixed disclosure
		// text.
		if (amountInUSD != null && exchangeRate != null) {
			receiptBlock.append(StringUtils.center("Transaction amount", 28))
			.append("\n")
			.append(StringUtils.center("USD " + amountInUSD, 28))
			.append("\n")
			.append(StringUtils.center("Exchange rate", 28))
			.append("\n")
			.append(StringUtils.center("1 AUD = " + exchangeRate + " USD" , 28))
			.append("\n")
			.append("\n")
			.append("With Dynamic currency       \n")
			.append("conversion, I have been     \n")
			.append("offered by the merchant a   \n")
			.append("choice of currencies for    \n")
			.append("payment, Australian Dollars \n")
			.append("or my home currency. The    \n")
			.append("payment in my home currency \n")
			.append("at the point of sale is     \n")
			.append("converted at the Pure       \n")
			.append("Commerce provided wholesale \n")
			.append("rate including a 2.5%       \n")
			.append("mark-up.                    \n")
			.append("\n");
		}

		// %-21s pads the message to 21 characters so the code lines up, e.g. "APPROVED", 13
		// spaces, a space, then "00".
		receiptBlock.append(String.format("%-21s %s%n", responseMessage, responseCode))
			.append("\n")
			.append("\n")
			.append("\n")
			.append("\n")
			.append("___________________________\n")
			.append("\n");

		// A null table number omits this line, while an empty string still prints the label.
		if (tableNumber != null) {
			receiptBlock.append("Table number: ").append(tableNumber).append("\n");
		}

		// hh and a give a 12-hour time with AM/PM, in the zone carried by the DateTime passed in.
		receiptBlock.append("Terminal ID: ").append(tid).append("\n")
			.append("Transaction Ref: ").append(transactionReference).append("\n")
			.append("Authorisation No: ").append(authorisationNumber).append("\n")
			.append(terminalTransactionDateTime.toString("dd MMM yyyy 'at' hh:mm a")).append("\n")
			.append("\n")
			.append("Please retain for your records\n")
			.append("\n")
			.append("Response time: ").append(responseTime).append(" sec\n");

		return receiptBlock.toString();
	}
}
