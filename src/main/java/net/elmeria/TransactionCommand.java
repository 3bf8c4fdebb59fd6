/*
 * Sends one simulated transaction result to the configured result URL and checks the server's
 * answer. execute picks an approved or cancelled JSON body, puts a MAC in the x-tyro-mac header,
 * posts it with a new HttpClient and a context from HttpContextFactory, and maps the status to
 * success or one of two exceptions. Approved bodies embed a receipt from ReceiptBlockBuilder built
 * from the same reference, time and amounts as the JSON fields. The execute call lies outside any
 * performRequest method, so it matches the pointcut of RequestAndResponseLoggingAspect.
 */
package net.elmeria;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Random;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionCommand {

	private final Configuration config;
	private final String baseAmount;
	private final String tipAmount;
	private final String posReference;
	private final String tableNumber;
	private final String operatorId;
	private final boolean isApproved;
	/**
	 * When false, the MAC is calculated over a fixed string instead of the body, and the server is
	 * then expected to answer 403.
	 */
	private final boolean useValidMac;

	public TransactionCommand(Configuration config, String amount, String tipAmount, String posReference, String tableNumber, String operatorId, boolean isApproved, boolean useValidMac) {
		this.config = config;
		this.baseAmount = amount;
		this.tipAmount = tipAmount;
		this.posReference = posReference;
		this.tableNumber = tableNumber;
		this.operatorId = operatorId;
		this.isApproved = isApproved;
		this.useValidMac = useValidMac;
	}

	public void execute() throws UnsuccessfulRequestException, IOException, JSONException, UnexpectedResponseToBadMac {
		JSONObject transactionResult;
		if (isApproved) {
			transactionResult = getApprovedResult();
		} else {
			transactionResult = getCancelledResult();
		}

		String json = transactionResult.toString();
		HttpPost request = new HttpPost(config.getTransactionResultUrl());
		// The body is sent as text/plain, and a valid MAC is calculated over this same json
		// string.
		StringEntity trEntity = new StringEntity(json, ContentType.TEXT_PLAIN);
		request.setHeader(new BasicHeader("x-tyro-mac", useValidMac ? MacService.calculateMac(json, config) : MacService.calculateMac("gimme a bad mac", config)));
		request.setEntity(trEntity);

		HttpClient client = HttpClientBuilder.create().build();
		HttpContext context = HttpContextFactory.newContext(config);

		HttpResponse response = client.execute(request, context);
		StatusLine statusLine = response.getStatusLine();
		int responseCode = statusLine.getStatusCode();

		// With a bad MAC the expected 403 is success, and any other status throws
		// UnexpectedResponseToBadMac. With a valid MAC only 200 is success.
		if (!useValidMac && responseCode != HttpStatus.SC_FORBIDDEN) {
			throw new UnexpectedResponseToBadMac(responseCode, HttpStatus.SC_FORBIDDEN);
		}

		if (useValidMac && responseCode != HttpStatus.SC_OK) {
			// The response body is not read, so the exception carries only the status line, with
			// null content.
			throw new UnsuccessfulRequestException(statusLine, null);
		}
	}

	/**
	 * The reference is a random 1 to 999999 and the local time is taken now in Australia/Sydney;
	 * both feed the JSON and the receipt block, so the two agree. The pattern yyyyMMddHHmmssZ
	 * gives 14 digits of 24-hour local time followed by the offset, such as +1000 or +1100.
	 */
	private JSONObject getApprovedResult() throws JSONException {
		String elidedPan = "XXXXXXXXXXXX9999";
		String transactionReference = Integer.toString(new Random().nextInt(999999) + 1);
		DateTime terminalTransactionDateTime = new DateTime().withZone(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Australia/Sydney")));
		String responseMessage = "APPROVED";
		String responseCode = "00";
		String cardType = "Visa";


		// org.json removes a key whose value is null, so a null table, pos reference or operator
		// id leaves that key out instead of sending null.
		JSONObject transactionResult = new JSONObject()
			.put("result", "APPROVED")
			.put("table", tableNumber)
			.put("approval-code", responseCode)
			.put("mid", config.getMid())
			.put("tid", config.getTid())
			.put("pos-reference", posReference)
			.put("issuer-action-code", "00")
			.put("response-message", responseMessage)
			.put("base-amount", baseAmount)
			.put("base-currency", "AUD")
			.put("card-currency", "AUD")
			.put("card-type", cardType)
			.put("elided-pan", elidedPan)
			.put("operator-id", operatorId)
			.put("pan-length", "16")
			.put("rrn", "899768062957")

			.put("terminal-transaction-local-date-time", terminalTransactionDateTime.toString("yyyyMMddHHmmssZ"))
			.put("transaction-reference", transactionReference)
			.put("transaction-type", "purchase")
			.put("transmission-date-time", new DateTime().withZone(DateTimeZone.UTC).toString("yyyyMMddHHmmssZ"))

			.put("transaction-currency", "AUD")
			.put("receipt-block", new ReceiptBlockBuilder(config.getTid(), elidedPan, cardType, baseAmount, tipAmount, transactionReference, terminalTransactionDateTime, responseMessage, responseCode, tableNumber).build());

		String totalAmount;
		// With a tip, transaction-amount is base plus tip, e.g. "20.00" and "3.00" give "23.00",
		// and tip-amount is sent; with a null or blank tip, transaction-amount equals the base and
		// a fixed tip-completion-reference is sent instead.
		if (StringUtils.isNotBlank(tipAmount)) {
			totalAmount = new BigDecimal(baseAmount).add(new BigDecimal(tipAmount)).toPlainString();
			transactionResult.put("tip-amount", tipAmount);
		} else {
			totalAmount = baseAmount;
			transactionResult.put("tip-completion-reference", "100123");
		}

		transactionResult.put("transaction-amount", totalAmount);

		return transactionResult;
	}

	/**
	 * Carries only the outcome, table, merchant and terminal ids and operator; no amounts,
	 * reference or receipt block.
	 */
	private JSONObject getCancelledResult() throws JSONException {
		return new JSONObject()
				.put("result", "CANCELLED")
				.put("table", tableNumber)
				.put("mid", config.getMid())
				.put("tid", config.getTid())
				.put("operator-id", operatorId);
	}
}
