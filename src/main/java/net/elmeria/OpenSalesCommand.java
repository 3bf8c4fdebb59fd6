/*
 * Fetches open sales for an operator, and optionally a table, with one HTTP GET, then turns the
 * response into OpenSale objects or a typed exception. A 200 body is checked with MacService
 * against the MAC response header before any JSON is read. When the configuration asks for it, the
 * response must also carry an always-return-outcome value of true. A 412 response keeps a
 * shortened copy of its body for the caller, and every other status fails with no content.
 */
package net.elmeria;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenSalesCommand {

    /**
     * Caps the 412 body passed back to the caller; for example a 120-character body keeps only its
     * first 90 characters.
     */
    private static final int MAX_LENGTH_OF_MESSAGE = 90;

    private final Configuration config;
    private final String operatorId;
    private final String tableNumber;

    public OpenSalesCommand(Configuration config, String operatorId, String tableNumber) {
        this.config = config;
        this.operatorId = operatorId;
        this.tableNumber = tableNumber;
    }

    /**
     * Every call builds a fresh client and sends exactly one request; nothing is cached between
     * calls.
     */
    public List<OpenSale> execute() throws UnsuccessfulRequestException, BadMacException, BadResponseContentException, IOException, AlwaysReturnOutcomeFlagException {
        StringBuilder params = new StringBuilder();
        // The operator ID is URL-encoded, so "op 1" is sent as "op+1"; mid and tid below are
        // appended as they are, without encoding.
        params.append("?operatorId=").append(encode(operatorId));
        if (StringUtils.isNotBlank(tableNumber)) {
            params.append("&table=").append(encode(tableNumber));
        }
        params.append("&mid=").append(config.getMid());
        params.append("&tid=").append(config.getTid());

        HttpGet request = new HttpGet(config.getOpenSalesUrl() + params.toString());
        HttpClient client = HttpClientBuilder.create().build();
        // The context built from the configuration goes with the request, so request settings such
        // as the optional basic-auth credentials come from the configuration rather than from this
        // class.
        HttpContext context = HttpContextFactory.newContext(config);

        HttpResponse response = client.execute(request, context);
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
            HttpEntity responseEntity = response.getEntity();
            if (responseEntity != null) {
                String json = EntityUtils.toString(responseEntity);
                Header macHeader = response.getFirstHeader("x-tyro-mac");
                String providedMac = macHeader.getValue();
                // The MAC is checked on the raw body text before parsing, so a body that fails the
                // check is never turned into sales.
                MacService.verifyMac(json, config, providedMac);

                List<OpenSale> openSales = new ArrayList<>();

                try {
                    JSONObject obj = new JSONObject(json);
                    // With the flag on, "true" in any case passes; a present key with any other
                    // value throws with true, and a missing key throws with false.
                    if(config.alwaysReturnOutcome()){
                        if(obj.has("always-return-outcome")){
                            String alwaysReturnOutcome = obj.getString("always-return-outcome");
                            if(!Boolean.parseBoolean(alwaysReturnOutcome)){
                                throw new AlwaysReturnOutcomeFlagException(true);
                            }
                        } else {
                            throw new AlwaysReturnOutcomeFlagException(false);
                        }
                    }
                    JSONArray openSalesArray = obj.getJSONArray("open-sales");
                    for(int i = 0; i<openSalesArray.length(); i++) {
                        JSONObject openSaleObj = openSalesArray.getJSONObject(i);
                        // pos-reference and amount are required, and a missing or mistyped one
                        // raises JSONException; table and display-text use optString, which gives
                        // "" when absent.
                        OpenSale openSale = new OpenSale(openSaleObj.getString("pos-reference"), openSaleObj.getLong("amount"), openSaleObj.optString("table"), openSaleObj.optString("display-text"));
                        openSales.add(openSale);
                    }
                } catch (JSONException e) {
                    // Any JSON error while reading the body, for example a missing open-sales
                    // array, is reported with the full raw body.
                    throw new BadResponseContentException(json);
                }
                return openSales;
            }
            // A 200 response with no entity counts as having no open sales rather than as an
            // error.
            return Collections.emptyList();
        } else if (statusCode == HttpStatus.SC_PRECONDITION_FAILED) {
            InputStream content = response.getEntity().getContent();
            // When the stream reports no bytes available, the caller gets null content and reports
            // the 412 as having no optional content.
            if(content.available() == 0) {
                throw new UnsuccessfulRequestException(statusLine, null);
            }

            String responseString = IOUtils.toString(content);
            // A body of only whitespace is also reported as no content.
            if (StringUtils.isNotBlank(responseString)) {
                if(responseString.length() > MAX_LENGTH_OF_MESSAGE) {
                    responseString = responseString.substring(0, MAX_LENGTH_OF_MESSAGE);
                }
                throw new UnsuccessfulRequestException(statusLine, responseString);
            } else {
                throw new UnsuccessfulRequestException(statusLine, null);
            }

        } else {
            throw new UnsuccessfulRequestException(statusLine, null);
        }
    }

    // Encodes user input for use as a query parameter value; null is passed through unchanged
    private static String encode(String value) throws UnsupportedEncodingException {
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }
}
