/*
 * Renders the model as a binary protobuf query_response unless the license is latched as blocked.
 * It follows the same sequence as the JSON view: update a static blocked flag from
 * LicenseClient.getLicenseStatus(), then either write a text notice or serialize the message from
 * buildResult. Its flag is static to this class, so it is shared across instances and requests but
 * kept apart from ApiJsonResultView's flag.
 */
package com.cyletra.ale.nbapi.rest;

import com.cyletra.ale.nbapi.license_client.LicenseClient;
import com.cyletra.ale.proto.Schema;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class that is implementation dependent view that renders the Protobuf response 
 * to client requests.
 */
public class ApiProtobufResultView extends ApiBaseResultView {

    //************** Public methods **************//
  
    @Override
    public String getContentType() {
        return "application/x-protobuf";
    }
    
    /**
     * Read and written only through the synchronized accessors below.
     */
    private static Boolean Shared_Latched_License_BLOCKED = false;

	public static synchronized void setBLOCKED(Boolean value) {
		Shared_Latched_License_BLOCKED = value;
	}		

	public static synchronized Boolean isBLOCKED() {
		return Shared_Latched_License_BLOCKED;
	}        
    
	@Override
    public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Latch the blocked state; other license states leave the latched value unchanged
    	switch(LicenseClient.getLicenseStatus()){
    	
    	// Same latch rule as the JSON view: these two states set the flag, and only EvalStarted or
    	// LimitOk clear it.
    	case hb_EvalDone:
    	case hb_LICENSE_BLOCKED:
    		ApiProtobufResultView.setBLOCKED(true);   		  
    		break;          				
    		
    	case hb_EvalStarted:
        case hb_LimitOk:          	
        	ApiProtobufResultView.setBLOCKED(false);        	         
            break;

        default:
            break;
    	}
        
        response.setContentType(getContentType());
        response.setCharacterEncoding("UTF-8");  		

		// When blocked, the notice is written through the character writer with status 200 and the
		// model is ignored.
		if (isBLOCKED())
		{
			
			response.getWriter().println();
			response.getWriter().println();
			response.getWriter().println("-------------------------------------------------------------------------------------------------------------------");
			response.getWriter().println();						
			response.getWriter().println("ERROR: Your ALE license has expired or the license_server seems to be having problem communicating with ale-webapp.");
			response.getWriter().println("Please check license is valid and the number of APs used by ALE are within licensed limit.");
			response.getWriter().println("Also kindly make sure the license_server is able to communicate with ale-webapp.");
			response.getWriter().println("If license is up-to-date and issue continues after restarting locationserver and ale-webapp services, then ");
			response.getWriter().println("please contact Aruba Networks ALE support. Sorry for any inconvenience.");
			response.getWriter().println();
			response.getWriter().println("-------------------------------------------------------------------------------------------------------------------");
			response.setStatus(HttpServletResponse.SC_OK);
		} 
		else 
		{        
			Schema.query_response resultMessage  = buildResult(model);
			if (resultMessage != null)    	 
			{
				// writeTo emits the raw protobuf encoding with no length prefix, so clients parse
				// the whole body as one query_response.
				resultMessage.writeTo(response.getOutputStream());
				response.setStatus(HttpServletResponse.SC_OK);
			}
			else
			{
				// No matching model entries means an empty 204 response.
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			}
		}
    }


}
