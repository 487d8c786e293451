/*
 * Renders the model as a JSON query_response unless the license is latched as blocked. Each render
 * first updates a static blocked flag from LicenseClient.getLicenseStatus(). It then either writes
 * a fixed text notice, or builds the result through ApiBaseResultView.buildResult, converts byte
 * fields to strings with ProtobufHelper and prints it with JsonFormat. The flag is static to this
 * class, so it is shared by all instances and requests and is separate from the flag in
 * ApiProtobufResultView.
 */
package com.cyletra.ale.nbapi.rest;

import com.cyletra.ale.nbapi.feed.util.ProtobufHelper;
import com.cyletra.ale.nbapi.license_client.LicenseClient;
import com.cyletra.ale.proto.Schema;
import com.googlecode.protobuf.format.JsonFormat;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class that is implementation dependent view that renders the JSON response 
 * to client requests.
 */
public class ApiJsonResultView extends ApiBaseResultView {

    //************** Public methods **************//

    @Override
    public String getContentType() {
        return "application/json";
    }
    
    /**
     * Read and written in this class only through the synchronized static accessors below.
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
    	
    	// These two states set the flag, so a later status outside the four handled ones keeps
    	// answering with the notice until EvalStarted or LimitOk clears it.
    	case hb_EvalDone:
    	case hb_LICENSE_BLOCKED:
    		ApiJsonResultView.setBLOCKED(true);   		  
    		break;          				
    		
    	case hb_EvalStarted:
        case hb_LimitOk:          	
        	ApiJsonResultView.setBLOCKED(false);        	         
            break;

        default:
            break;
    	}
        
        // Content type and encoding are set before either branch writes to the response.
        response.setContentType(getContentType());
        response.setCharacterEncoding("UTF-8");  		

		// In the blocked case no model data is read; the notice lines are written with status 200.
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
				// Convert byte fields to strings before the JSON conversion
				Schema.query_response.Builder resultBuilderTmp = resultMessage.toBuilder();
				// convertBytesToString edits the builder and reports whether anything changed; the
				// message is rebuilt only then, otherwise the original is printed.
				boolean modifiedData = ProtobufHelper.convertBytesToString(resultBuilderTmp);
				if(modifiedData)
					resultMessage =  resultBuilderTmp.build();	// new message
				
				response.getWriter().print(JsonFormat.printToString(resultMessage));
				response.setStatus(HttpServletResponse.SC_OK);
			}
			else
			{
				// buildResult returned null because no model entry matched a field, so 204 is sent
				// with no body.
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			}
		}
		
    }

}
