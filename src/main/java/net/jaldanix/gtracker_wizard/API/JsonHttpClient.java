/*
 * Wraps an Apache HttpClient to send JSON or plain-text requests to a REST server and return the
 * response body as a string. The constructor stores the base URL in static fields shared by every
 * instance. Each call builds a fresh request by appending the resource path, adds a Bearer
 * X-Authorization header whenever a token is set, executes it and reads the entity as UTF-8.
 * Failures are not thrown but recorded in a status code read through getStatus. As main shows,
 * callers first post credentials to the login resource, take the token from the reply and pass it
 * to setToken before further calls.
 */
package net.jaldanix.gtracker_wizard.API;

import java.io.IOException;

import net.jaldanix.gtracker_wizard.Common;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHttpClient {

	/**
	 * Static, so constructing a second client with another URI changes the base URL used by every
	 * existing client too.
	 */
	private static String apiURL = "";	// Base URL given to the constructor
	/**
	 * post2 prefixes paths with this instead of apiURL; it is copied from Common each time a
	 * client is constructed.
	 */
	private static String apiURL2 = "";	// IoT server1
	
	private HttpClient httpClient = null;
    private HttpPost postMethod = null ;
    private HttpGet getMethod = null ;  
    private HttpDelete delMethod = null;

    private long startTime = 0;
    private long endTime = 0;
    /**
     * Stays 0 until a request fails: it becomes 1 on a non-200 reply and 3 on an IOException. No
     * request method resets it, so one failure stays visible until setStatus clears it.
     */
    private int status = 0 ;    
    /**
     * Empty means no authorization header is sent.
     */
    private String token = "";
	
	/**
	 * A null uri skips all setup, leaving the static URLs as they were and httpClient null.
	 */
	public JsonHttpClient(String uri){
		if(uri != null){
			apiURL = uri;					// Entire URL
			apiURL2 = Common.iotServer1;	// IoT server1
			
			httpClient = new DefaultHttpClient();
		}
	}
	
    /**
     * Returns null without sending anything when jsonData is null or only whitespace. Otherwise it
     * returns the body even on an error status. Paths are joined without a separator, so resource
     * must start with a slash unless the base URL ends with one.
     */
    public String post(String resource, String jsonData) {
        String response = null;
        String urlThingsBoard = "";
		
        // Create a http POST method
        urlThingsBoard = apiURL + resource;
        postMethod = new HttpPost(urlThingsBoard);
        
        if(((postMethod != null) & (jsonData != null)) && !"".equals(jsonData.trim())) {
            try {
				// Set header for authentication and data content-type
				if(!token.isEmpty())	// If there is a token
					postMethod.addHeader("X-Authorization", "Bearer " + token);
				postMethod.addHeader("Content-type", "application/json; charset=utf-8");
	            postMethod.setHeader("Accept", "application/json");
				
				postMethod.setEntity(new StringEntity(jsonData, "UTF-8"));
				
				// The two timestamps bracket only execute, so their difference is the round trip
				// without reading the body.
				startTime = System.currentTimeMillis();
								
                HttpResponse resp = httpClient.execute(postMethod);
    
                endTime = System.currentTimeMillis();  
                
                // Any code other than exactly 200 counts as failure, so 201 or 204 also set status
                // to 1.
                if (resp.getStatusLine().getStatusCode() != 200) {
                	status = 1;
                }
                // The body is read even on failure, so callers detect HTTP errors through
                // getStatus, not null; a missing entity gives "" rather than null.
                response = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity(), "UTF-8");
                
            } catch (IOException e) {
                // After an I/O error the method returns null.
                status = 3;
            }
        }
        return response;
    }
    
    /**
     * Same rules as post, but requests go to the IoT server URL in apiURL2.
     */
    public String post2(String resource, String jsonData) {
        String response = null;
        String urlThingsBoard = "";
		
        // Create a http POST method
        urlThingsBoard = apiURL2 + resource;
        postMethod = new HttpPost(urlThingsBoard);
        
        if(((postMethod != null) & (jsonData != null)) && !"".equals(jsonData.trim())) {
            try {
				// Set header for authentication and data content-type
				if(!token.isEmpty())	// If there is a token
					postMethod.addHeader("X-Authorization", "Bearer " + token);
				postMethod.addHeader("Content-type", "application/json; charset=utf-8");
	            postMethod.setHeader("Accept", "application/json");
				
				postMethod.setEntity(new StringEntity(jsonData, "UTF-8"));
				
				startTime = System.currentTimeMillis();
								
                HttpResponse resp = httpClient.execute(postMethod);
    
                endTime = System.currentTimeMillis();  
                
                if (resp.getStatusLine().getStatusCode() != 200) {
                	status = 1;
                }
                response = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity(), "UTF-8");
                
            } catch (IOException e) {
                status = 3;
            }
        }
        return response;
    }
	
    /**
     * Unlike post there is no input check, so a request is always sent and null comes back only
     * after an IOException.
     */
    public String get(String resource) {
        String response = null;
        String urlThingsBoard = "";
          
        // Create a http GET method
        urlThingsBoard = apiURL + resource;   
        getMethod = new HttpGet(urlThingsBoard);   
        
        if (getMethod != null) {  
            try {  
				// Set header for authentication and data content-type
				if(!token.isEmpty())	// If there is a token
				    getMethod.addHeader("X-Authorization", "Bearer " + token);
				getMethod.addHeader("Content-type", "application/json; charset=utf-8");
	            getMethod.setHeader("Accept", "application/json");
            	
            	startTime = System.currentTimeMillis();   
            	
            	HttpResponse resp = httpClient.execute(getMethod);   
    
                endTime = System.currentTimeMillis();  
                
                if (resp.getStatusLine().getStatusCode() != 200) {
                	status = 1;
                }
                response = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity(), "UTF-8");
            } catch (IOException e) {
                status = 3;
            }  
        }
        return response;  
    }
    
    /**
     * Same as get but advertises text/plain in both headers, for resources that do not answer with
     * JSON.
     */
    public String getTextPlain(String resource) {
        String response = null;
        String urlThingsBoard = "";
          
        // Create a http GET method
        urlThingsBoard = apiURL + resource;   
        getMethod = new HttpGet(urlThingsBoard);   
        
        if (getMethod != null) {  
            try {  
				// Set header for authentication and data content-type
				if(!token.isEmpty())	// If there is a token
				    getMethod.addHeader("X-Authorization", "Bearer " + token);
				getMethod.addHeader("Content-type", "text/plain; charset=utf-8");
	            getMethod.setHeader("Accept", "text/plain");
            	
            	startTime = System.currentTimeMillis();   
            	
            	HttpResponse resp = httpClient.execute(getMethod);   
    
                endTime = System.currentTimeMillis();  
                
                if (resp.getStatusLine().getStatusCode() != 200) {
                	status = 1;
                }
                response = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity(), "UTF-8");
            } catch (IOException e) {
                status = 3;
            }  
        }
        return response;  
    }
    
    /**
     * Sends a DELETE with no body; the result and status follow the same rules as get.
     */
    public String delete(String resource){
        String response = null;
        String urlThingsBoard = "";

        // Create a http DELETE method
        urlThingsBoard = apiURL + resource;   
        delMethod = new HttpDelete(urlThingsBoard);
        
        if(delMethod != null){
        	try{
        		// Set header for authentication and data content-type
				if(!token.isEmpty())	// If there is a token
					delMethod.addHeader("X-Authorization", "Bearer " + token);
				delMethod.addHeader("Content-type", "application/json; charset=utf-8");
	            delMethod.setHeader("Accept", "application/json");
	            
	            startTime = System.currentTimeMillis();
	            
	            HttpResponse resp = httpClient.execute(delMethod);
	            
	            endTime = System.currentTimeMillis();
	            
	            if (resp.getStatusLine().getStatusCode() != 200) {
                	status = 1;
                }
                response = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity(), "UTF-8");
	            
        	}catch (IOException e) {
                status = 3;
            } 
        }
        return response;   
    }

    public int getStatus() {
        return status;
    }
    
    /**
     * The only way to bring the failure flag back to 0 before a new sequence of calls.
     */
    public void setStatus(int value) {
        status = value;
    }
    
    /**
     * Logs in with the credentials in Common and stores the reply's "token" field. It returns
     * early when the post hit an I/O error, and a reply without a token raises a JSONException,
     * which is printed.
     */
    public static void main(String[] args) {
    	JsonHttpClient jClient = new JsonHttpClient(Common.iotServer);
    	JSONObject json = new JSONObject();
    	String resp = "",token = "";
    	try {
			json.put("username", Common.g_szUser);
			json.put("password", Common.g_szPwd);
			resp = jClient.post("/api/auth/login", json.toString());
			if(resp == null)
				return;
			JSONObject json2 = new JSONObject(resp);
			token = json2.getString("token");
			
			// Save it to jClient
			jClient.setToken(token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
