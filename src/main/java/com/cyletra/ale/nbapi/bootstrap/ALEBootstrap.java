package com.cyletra.ale.nbapi.bootstrap;

import com.cyletra.ale.nbapi.feed.CEEvent;
import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.cyletra.ale.nbapi.feed.INbMsgHandler;
import com.cyletra.ale.nbapi.feed.NbEventMessageReceiver;
import com.cyletra.ale.proto.Schema.building;
import com.cyletra.ale.proto.Schema.campus;
import com.cyletra.ale.proto.Schema.floor;
import com.cyletra.ale.proto.Schema.geofence;
import com.cyletra.ale.proto.Schema.nb_event;
import com.cyletra.ale.proto.Schema.nb_event.event_operation;
import com.cyletra.ale.proto.Schema.point;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class ALEBootstrap extends NbEventMessageReceiver implements Runnable {

	private RestTemplate restTemplate;

	private String urlPrefix;
	private static final Logger LOG = LoggerFactory.getLogger(ALEBootstrap.class);
	private final CENbMessageService msgSrvInstance;
	private final INbMsgHandler persistenceMgr;
	private HashMap<String, Map<String, Set<String> >> IpToIdMap = new HashMap<String , Map<String,Set<String> >>();
	private Set<String> keySet = new HashSet<String>();

	public ALEBootstrap(CENbMessageService msgSrvInstance, INbMsgHandler persistenceMgr) {
		this.msgSrvInstance = msgSrvInstance;
		this.persistenceMgr = persistenceMgr;
	}

	/* Java accepts only valid certificates from a trusted certificate
	 * authority(CA) by default. The ALE certificates are self-signed,
	 * so they are trusted through the trust store (javax.net.ssl.trustStore).
	 */
	public static void trustSelfSignedSSL() {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			ctx.init(null, tmf.getTrustManagers(), null);
			SSLContext.setDefault(ctx);
		} catch (Exception ex) {
			LOG.error("Unexpected error  ", ex);
		}
	}

	private HttpHeaders createHeaders(String username, String password) {
		HttpHeaders headers = new HttpHeaders() {
			{
				String auth = username + ":" + password;
				byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("US-ASCII")));
				String authHeader = "Basic " + new String(encodedAuth);
				set("Authorization", authHeader);
			}
		};
		headers.add("Content-Type", "application/xml");
		headers.add("Accept", "application/json");
		return headers;
	}

	/**
	 * 
	 * Fetches campus, building, floor and geofence details from all the
	 * configured ALEs and deletes the campuses, buildings, floors and
	 * geofences of ALEs that are no longer configured.
	 * 
	 */

	@Override
	public void run() {
		try {
			String[] aleServers = new String[5];
			String[] username = new String[5];
			String[] passwd  = new String[5];
			String[] urlData = {"campus", "building", "floor", "geo_fence"};
			int k = 0;
			Properties nbapiProperties = readPropertyFile();
			String configUpdate = nbapiProperties.getProperty("ale.configUpdate").trim();
			for (int i =1; i<6; i++){
				String serverIP = "ale.server.ipaddress."+ i;
				String uname = "ale.server.username."+ i;
				String password = "ale.server.password."+ i;

				if (!nbapiProperties.getProperty(serverIP).trim().equalsIgnoreCase("none")){
					aleServers[k] = nbapiProperties.getProperty(serverIP).trim();
					username[k] = nbapiProperties.getProperty(uname).trim(); 
					passwd[k] = nbapiProperties.getProperty(password).trim();
					keySet.add(aleServers[k]);		

					k++;
				}
			}
			LOG.info("ALEServers Length = "+k);
			for (int i=0;i<k;i++){
				if (configUpdate.equalsIgnoreCase("false") || aleServers[i] == null
						|| checkAleServerExists(aleServers[i])){
					continue;
				}

				try {
				for(int j=0; j<urlData.length; j++){
					String url = "https://" + aleServers[i] + "/api/v1/"+urlData[j];

					RestTemplate template = new RestTemplate();

					HostnameVerifier verifier = new NullHostnameVerifier();

					AleSimpleClientHttpRequestFactory factory = new AleSimpleClientHttpRequestFactory(verifier);

					template.setRequestFactory(factory);
					restTemplate = template;
					urlPrefix = url;
					trustSelfSignedSSL();

					final HttpHeaders httpHeaders = createHeaders(username[i],passwd[i]);
					
					ResponseEntity<String> result = restTemplate.exchange(urlPrefix, HttpMethod.GET, new HttpEntity<Object>(httpHeaders), String.class);
					if (result.getStatusCode() == HttpStatus.OK) {
						JsonElement json = extractResponse(result.getBody());
						LOG.info("MakeRestCall for ALE "+ aleServers[i]+ "");
						if(urlData[j] == "campus"){
							getCampusSchemaBuilder(json,aleServers[i]);
						}else if(urlData[j] == "building") {

							getBuildingSchemaBuilder(json,aleServers[i]);
						}else if(urlData[j]== "floor") {
							getFloorSchemaBuilder(json,aleServers[i]);
						}
						else if(urlData[j]== "geo_fence"){
							getGeofenceSchemaBuilder(json,aleServers[i]);
						}

					} else {

						LOG.error("Json Response: " + result);
					}
				}
				} catch(RuntimeException e){
					// an error status, a failed connection or a malformed answer skips this server only
					LOG.error("AleBootstrap " + aleServers[i], e);
					continue;
				}


				nbapiProperties.setProperty("ale.configUpdate", "false");
				writePropertyFile(nbapiProperties);
			}

		} catch(NullPointerException e){

			LOG.error("AleBootstrap ",e);

		} catch(Throwable e){

			LOG.error("AleBootstrap ",e);

		} finally{

			deleteKey(keySet);
			keySet.clear();
		} 
	}

	private static Properties readPropertyFile() {
		Properties nbapiProp = new Properties();
		try {
			FileInputStream fis = new FileInputStream("/mswitch/nbapi/nbapi.properties");
			nbapiProp.load(fis);
			fis.close();
		} catch (IOException e) {
			LOG.error("IOexception error  ", e);
		}

		return nbapiProp;
	}

	private static void writePropertyFile(Properties prop) {
		FileOutputStream fos = null;
		try{ 
			fos = new FileOutputStream("/mswitch/nbapi/nbapi.properties.tmp");
			prop.store(fos, "Properties file updated");
			fos.close();
			// replaced in one step, as every event reads mm.mac from this file meanwhile
			Files.move(Paths.get("/mswitch/nbapi/nbapi.properties.tmp"), Paths.get("/mswitch/nbapi/nbapi.properties"),
					StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			LOG.error("Unexpected error  ", e);
		}
	}

	private static Map<String, Set<String> > CheckForDuplicates(Map<String, Set<String>>  kept, Map<String, Set<String>> removed)
	{

		Map<String,Set<String> > duplicates = new HashMap<String,Set<String> >();

		for(Map.Entry<String,Set<String> > entry : kept.entrySet()){
			String key = entry.getKey();
			if (entry.getValue().equals( removed.get(key))){

				Set<String> ids = new HashSet<String>();
				ids.addAll(removed.get(key));
				duplicates.put(key, ids);
			}
		}
		return duplicates;
	}


	/**
	 * Removes the ALEs that are no longer configured from the map and creates
	 * delete events for their campuses, buildings, floors and geofences.
	 * Entries equal to those of a configured ALE are retained.
	 * @param keySet - addresses of the configured ALEs
	 */
	private void deleteKey(Set<String> keySet) {
		Iterator<Map.Entry<String,Map<String,Set<String> > >> it = IpToIdMap.entrySet().iterator();
		Set<String> AleTobedeleted = new HashSet<String>();
		Map<String, Set<String>> valTobeRetained = new HashMap<String,Set<String>>();
		List<Map<String,Set<String> > > configured= new ArrayList<Map<String,Set<String> > >();
		
		for (Map.Entry<String,Map<String,Set<String> > > entry: IpToIdMap.entrySet()){

			if (keySet.contains(entry.getKey())){
				configured.add(entry.getValue());
			}
		}
		
		while (it.hasNext()){
			Map.Entry<String,Map<String,Set<String> > > entry = it.next();

			if (keySet.contains(entry.getKey())){
				continue;
			}
			
				AleTobedeleted.add(entry.getKey());

				Map<String,Set<String> > removedIds=new HashMap<String,Set<String> >();
				removedIds.putAll(entry.getValue());
				for (Map<String,Set<String> > kept : configured){
					valTobeRetained = CheckForDuplicates(kept, removedIds);

					removedIds.values().removeAll(valTobeRetained.values());
				}
				it.remove();
				createCeEvent(removedIds);
		}
	}

	/**
	 * From the Hashmap of Name and Id of all campus, floor, geofence and building from the unused ales creates
	 * OP_DELETE CE event
	 * @param nameToIdMap - it is a nested hashmap
	 *  which contains Name as key and Id as values
	 */

	private void createCeEvent(Map<String, Set<String>> nameToIdMap) {

		Map<String,String> msg;
		CEEvent event;
		Iterator<Map.Entry<String,Set<String> >> it = nameToIdMap.entrySet().iterator();

		while(it.hasNext()){
			Map.Entry<String, Set<String>> pair = it.next();
			for (String s : pair.getValue()){
				msg = new HashMap<String,String>();

				if (pair.getKey().equalsIgnoreCase("campus")){

					msg.put("campus_id",s);

				} else if(pair.getKey().equalsIgnoreCase("building")){

					msg.put("building_id", s);

				} else if(pair.getKey().equalsIgnoreCase("floor")){

					msg.put("floor_id", s);

				} else if(pair.getKey().equalsIgnoreCase("geofence")){

					msg.put("geofence_id", s);
				}

				try {
					event = new CEEvent(pair.getKey(),event_operation.OP_DELETE_VALUE,msg);
					persistenceMgr.addMessage(event);
				} catch (InterruptedException e1) {

					LOG.error("Unexpected error  ", e1);
				}
			}
		}

	}

	/**
	 * Check if Hashmap<Value,key> has key as alesever address(IP Address) present in it
	 * @param aleServer is the IP NAME
	 * @return true if  IP address is present in the IpToId HashMap
	 */
	private boolean checkAleServerExists(String aleServer) {
		if (IpToIdMap.get(aleServer) !=null){
			return true;
		}
		return false;
	}

	/**
	 * Function to possess a Nested Hashmap Collection of Alename mapped to another Hashmap
	 * collection of name and Id mapped to them
	 * @param name- name of the entity
	 * @param Id- id of the entity
	 * @param aleServer - Ip address of the ale
	 */
	private void createListIds(String name, Set<String> Id,String aleServer) {

		Map<String, Set<String>> listId =new HashMap<String, Set<String>>();
		listId.put(name, Id);
		if (IpToIdMap.get(aleServer)!=null){
			listId.putAll(IpToIdMap.get(aleServer));
		}
		IpToIdMap.put(aleServer, listId);

	}  

	/**
	 * Getting Campus details one by one from the JsonElement object 
	 * and adds to the campus builder and create a single event.
	 * This builder is extracted and added to the event eventBuilder 
	 * and receive method is called to do events with same timestamps. 
	 * @param json - JsonElement object which contains 
	 *        json format campus value
	 *         "msg" : { "campus_name": "<name>", "campus_id": "<hex id>"}
	 *        "ts": <timestamp>
	 * @param aleServer -IP address of the ale server
	 */
	private void getCampusSchemaBuilder(JsonElement json,String aleServer) {

		int ts = 0;
		JsonArray jArr;
		Set<String> idList = new HashSet<String>();
		if(json.isJsonArray()){
			jArr = json.getAsJsonArray();
			for(JsonElement je: jArr){
				if(je.isJsonObject()){
					nb_event.Builder eventBuilder = nb_event.newBuilder();
					campus.Builder campusBuilder = eventBuilder.getCampusBuilder();
					ts = je.getAsJsonObject().get("ts").getAsInt();
					JsonElement jelem =je.getAsJsonObject().get("msg");
					if(jelem.isJsonObject()){
						try{

							String id = jelem.getAsJsonObject().get("campus_id").getAsString();
							idList.add(id);
							byte[] bytestr = Hex.decodeHex(id.toCharArray());

							campusBuilder.setCampusId(ByteString.copyFrom(bytestr));
							campusBuilder.setCampusName(jelem.getAsJsonObject().get("campus_name").getAsString());
							createListIds("campus",idList,aleServer);
							setPersistenceMgr(persistenceMgr);
							eventBuilder.setTimestamp(ts);
							eventBuilder.setOp(event_operation.OP_ADD);
							eventBuilder.setCampus(campusBuilder);

							receive(eventBuilder,"CAMPUS",ts);

						}catch(DecoderException e){

							LOG.error("Decoder error  ", e);
						}
					}
				}
			} // for all loop
		}
	
		
	}

	/**
	 * Getting Building details one by one from the JsonElement object 
	 * and adds to the building_buiblder  and create a single event.
	 * This builder is extracted and added to the event eventBuilder 
	 * and receive method is called to do events with same timestamps. 
	 * @param json - JsonElement object which contains 
	 *        json format builing value
	 * @param aleServer -IP address of the ale server
	 */

	private void getBuildingSchemaBuilder(JsonElement json,String aleServer) {

		int ts = 0;
		JsonArray jArr;
		Set<String> idList = new HashSet<String>();
		if(json.isJsonArray()){
			jArr = json.getAsJsonArray();
			for(JsonElement je: jArr){
				if(je.isJsonObject()){
					nb_event.Builder eventBuilder = nb_event.newBuilder();
					building.Builder buildingBuilder = eventBuilder.getBuildingBuilder();
					ts = je.getAsJsonObject().get("ts").getAsInt();
					JsonElement jelem =je.getAsJsonObject().get("msg");
					if(jelem.isJsonObject()){
						try{
							String id = jelem.getAsJsonObject().get("building_id").getAsString();
							idList.add(id);
							byte[] bytestr = Hex.decodeHex(id.toCharArray());
							buildingBuilder.setBuildingId(ByteString.copyFrom(bytestr));
							buildingBuilder.setBuildingName(jelem.getAsJsonObject().get("building_name").getAsString());
							id = jelem.getAsJsonObject().get("campus_id").getAsString();
							bytestr = Hex.decodeHex(id.toCharArray());
							buildingBuilder.setCampusId(ByteString.copyFrom(bytestr));
							createListIds("building",idList,aleServer);
							eventBuilder.setTimestamp(ts);

							setPersistenceMgr(persistenceMgr);
							eventBuilder.setTimestamp(ts);
							eventBuilder.setOp(event_operation.OP_ADD);
							eventBuilder.setBuilding(buildingBuilder);
							receive(eventBuilder,"BUILDING", ts);

						} catch(DecoderException e){

							LOG.error("Decoder Exception  ",e);
							break;
						}
					}
				}
			}
		}
	}  

	/**
	 *Getting Floor details one by one from the JsonElement object 
	 * and adds to the floor builder and create a single event.
	 * This builder is extracted and added to the event eventBuilder 
	 * and receive method is called to do events with same timestamps. 
	 * @param json - JsonElement object which contains 
	 *        json format floor value
	 * @param aleServer -IP address of the ale server
	 */

	private void getFloorSchemaBuilder(JsonElement json,String aleServer) {



		int ts = 0;
		JsonArray jArr;
		Set<String> idList = new HashSet<String>();
		if(json.isJsonArray()){
			jArr = json.getAsJsonArray();
			for(JsonElement je: jArr){
				if(je.isJsonObject()){
					nb_event.Builder eventBuilder = nb_event.newBuilder();
					floor.Builder floorBuilder = eventBuilder.getFloorBuilder();
					ts = je.getAsJsonObject().get("ts").getAsInt();
					JsonElement jelem =je.getAsJsonObject().get("msg");
					if(jelem.isJsonObject()){
						try{

							String id = jelem.getAsJsonObject().get("floor_id").getAsString();
							if(id !=null){
								idList.add(id);
								byte[] bytestr = Hex.decodeHex(id.toCharArray());
								floorBuilder.setFloorId(ByteString.copyFrom(bytestr));
							}
							if(!jelem.getAsJsonObject().get("floor_name").getAsString().isEmpty())
							{

								floorBuilder.setFloorName(jelem.getAsJsonObject().get("floor_name").getAsString());
							}
							floorBuilder.setFloorLatitude(jelem.getAsJsonObject().get("floor_latitude").getAsFloat());
							floorBuilder.setFloorLongitude(jelem.getAsJsonObject().get("floor_longitude").getAsFloat());
							if(!jelem.getAsJsonObject().get("floor_img_path").getAsString().isEmpty()){

								floorBuilder.setFloorImgPath(jelem.getAsJsonObject().get("floor_img_path").getAsString());
							}
							floorBuilder.setFloorImgWidth(jelem.getAsJsonObject().get("floor_img_width").getAsFloat());
							floorBuilder.setFloorImgLength(jelem.getAsJsonObject().get("floor_img_length").getAsFloat());
							id = jelem.getAsJsonObject().get("building_id").getAsString();

							if(id !=null){
								byte[] bytestr = Hex.decodeHex(id.toCharArray());
								floorBuilder.setBuildingId(ByteString.copyFrom(bytestr));
							}

							floorBuilder.setFloorLevel(jelem.getAsJsonObject().get("floor_level").getAsFloat());


							if(!jelem.getAsJsonObject().get("units").getAsString().isEmpty()){

								floorBuilder.setUnits(jelem.getAsJsonObject().get("units").getAsString());
							}
							if (jelem.getAsJsonObject().get("grid_size") !=null){

								floorBuilder.setGridSize(jelem.getAsJsonObject().get("grid_size").getAsFloat());
							}
							createListIds("floor",idList,aleServer);

							setPersistenceMgr(persistenceMgr);
							eventBuilder.setTimestamp(ts);
							eventBuilder.setOp(event_operation.OP_ADD);
							eventBuilder.setFloor(floorBuilder);
							receive(eventBuilder,"FLOOR", ts);

						}catch(NullPointerException  | DecoderException e){

							LOG.error("Unexpected error  ", e);
							continue;
						}
					}
				}
			}
		}
	}

	/**
	 *Getting GeoFence details one by one from the JsonElement object 
	 * and adds to the geofence_buiblder and point_builder and create a single event.
	 * This builder is extracted and added to the event eventBuilder 
	 * And receive method is called to do events with same timestamps. 
	 * @param json - JsonElement object which contains 
	 *        json format geofence value
	 * @param aleServer - IP address of the ale server
	 */
	private void getGeofenceSchemaBuilder(JsonElement json,String aleServer) {

		point.Builder pointbuilder = point.newBuilder();
		int ts =0;
		JsonArray jArr;
		Set<String> idList = new HashSet<String>();
		if(json.isJsonArray()){
			jArr =json.getAsJsonArray();
			for(JsonElement je: jArr){
				if(je.isJsonObject()){
					nb_event.Builder eventBuilder = nb_event.newBuilder();
					geofence.Builder geofenceBuilder = eventBuilder.getGeofenceBuilder();
					ts = je.getAsJsonObject().get("ts").getAsInt();
					JsonElement jelem =je.getAsJsonObject().get("msg");
					if(jelem.isJsonObject()){
						try {
							String id = jelem.getAsJsonObject().get("floor_id").getAsString();
							byte[] bytestr = Hex.decodeHex(id.toCharArray());
							geofenceBuilder.setFloorId(ByteString.copyFrom(bytestr));
							id = jelem.getAsJsonObject().get("geofence_id").getAsString();
							idList.add(id);
							bytestr = Hex.decodeHex(id.toCharArray());
							geofenceBuilder.setGeofenceId(ByteString.copyFrom(bytestr));
							geofenceBuilder.setGeofenceName(jelem.getAsJsonObject().get("geofence_name").getAsString());

							JsonArray jsonArr= jelem.getAsJsonObject().getAsJsonArray("point_list");
							int i = 0;
							for( i =0;i<jsonArr.size();i++){
								float x= jsonArr.get(i).getAsJsonObject().get("x").getAsFloat();
								float y = jsonArr.get(i).getAsJsonObject().get("y").getAsFloat();
								geofenceBuilder.addPointList(i, pointbuilder.setX(x).setY(y));
							}

							createListIds("geofence",idList,aleServer);

							setPersistenceMgr(persistenceMgr);
							eventBuilder.setTimestamp(ts);
							eventBuilder.setOp(event_operation.OP_ADD);
							eventBuilder.setGeofence(geofenceBuilder);

							receive(eventBuilder,"GEOFENCE", ts);
						} catch ( DecoderException e) {

							LOG.error("Decoder Exception   ", e);
						}

					}

				}
			}
		}
	}
	/**
	 * To convert from a jsonString to Json Element using google Gson parser.
	 * @param res -is the URL HTTP Response in JSON String format
	 * @return - value of the first member of the response object, or null
	 */
	private JsonElement extractResponse(String res) {
		JsonParser parser = new JsonParser();
		JsonElement jsonElement = parser.parse(res);
		Set<Map.Entry<String, JsonElement>> ens;
		JsonElement values = null;
		Map.Entry<String, JsonElement> en;
		if (jsonElement.isJsonObject()) {
			ens  = ((JsonObject) jsonElement).entrySet();
			if (ens != null) {
				for (Iterator<Map.Entry<String, JsonElement>> iterator = ens.iterator(); iterator.hasNext();) {
					en = iterator.next();
					values = en.getValue();
					return values;

				}
			}
		}
		return null;
	}
}
