/*
 * Logs in to a web service by posting a form, keeps the SESSION cookie, and then pages through
 * list queries for one device type at a time. Each parsed device is handed to a message receiver.
 * queryAll gives the session id and the shared header object to a MonRequestBuilder, so login must
 * succeed first. MonRequestBuilder writes each page request and MonQueryResponseExtractor parses
 * it. Paging stops once a page returns fewer rows than the page size or yields no list. The static
 * block changes the JVM-wide default SSL context and hostname verifier for every
 * HttpsURLConnection.
 */
package com.cyletra.ale.nbapi.mon;

import com.cyletra.ale.nbapi.bootstrap.ArubaSSLContext;
import com.cyletra.ale.nbapi.feed.NbEventMessageReceiver;
import com.cyletra.ale.nbapi.mon.MonUtils.MonDeviceType;
import com.cyletra.ale.nbapi.mon.models.MonDevBase;

import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class MonHttpsClient {
    
    static { // installs the default SSL context; a host name the certificate does not name is refused
        // Sets a process-wide default, which affects every HTTPS connection in the JVM, not only
        // this client.
        SSLContext.setDefault(ArubaSSLContext.get());
        
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier(){
            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                return false;
            }});
    }
    
    private final static Logger LOG = LoggerFactory.getLogger(MonHttpsClient.class);
    /**
     * Used both as the page size sent in each query and as the threshold that keeps paging going.
     */
    private final static int queryMaxSize = 275; /* rows requested per query */
    private final RestTemplate restTemplate;
    private final String urlPrefix;
    private final HttpHeaders httpHdrs;
    /**
     * Empty until login finds a SESSION cookie. queryAll sends whatever value is held when it
     * starts.
     */
    private String sessionId = "";
    private final NbEventMessageReceiver msgReceiver;
    
    public MonHttpsClient(String host, int port, NbEventMessageReceiver msgReceiver) {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // Only the connect timeout is set here, at 30 seconds.
        requestFactory.setConnectTimeout(30000);
        
        restTemplate = new RestTemplate(requestFactory); 
        urlPrefix = "https://"+host+":"+port+"/";
        this.msgReceiver = msgReceiver;
        
        // One header object is shared by login and every later query, and login adds the session
        // cookie to it.
        httpHdrs = new HttpHeaders();
        httpHdrs.set("Accept", "application/xml, text/xml, */*; q=0.01");
        httpHdrs.setConnection("keep-alive");
        httpHdrs.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        httpHdrs.set("User-Agent", "ALE-webapp/0.0.0");
    }
    
    /**
     * 
     * @param username
     * @param password
     * @return true if the login query succeeded
     */
    public boolean login(final String username, final String password) {
        final MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.set("opcode", "login");
        params.set("url", "/");
        params.set("needxml", "");
        params.set("uid", username);
        params.set("passwd", password);

        // Drops any earlier Cookie header so that a repeated login does not send an old session.
        httpHdrs.remove("Cookie");
        
        final HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(params, httpHdrs);
        
        final ResponseEntity<String> result;
        try {
            result = restTemplate.exchange(urlPrefix + "screens/wms/wms.login",
                HttpMethod.POST, requestEntity, String.class);
        } catch (RestClientException e) {
            LOG.error("Login query failed: " + e.getMessage());
            return false;
        }

        if (result.getStatusCode() == HttpStatus.OK) {
            final HttpHeaders hdrs = result.getHeaders();
            final List<String> cookieLst = hdrs.get("Set-Cookie");
            if (cookieLst != null) {
                for (final String cookie : cookieLst) {
                    final String[] tokens = cookie.split(";");
                    // For "SESSION=abc; Path=/", tokens[0] is "SESSION=abc", which is longer than
                    // 8 characters, so sessionId becomes "abc". A bare "SESSION=" is skipped. If
                    // several session cookies arrive, the last one sets sessionId, but every one
                    // is added to the Cookie header.
                    if (tokens.length > 0 && tokens[0].startsWith("SESSION=") && tokens[0].length() > 8) {
                        sessionId = tokens[0].substring(8);
                        httpHdrs.add("Cookie", tokens[0]);
                    }
                }
            }
            // Returns true on 200 even when no session cookie was found.
            return true;
        } else {
            // RestTemplate's default error handler throws on 4xx and 5xx responses, which the
            // catch above handles. This branch is therefore reached for other non-200 codes.
            LOG.error("Login query returned with status code: "+result.getStatusCode().name());
            return false;
        }
    }

    public void queryAll(MonDeviceType deviceType) {
        try {
            int startRow = 0;
            int lastQuerySize = queryMaxSize;
            final MonQueryResponseExtractor extractor = new MonQueryResponseExtractor(deviceType); 
            final MonRequestBuilder queryBuilder = new MonRequestBuilder(httpHdrs, deviceType, sessionId);
            
            // The first pass always runs because lastQuerySize starts equal to the page size. With
            // 600 rows, the pages start at 0, 275 and 550, and the last page returns 25, which
            // stops the loop.
            while (lastQuerySize >= queryMaxSize) {
                queryBuilder.setRowOffset(startRow, queryMaxSize);
                final List<MonDevBase> lst = restTemplate.execute(urlPrefix+"screens/cmnutil/execUiQuery.xml",
                                        HttpMethod.POST,
                                        queryBuilder,
                                        extractor);
                // The extractor's rowCount is kept from the previous page when it returns null, so
                // the null check must come first. Otherwise paging would repeat with a stale
                // count.
                lastQuerySize = lst==null?0:extractor.rowCount;
                startRow += lastQuerySize;
                LOG.info("Query response size: "+lastQuerySize);
                if(lastQuerySize > 0) {
                    // feeding
                    for (MonDevBase monDev : lst) {
                        msgReceiver.receive(monDev.getMessageBuilder(), monDev.getMessageTopic(), monDev.getCreationTsInMillis());
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends paging for this device type. Devices already passed to the
            // receiver stay delivered.
            LOG.error("Caught exception:", e);
        }
    }
    
    public static void main(String[] args) {
        final MonHttpsClient client = new MonHttpsClient("10.11.0.10", 4343, new NbEventMessageReceiver());
        if(client.login("viewonly", "PASSWORD_PLACEHOLDER")) {
            client.queryAll(MonDeviceType.MON_DEVICE_TYPE_AP);
            client.queryAll(MonDeviceType.MON_DEVICE_TYPE_RADIO);
            client.queryAll(MonDeviceType.MON_DEVICE_TYPE_VAP);
            client.queryAll(MonDeviceType.MON_DEVICE_TYPE_STA);
            client.queryAll(MonDeviceType.MON_DEVICE_TYPE_FW_APPLICATION);
        } else {
            LOG.error("Client failed to login");
        }
    }
}
