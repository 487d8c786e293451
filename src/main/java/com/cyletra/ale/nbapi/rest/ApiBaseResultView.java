/*
 * Turns a Spring model into one query_response protobuf for the result views in this package.
 * buildResult reads a list under "messages" and a single message under "message". It places each
 * protobuf Message into the query_response repeated field whose name is the message type name in
 * lower case. When nothing was placed it returns null, so callers can answer with no content.
 */
package com.cyletra.ale.nbapi.rest;

import com.cyletra.ale.proto.Schema;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.util.List;
import java.util.Map;

import org.springframework.web.servlet.View;

/**
 * Abstract base view that builds the query_response message rendered 
 * to client requests.
 */
abstract class ApiBaseResultView implements View {

    /**
     * Items that are null, are not a Message, or whose type has no matching field are skipped
     * without error.
     */
    protected Schema.query_response buildResult(Map<String, ?> model) { 

        Schema.query_response.Builder resultBuilder = Schema.query_response.newBuilder();

        Object lst = model.get("messages"); 
        if (lst != null && lst instanceof List) { 
            List<?> messages = (List<?>) lst; 

          for (Object o : messages) {
          // Add the message into the query_response Builder. The generic field name used 
            // here is assumed to be exactly same as the type name of the message in lower case.
            if (o != null && o instanceof Message) {  
                Message m = (Message) o; 

                String msgName = m.getDescriptorForType().getName();
                // For example, a message of type "Station" is looked up as field "station"; if
                // query_response has no such field, findFieldByName returns null and the message
                // is dropped.
                Descriptors.FieldDescriptor fieldDesc = resultBuilder.getDescriptorForType().findFieldByName(msgName.toLowerCase());
                if (fieldDesc != null) {        	          
                  try {
                      resultBuilder.addRepeatedField(fieldDesc, m);
                  } catch (IllegalArgumentException e) {
                      System.out.println("setField exception: " + e.toString());           
                  }
                }
            }
          }
        } 

        // The single message is appended after any list items, into the same repeated field when
        // the types match.
        Object obj = model.get("message"); 
        if (obj != null && obj instanceof Message) {

            Message m = (Message) obj; 
            String msgName = m.getDescriptorForType().getName();
            Descriptors.FieldDescriptor fieldDesc = resultBuilder.getDescriptorForType().findFieldByName(msgName.toLowerCase());

            if (fieldDesc != null) {
              try {
                resultBuilder.addRepeatedField(fieldDesc, m);
              } catch (IllegalArgumentException e) {
                  System.out.println("setField exception: " + e.toString());          	
              }

            }
        } 

        // getAllFields lists only populated fields, so an empty or unmatched model yields null
        // here.
        if (resultBuilder.getAllFields().isEmpty() == false) {
            return resultBuilder.build();
        }

        return null;

    }
}
