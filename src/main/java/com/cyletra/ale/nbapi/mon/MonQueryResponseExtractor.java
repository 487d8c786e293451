/*
 * Turns the HTTP response of one list query into device model objects. It unmarshals the XML into
 * MonQueryResponse and checks for success. For each row it then builds a model for the configured
 * device type and sets each field by pairing a column name with the value at the same position. It
 * returns null on a non-200 status, a parse failure, a non-success result, an empty row list or
 * any exception while building. rowCount is mutable per-instance state read by the caller for
 * paging.
 */
package com.cyletra.ale.nbapi.mon;

import com.cyletra.ale.nbapi.mon.MonQueryResponse.Row;
import com.cyletra.ale.nbapi.mon.MonUtils.MonDeviceType;
import com.cyletra.ale.nbapi.mon.models.MonDevBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseExtractor;

public class MonQueryResponseExtractor implements ResponseExtractor<List<MonDevBase>> {
    private final static Logger LOG = LoggerFactory.getLogger(MonQueryResponseExtractor.class);
    /**
     * Built once when the class loads and shared by all instances. If creation fails it stays
     * null.
     */
    private static JAXBContext jaxbContext;
    
    static {
        try {
            jaxbContext = JAXBContext.newInstance(MonQueryResponse.class);
        } catch (JAXBException e) {
            LOG.error("Caught exception", e);
        }
    }
    
    private final MonDeviceType deviceType;
    /**
     * Updated only when a page has rows. It keeps the previous value when extractData returns
     * null.
     */
    int rowCount; /* rows of the last response, skipped ones included */

    public MonQueryResponseExtractor(MonDeviceType deviceType) {
        this.deviceType = deviceType;
    }
    

    @Override
    public List<MonDevBase> extractData(ClientHttpResponse response) throws IOException {
        if (response.getStatusCode() == HttpStatus.OK) {
            try {
                // A new Unmarshaller is created per response, since JAXB unmarshallers are not
                // thread-safe while the context is.
                final Unmarshaller queryRespUnmarshaller = jaxbContext.createUnmarshaller();
                final InputStream is = response.getBody();
                final MonQueryResponse queryResponse = (MonQueryResponse)queryRespUnmarshaller.unmarshal(is);
                if (!queryResponse.isSuccess()) {
                    LOG.error("MON query response not successful");
                    return null;
                } else  {
                    return extractMonDevList(queryResponse);
                }
            } catch (JAXBException e) {
                LOG.error("Failed to parse MON query response:"+e.toString());
                return null;
            }
        } else {
            LOG.error("Query returned with status code: "+response.getStatusCode().name());
            return null;
        }
    }
    
    private List<MonDevBase> extractMonDevList(MonQueryResponse response) {
        try {
            // A missing list_response or row list throws NullPointerException here, which the
            // catch below turns into a null return.
            final List<String> columnNameList = response.response.list_response.column_name;
            final List<Row> rows = response.response.list_response.row;
            // An empty page yields null rather than an empty list. The caller then sees a size of
            // 0 and stops paging.
            if(rows.isEmpty()) {
                return null;
            }
            // Set before rows are filtered, so skipped rows still move the paging offset. For
            // example, 275 rows with 3 mismatched give rowCount 275 but a list of 272.
            rowCount = rows.size();
            final List<MonDevBase> returnList = new ArrayList<MonDevBase>(rows.size());
            
            // Null rows and rows without values are skipped silently, while rows whose value count
            // is wrong are logged.
            for (Row r : rows) {
                if (r != null) {
                    List<String> values = r.value;
                    if (values != null) {
                        if (values.size() != columnNameList.size()) { /* value count doesn't match the columns - skip row */
                            LOG.error("Number of values differ from number of columns");
                            continue; 
                        }
                        final MonDevBase monDevice = MonUtils.newModelForType(deviceType);
                        fillWithValues(monDevice, values, columnNameList);
                        returnList.add(monDevice);
                    }
                }
            }
            return returnList; 
        } catch (Exception e) {
            LOG.error("Caught exception:", e);
        }
        return null;
    }
    
    /**
     * The caller has already checked that both lists have the same size, so itCol.next() cannot
     * run out. A field that cannot be set is logged, and the remaining columns are still
     * processed.
     */
    private static void fillWithValues(MonDevBase monDevice, List<String> values, List<String> columnNameList) {
        Iterator<String> itValue = values.iterator();
        Iterator<String> itCol = columnNameList.iterator();
        while (itValue.hasNext()) {
            final String v = itValue.next();
            final String c = itCol.next();
            try {
                if(!monDevice.setFieldFromXmlString(c, v)) {
                    LOG.warn("Failed to set field "+c+" to value \""+v+'"');
                }
            } catch (NoSuchFieldException e) {
                LOG.error("Failed to set field "+c+" to value \""+v+'"', e);
            }
        }
    }
}
