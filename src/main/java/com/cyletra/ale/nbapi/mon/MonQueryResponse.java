/*
 * JAXB binding for the XML reply to a list query. The root element holds one response with a
 * result string and an optional list_response. The list_response has header column names and rows
 * of values, and each value matches a column by position. isSuccess is true only when the result
 * equals "success"; a missing response or result counts as failure.
 */
package com.cyletra.ale.nbapi.mon;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="aruba_query_response") 
public final class MonQueryResponse {
    public static class Row {
        @XmlElement(name = "value")
        public List<String> value;
    }

    public static class ListResponse {
        @XmlElement 
        public int total_row_count;
        @XmlElementWrapper(name = "header") 
        @XmlElement(name="column_name")
        public List<String> column_name;
        @XmlElementWrapper(name = "rows")
        @XmlElement(name = "row")
        public List<Row> row;
    }

    static class Response {
        @XmlElement
        public String qname;
        @XmlElement
        public String type;
        @XmlElement
        public String result;
        @XmlElement
        public ListResponse list_response;
    }

    @XmlElement
    public Response response;

    boolean isSuccess() {
        return (response!=null && response.result!=null && response.result.equals("success"));
    }
}
