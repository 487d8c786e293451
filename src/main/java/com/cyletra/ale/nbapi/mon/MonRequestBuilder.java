/*
 * Writes the body of one list query POST. It fills an XML template with the query name, device
 * type, requested columns, sort field and page window, and URL-encodes the result. The encoded XML
 * is sent as a form field next to the session id, together with the shared headers. The
 * three-argument constructor leaves xmlQuery unset, so setRowOffset must be called before the
 * request runs.
 */
package com.cyletra.ale.nbapi.mon;

import com.cyletra.ale.nbapi.mon.MonUtils.MonDeviceType;

import java.io.IOException;
import java.util.Set;

import org.springframework.http.HttpHeaders;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.util.UriUtils;

public class MonRequestBuilder implements RequestCallback {
    /**
     * Six placeholders in order: query name, device type, space-separated columns, sort field,
     * start row and number of rows. The sort order is fixed to descending.
     */
    private static final String queryFormat =
        "<aruba_queries xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
        +"xsi:noNamespaceSchemaLocation=\"/screens/monxml/monitoring_schema.xsd\">"
        +"<query><qname>%s</qname><type>list</type><list_query>"
            +"<device_type>%s</device_type>"
            +"<requested_columns>%s</requested_columns>"
            +"<sort_by_field>%s</sort_by_field>"
            +"<sort_order>desc</sort_order>"
            +"<pagination>"
                +"<key_value></key_value>"
                +"<start_row>%d</start_row>"
                +"<num_rows>%d</num_rows>"
            +"</pagination>"
        +"</list_query></query></aruba_queries>";
    
    private final HttpHeaders httpHdrs;
    private final MonDeviceType deviceType;
    private String xmlQuery;
    private final String sessionId;
    
    public MonRequestBuilder(HttpHeaders httpHdrs, MonDeviceType deviceType, int startRow, int maxRows, String sessionId) {
        this(httpHdrs, deviceType, sessionId);
        this.xmlQuery = getQueryXmlString(deviceType, startRow, maxRows);
    }
    
    public MonRequestBuilder(HttpHeaders httpHdrs, MonDeviceType deviceType, String sessionId) {
        this.httpHdrs = httpHdrs;
        this.sessionId = sessionId;
        this.deviceType = deviceType;
    }
    
    @Override
    public void doWithRequest(ClientHttpRequest request) throws IOException{
        // Copies the shared headers, including any Cookie, at the moment each request is sent.
        // Changes made to them later apply to later requests.
        request.getHeaders().putAll(httpHdrs);
        // Encoding keeps characters such as '<' and '&' in the XML from breaking the form body.
        String encodedQuery = UriUtils.encodeQueryParam(xmlQuery, "UTF-8");
        // Produces a body such as "UIDARUBA=<session id>&query=<encoded xml>".
        request.getBody().write(("UIDARUBA="+sessionId+"&query="+encodedQuery).getBytes("UTF-8"));
    }

    /**
     * Rebuilds the full XML string for each page, reusing the same device type.
     */
    public void setRowOffset(int startRow, int maxRows) {
        this.xmlQuery = getQueryXmlString(deviceType, startRow, maxRows);
    }
    
    /**
     * Each column name is followed by a space, so {a, b} becomes "a b ". The order follows the
     * set's iteration order.
     */
    private static String getQueryXmlString(final MonDeviceType deviceType, final int startRow, final int rowCount) {
        final Set<String> fieldsToQuery = MonUtils.getMonFieldNameSet(deviceType);
        final String keyFieldName = MonUtils.getKeyFieldName(deviceType);
        final StringBuilder sb = new StringBuilder();
        for (final String f : fieldsToQuery) {
            sb.append(f).append(' ');
        }
        return String.format(queryFormat, "ALE-Bootstrap", deviceType.queryName(), sb.toString(), keyFieldName, startRow, rowCount);
    }
}
