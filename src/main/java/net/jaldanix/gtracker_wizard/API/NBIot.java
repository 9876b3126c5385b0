/*
 * Wraps two HTTP services behind one object: a REST API for customers, users, devices, dashboards,
 * credentials and telemetry, and a single "/AQI/ServiceAction" endpoint that takes a "method"
 * field. REST calls go through httpClient.get/post/delete/getTextPlain, and ServiceAction calls go
 * through httpClient.post2 using the shared Common.g_szUser and Common.g_szPwd. A JWT from login
 * or get_access_token is stored in token and passed to httpClient.setToken, so it is there for
 * every request that follows on the same instance. Most methods return the raw response body, ""
 * when a request returns null or parsing fails, or, for create/update calls, the JSONException
 * message. Customer SIDs live in the customer's "additionalInfo" string as a comma-terminated
 * list, such as "A,B,".
 */
package net.jaldanix.gtracker_wizard.API;

import android.icu.util.Calendar;
import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jaldanix.gtracker_wizard.Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one httpClient and one token, so every call on it shares that login state;
 * none of the methods synchronize.
 */
public class NBIot {

    /**
     * Filled only when login or get_access_token gets a non-empty "token" field; stays ""
     * otherwise.
     */
    public String token ="";
    /**
     * Set by login before the request is sent, so it holds the last name tried even if that login
     * failed.
     */
    public String user ="";
    public String pwd ="";
    /**
     * Placed in the "tenantId" reference object of every customer, user, device and dashboard this
     * class creates.
     */
    private String tenantId = "8d8eb460-6a39-11e8-910f-8f2d1bcdb38e";
    private final String ENTITY_TYPE_TENANT ="TENANT";
    private final String ENTITY_TYPE_CUSTOMER ="CUSTOMER";
    private final String ENTITY_TYPE_USER ="USER";
    private final String ENTITY_TYPE_DEVICE ="DEVICE";
    /**
     * Built once in the constructor from Common.iotServer; changing Common.iotServer later does
     * not retarget it.
     */
    private JsonHttpClient httpClient = null;
    /**
     * A non-empty iotServer overwrites the static Common.iotServer, so other code reading it sees
     * the new server too; an empty string keeps the current value.
     */
    public NBIot(String iotServer) {

        if(!iotServer.isEmpty())
            Common.iotServer = iotServer;

        httpClient = new JsonHttpClient(Common.iotServer);
    }

    /**
     * Returns the JWT on success and "" when the request returns null, the token is empty, or the
     * body is not JSON with a "token" string.
     */
    public String login(String userName, String password) {
        user = userName;
        pwd = password;
        JSONObject loginRequest = new JSONObject();
        try {
            loginRequest.put("username", userName);
            loginRequest.put("password", password);

            String response =httpClient.post("/api/auth/login",loginRequest.toString());

            if(response!=null) {

                JSONObject obj = new JSONObject(response);
                String jwtToken = obj.getString("token");

                if(!jwtToken.isEmpty()) {
                    token = jwtToken;
                    // The client keeps its own copy of the token, so the authenticated calls below
                    // depend on this running first.
                    httpClient.setToken(token);
                    return token;
                }
            }
            return "";
        }catch(JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the id of the first customer whose name or email matches case-insensitively, or ""
     * on no match, no response or a parse error. Only one page of up to 99 customers is requested,
     * so customers beyond that are never found.
     */
    public String customerExists(String customerName) {
        try {
            String response = httpClient.get("/api/customers?limit=99");
            if(response == null)
                return "";
            JSONArray objArr = new JSONObject(response).getJSONArray("data");
            for(int i=0;i<objArr.length();i++) {
                JSONObject obj = objArr.getJSONObject(i);
                // A record without an "email" key makes getString throw, which ends the whole
                // search with "".
                if(obj.getString("name").equalsIgnoreCase(customerName) || obj.getString("email").equalsIgnoreCase(customerName))
                    return obj.getJSONObject("id").getString("id");
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the matching user's id, null when the list was read but nothing matched, and "" when
     * the request returned null or parsing failed, so callers can tell "not found" from "could not
     * check".
     */
    public String userExists(String customerId, String userName) {
        try {
            String response = httpClient.get("/api/customer/"+customerId+"/users?limit=99");
            if(response == null)
                return "";
            JSONArray objArr = new JSONObject(response).getJSONArray("data");
            for(int i=0;i<objArr.length();i++) {
                JSONObject obj = objArr.getJSONObject(i);
                if(obj.getString("email").equalsIgnoreCase(userName))
                    return obj.getJSONObject("id").getString("id");
            }
            return null;
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Looks in the customer's device list first (up to 99) when customerId is given, then in the
     * tenant-wide list (up to 999). Returns the id on a case-insensitive name match, null when
     * neither list matches, and "".
     */
    public String deviceExists(String customerId, String deviceName) {
        try {
            if(customerId!=null&&!customerId.isEmpty()) {
                String response = httpClient.get("/api/customer/" + customerId + "/devices?limit=99");
                // A null customer response returns "" at once, without trying the tenant-wide
                // list.
                if(response == null)
                    return "";
                JSONArray objArr = new JSONObject(response).getJSONArray("data");
                for (int i = 0; i < objArr.length(); i++) {
                    JSONObject obj = objArr.getJSONObject(i);
                    if (obj.getString("name").equalsIgnoreCase(deviceName))
                        return obj.getJSONObject("id").getString("id");
                }
            }

            String response = httpClient.get("/api/tenant/devices?limit=999");
            if(response == null)
                return "";
            JSONArray objArr = new JSONObject(response).getJSONArray("data");
            for(int i=0;i<objArr.length();i++) {
                JSONObject obj = objArr.getJSONObject(i);
                if(obj.getString("name").equalsIgnoreCase(deviceName)) {
                    return obj.getJSONObject("id").getString("id");
                }
            }
            return null;

        }catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The trailing comma makes additionalInfo start as a one-entry SID list, e.g. "S1" becomes
     * "S1,", the form addSID2Customer and removeSIDFromCustomer expect. Returns the server
     * response or the JSONException message.
     */
    public String createCustomer(String name, String email, String additionalInfo) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("email",email);
            payload.put("title",name);

            JSONObject tenant = new JSONObject();
            tenant.put("id",tenantId);
            tenant.put("entityType",ENTITY_TYPE_TENANT);

            payload.put("tenantId",tenant);
            payload.put("additionalInfo",(additionalInfo + ","));

            return httpClient.post("/api/customer", payload.toString());
        }catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Same as the three-argument overload but sends no additionalInfo, so that key is absent until
     * something else sets it.
     */
    public String createCustomer(String name, String email) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("email",email);
            payload.put("title",name);

            JSONObject tenant = new JSONObject();
            tenant.put("id",tenantId);
            tenant.put("entityType",ENTITY_TYPE_TENANT);

            payload.put("tenantId",tenant);

            return httpClient.post("/api/customer", payload.toString());
        }catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * customerInfo must be the full customer JSON, e.g. from getCustomerInfo; the whole object is
     * posted back with only additionalInfo changed. Example: "A,B," plus "C" gives ",A,B," which
     * has no ",C,", so the result is "A,B,C,"; adding "B" leaves it as is.
     */
    public  String addSID2Customer(String customerInfo,String additionalInfo) {
        try {
            JSONObject payload = new JSONObject(customerInfo);
            // getString throws if the customer has no additionalInfo key, and the method then
            // returns the exception message without posting.
            String customerAdditionalInfo = payload.getString("additionalInfo");
            if(customerAdditionalInfo!=null) {
                // The value is looked up as a whole list entry and appended with its trailing comma
                // only when it is not there, so repeated calls do not add duplicates.
                if(("," + customerAdditionalInfo).indexOf("," + additionalInfo + ",")<0)
                    customerAdditionalInfo += (additionalInfo + ",");
            }
            payload.put("additionalInfo",customerAdditionalInfo);
            return httpClient.post("/api/customer", payload.toString());
        }catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Example: "A,B,C," minus "B" becomes ",A,B,C,", then ",B," is replaced by ",", giving
     * ",A,C,", and substring(1) gives "A,C,". The leading comma lets the first entry match too,
     * and the replace removes every matching entry.
     */
    public String removeSIDFromCustomer(String customerInfo, String additionalInfo)
    {
        try {
            JSONObject payload = new JSONObject(customerInfo);
            String customerAdditionalInfo = payload.getString("additionalInfo");
            if(customerAdditionalInfo!=null) {
                // This check is a plain substring test; the comma-delimited replace below decides
                // what is actually removed, so "B" inside "AB," passes here but removes nothing.
                if(customerAdditionalInfo.indexOf(additionalInfo)>=0)
                    customerAdditionalInfo = ("," + customerAdditionalInfo).replace("," + additionalInfo + ",", ",").substring(1);
            }
            payload.put("additionalInfo",customerAdditionalInfo);
            return httpClient.post("/api/customer", payload.toString());
        }catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Returns the raw customer JSON, or whatever httpClient.get returns on failure.
     */
    public String getCustomerInfo(String customerId) {
        return httpClient.get("/api/customer/"+customerId);
    }

    /**
     * Creates a CUSTOMER_USER tied to this tenant and the given customer; sendActivationMail
     * becomes the "true"/"false" query flag. Returns the server response or the exception message.
     */
    public String createUser(String customerId, String userName, String email, boolean sendActivationMail) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("email",email);
            payload.put("name",userName);
            payload.put("authority","CUSTOMER_USER");

            JSONObject tenant = new JSONObject();
            tenant.put("id",tenantId);
            tenant.put("entityType",ENTITY_TYPE_TENANT);
            payload.put("tenantId",tenant);

            JSONObject customer = new JSONObject();
            customer.put("id",customerId);
            customer.put("entityType",ENTITY_TYPE_CUSTOMER);
            payload.put("customerId",customer);

            return httpClient.post("/api/user?sendActivationMail="+(sendActivationMail?"true":"false"),payload.toString());
        }catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Fetches the user's activation link as plain text and takes the token from its query string.
     * Example: a link ending "?activateToken=xyz" gives "activateToken=xyz" after '?', then "xyz"
     * after '='. It then posts that token with the new password to the no-auth activate endpoint.
     * Returns null if the link request returned null.
     */
    public String activeUser(String userId,String pwd) {
        JSONObject payload = new JSONObject();
        try {
            String activationLink=httpClient.getTextPlain("/api/user/"+userId+"/activationLink");
            if(activationLink == null)
                return null;
            String activeToken=activationLink.substring(activationLink.indexOf("?")+1);
            activeToken=activeToken.substring(activeToken.indexOf("=")+1);
            payload.put("password",pwd);
            payload.put("activateToken",activeToken);
            return httpClient.post("/api/noauth/activate",payload.toString());
        }catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    public String createDevice(String customerId, String deviceName) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("name",deviceName);
            // Every device is created with type "SIM Card"; ChangeDeviceTypeBySID can change it
            // later.
            payload.put("type","SIM Card");

            JSONObject tenant = new JSONObject();
            tenant.put("id",tenantId);
            tenant.put("entityType",ENTITY_TYPE_TENANT);

            payload.put("tenantId",tenant);

            JSONObject customer = new JSONObject();
            customer.put("id", customerId);
            customer.put("entityType", ENTITY_TYPE_CUSTOMER);
            payload.put("customerId", customer);

            return httpClient.post("/api/device", payload.toString());
        }catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Posts an empty JSON body; the customer and device are given only in the path.
     */
    public String assignDevice(String customerId, String deviceId) {
        return httpClient.post("/api/customer/"+customerId+"/device/"+deviceId,"{}");
    }

    /**
     * Only deviceId is used in the request; the device is removed from whatever customer holds it.
     */
    public String unAssignDevice(String customerId,String deviceType, String deviceId) {
        return httpClient.delete("/api/customer/device/"+deviceId);
    }

    /**
     * Reads the device's current credentials first so their "id" object can be copied into the new
     * payload, then posts an ACCESS_TOKEN credential whose value is accessKey. Returns null if the
     * first read returned null, otherwise the post response or the exception message.
     */
    public String setDeviceAccessKey(String deviceId, String accessKey) {
        try {
            String response = httpClient.get("/api/device/" + deviceId + "/credentials");
            if(response == null)
                return null;

            JSONObject obj = new JSONObject(response);
            JSONObject id = obj.getJSONObject("id");

            JSONObject payload = new JSONObject();
            payload.put("credentialsId", accessKey);
            payload.put("credentialsType", "ACCESS_TOKEN");
            payload.put("id", id);

            JSONObject device = new JSONObject();
            device.put("id", deviceId);
            device.put("entityType", ENTITY_TYPE_DEVICE);

            payload.put("deviceId", device);
            return httpClient.post("/api/device/credentials", payload.toString());
        }catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * The payload holds only the title and tenant; linking the dashboard to a customer is done
     * separately by assignDashboard.
     */
    public String createDashboard(String customerId, String dashboardName) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("title",dashboardName);

            JSONObject tenant = new JSONObject();
            tenant.put("id",tenantId);
            tenant.put("entityType",ENTITY_TYPE_TENANT);
            payload.put("tenantId",tenant);

            return httpClient.post("/api/dashboard", payload.toString());
        }catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    public String assignDashboard(String customerId, String dashboardId) {
        return httpClient.post("/api/customer/"+customerId+"/dashboard/"+dashboardId,"{}");
    }

    /**
     * Returns the customer's additionalInfo string (the SID list), or "" if the request returns
     * null, the body is not JSON or the key is missing.
     */
    public String GetAdditionalInfo(String customerId) {
        String customerInfo = getCustomerInfo(customerId);
        if(customerInfo == null)
            return "";
        try {
            JSONObject Jobj = new JSONObject(customerInfo);
            return Jobj.getString("additionalInfo");
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Gets a token from the ServiceAction endpoint using the shared Common credentials rather than
     * the user/pwd fields, then stores it the same way login does. Returns "" on any failure.
     */
    public String get_access_token()
    {
        JSONObject jsonRequest = new JSONObject();

        try {
            //Login with username and passwords.
            jsonRequest.put("user", Common.g_szUser);
            jsonRequest.put("pwd", Common.g_szPwd);
            jsonRequest.put("method","get_access_token");

            String response =httpClient.post2("/AQI/ServiceAction",jsonRequest.toString());

            if(response!=null) {
                JSONObject obj = new JSONObject(response);
                String jwtToken = obj.getString("token");

                if(!jwtToken.isEmpty()) {
                    token = jwtToken;
                    httpClient.setToken(token);
                    return token;
                }
            }
        }catch(JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Tracker Device.
     */
    public String getDeviceSIDByMAC(String mac) {
        // Returns the name of the first tenant device (of up to 99) whose "mc" attribute matches
        // mac case-insensitively. Each device costs one extra attribute request, so the time grows
        // with the number of devices.
        if(mac==null||mac.isEmpty())
            return "";

        try {
            String tenantDevices = httpClient.get("/api/tenant/devices?limit=99");
            if(tenantDevices!=null) {
                JSONArray objArr = new JSONObject(tenantDevices).getJSONArray("data");
                for (int i = 0; i < objArr.length(); i++) {
                    JSONObject obj = objArr.getJSONObject(i);
                    String entityId = obj.getJSONObject("id").getString("id");
                    String entityType = obj.getJSONObject("id").getString("entityType");
                    // getString throws rather than returning null for a missing key, so in
                    // practice a missing id field ends the search through the catch.
                    if (entityId == null || entityType == null)
                        continue;
                    String name = obj.getString("name");
                    String deviceMAC=httpClient.get("/api/plugins/telemetry/"+entityType+"/"+entityId+"/values/attributes?keys=mc");
                    if(deviceMAC != null) {
                        JSONArray macArr = new JSONArray(deviceMAC);
                        for(int j = 0;j < macArr.length();j++) {
                            JSONObject macObj = macArr.getJSONObject(j);
                            String value = macObj.getString("value");
                            if(value.equalsIgnoreCase(mac)) {
                                return name;
                            }
                        }
                    }
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Resolves the device id by name through deviceExists, then reads the "type" of the first
     * device the devices-by-id request returns.
     */
    public String getDeviceTypeBySID(String customerId, String SID) {
        String deviceId = deviceExists(customerId,SID);

        if(SID==null||SID.isEmpty())
            return "";

        try {
            String response = httpClient.get("/api/devices?deviceIds="+deviceId);

            if(response!=null) {
                JSONArray objArr = new JSONArray(response);

                if(objArr.length()>0) {
                    JSONObject obj = objArr.getJSONObject(0);
                    return obj.getString("type");
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The attribute request always uses the deviceId found by deviceExists; the loop only supplies
     * entityType from the first tenant device whose customerId matches the given one. Returns that
     * device's first "mc" value, or "".
     */
    public String getMACBySID(String customerId, String SID) {
        String deviceId = deviceExists(customerId,SID);
        if(SID==null||SID.isEmpty())
            return "";
        try {
            String tenantDevices = httpClient.get("/api/tenant/devices?limit=99");
            if(tenantDevices!=null) {
                JSONArray objArr = new JSONObject(tenantDevices).getJSONArray("data");
                for (int i = 0; i < objArr.length(); i++) {
                    JSONObject obj = objArr.getJSONObject(i);
                    String entityType = obj.getJSONObject("id").getString("entityType");
                    // Devices without a customerId object make getJSONObject throw, which ends the
                    // whole scan with "".
                    String pCustomerId = obj.getJSONObject("customerId").getString("id");

                    if(!pCustomerId.equalsIgnoreCase(customerId) || deviceId==null || entityType==null)
                        continue;

                    String deviceMAC=httpClient.get("/api/plugins/telemetry/"+entityType+"/"+deviceId+"/values/attributes?keys=mc");
                    if(deviceMAC != null) {
                        objArr = new JSONArray(deviceMAC);
                        if(objArr.length()>0) {
                            JSONObject mac = objArr.getJSONObject(0);
                            return mac.getString("value");
                        }
                    }
                }

            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the device name as stored on the server, not as given. Example: asking for "abc"
     * when the device is "ABC" returns "ABC". Returns "" when no device of that customer matches
     * among the first 99.
     */
    public String getDeviceNameBySID(String customerId, String deviceName) {
        if(deviceName==null||deviceName.isEmpty())
            return "";
        try {
            String tenantDevices = httpClient.get("/api/tenant/devices?limit=99");
            if(tenantDevices!=null) {
                JSONArray objArr = new JSONObject(tenantDevices).getJSONArray("data");
                for (int i = 0; i < objArr.length(); i++) {
                    JSONObject obj = objArr.getJSONObject(i);
                    String pCustomerId = obj.getJSONObject("customerId").getString("id");

                    if(pCustomerId.equalsIgnoreCase(customerId) && obj.getString("name").equalsIgnoreCase(deviceName)) {
                        return obj.getString("name");
                    }
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Asks ServiceAction to set the share password of simcardid to PIN; true only when the
     * "result" field equals "Success!" ignoring case.
     */
    public boolean ChangePwdForSID(String simcardid, String PIN)  {
        JSONObject jsonRequest = new JSONObject();

        try {
            //Login with username and passwords.
            jsonRequest.put("user", Common.g_szUser);
            jsonRequest.put("pwd", Common.g_szPwd);
            jsonRequest.put("SID", simcardid);
            jsonRequest.put("access_key", PIN);
            jsonRequest.put("method", "update_share_password");

            String response = httpClient.post2("/AQI/ServiceAction",jsonRequest.toString());
            if(response == null)
                return false;
            JSONObject Jobj = new JSONObject(response);
            if(Jobj.getString("result").equalsIgnoreCase("Success!"))
                return true;

            return false;
        }catch(JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the full device JSON, replaces its "type" and posts the whole object back. Succeeds
     * only if the returned device's type equals the requested one with the same case.
     */
    public boolean ChangeDeviceTypeBySID(String customerId, String deviceName,String type) {
        String deviceId = deviceExists(customerId,deviceName);
        if(deviceName==null||deviceName.isEmpty())
            return false;

        try {
            String response = httpClient.get("/api/device/"+deviceId);
            if(response == null)
                return false;

            JSONObject obj = new JSONObject(response);
            obj.remove("type");
            obj.put("type",type);
            response = httpClient.post("/api/device",obj.toString());
            if(response!=null) {
                obj = new JSONObject(response);
                return obj.getString("type").equals(type);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the server's encoded SID, or "" if the call fails or the "SID" field is empty.
     */
    public String EncodeSID(String SID)
    {
        JSONObject jsonRequest = new JSONObject();

        try {
            jsonRequest.put("user", Common.g_szUser);
            jsonRequest.put("pwd", Common.g_szPwd);
            jsonRequest.put("SID", SID);
            jsonRequest.put("method","encode_simcardid");

            String response =httpClient.post2("/AQI/ServiceAction",jsonRequest.toString());

            if(response!=null) {
                JSONObject obj = new JSONObject(response);
                String encodeSID = obj.getString("SID");

                if(!encodeSID.isEmpty()) {
                    return encodeSID;
                }
            }
        }catch(JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Mirror of EncodeSID using the decode_simcardid method; returns "" on failure or an empty
     * result.
     */
    public String DecodeSID(String SID)
    {
        JSONObject jsonRequest = new JSONObject();

        try {
            jsonRequest.put("user", Common.g_szUser);
            jsonRequest.put("pwd", Common.g_szPwd);
            jsonRequest.put("SID", SID);
            jsonRequest.put("method","decode_simcardid");

            String response =httpClient.post2("/AQI/ServiceAction",jsonRequest.toString());

            if(response!=null) {
                JSONObject obj = new JSONObject(response);
                String decodeSID = obj.getString("SID");

                if(!decodeSID.isEmpty()) {
                    return decodeSID;
                }
            }
        }catch(JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns true as soon as the device's "active" attribute reads "true" (Boolean.valueOf
     * ignores case); any other value gives false and a 1-second pause. The tenant list only
     * supplies entity types, while the attribute request always uses the given deviceId.
     */
    public boolean ChkDeviceIsActive(String deviceId) {

        if(deviceId==null||deviceId.isEmpty())
            return false;

        try {
            String tenantDevices = httpClient.get("/api/tenant/devices?limit=99");
            if(tenantDevices!=null) {
                JSONArray objArr = new JSONObject(tenantDevices).getJSONArray("data");
                for (int i = 0; i < objArr.length(); i++) {
                    JSONObject obj = objArr.getJSONObject(i);
                    String entityType = obj.getJSONObject("id").getString("entityType");
                    if (deviceId == null || entityType == null)
                        continue;
                    boolean bflag = false;
                    // Poll the "active" attribute up to 5 times
                    for(int j = 0;!bflag && j<5;j++) {
                        String deviceActive=httpClient.get("/api/plugins/telemetry/"+entityType+"/"+deviceId+"/values/attributes?keys=active");
                        if(deviceActive != null) {
                            objArr = new JSONArray(deviceActive);
                            for (int k = 0; k < objArr.length(); k++) {
                                JSONObject active_status = objArr.getJSONObject(k);
                                String value = active_status.getString("value");
                                // Boolean.valueOf maps any string other than "true" (any case) to
                                // false, so a missing or odd value counts as inactive.
                                bflag = Boolean.valueOf(value);
                                if(bflag)
                                    return bflag;

                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns one raw timeseries response per device the id lookup returns, or an empty list when
     * deviceId is "" or nothing succeeds.
     */
    public List<String> GetDeviceHistory(String deviceId) {
        List<String> data = new ArrayList<>();
        String telemetry = "";
        if(!"".equals(deviceId)) {
            try {
                String response = httpClient.get("/api/devices?deviceIds=" + deviceId);
                if (response != null) {
                    JSONArray objArr = new JSONArray(response);
                    for (int i = 0; i < objArr.length(); i++) {
                        JSONObject obj = objArr.getJSONObject(i);
                        String entityType = obj.getJSONObject("id").getString("entityType");
                        String entityID = obj.getJSONObject("id").getString("id");
                        String values = httpClient.get("/api/plugins/telemetry/"+entityType+"/"+entityID+"/keys/timeseries");
                        if(values == null)
                            continue;
                        JSONArray keys = new JSONArray(values);

                        // Builds the key filter from the device's timeseries key names. Example:
                        // ["lat","lng"] gives "&keys=lat&keys=lng"; empty names are skipped.
                        for(int j = 0;j < keys.length();j++){
                            if(!keys.get(j).toString().equals(""))
                                telemetry += ("&keys="+keys.get(j).toString());
                        }

                        Date endDate = new Date();
                        Date startDate = new Date();

                        // On API level N and above the window is one year back from now. Below
                        // that, setDate(day - 100) moves back about 100 days, and Date rolls a
                        // zero or negative day into earlier months.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(endDate);
                            cal.add(Calendar.YEAR, -1);
                            startDate = cal.getTime();
                        } else
                            startDate.setDate(endDate.getDate() - 100);
                        String startTs = String.valueOf(startDate.getTime());
                        String endTs = String.valueOf(endDate.getTime());

                        if(deviceId==null || entityType == null)
                            continue;

                        // Timestamps are epoch milliseconds; agg=NONE asks for raw points, capped
                        // by limit=1000.
                        String history = httpClient.get("/api/plugins/telemetry/"+entityType+"/"+entityID+"/values/timeseries?limit=1000&agg=NONE"+telemetry+"&startTs="+startTs+"&endTs="+endTs);

                        if(history != null) {
                            data.add(history);
                        }
                    }
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Like the one-argument overload, but the caller sets the window (both dates must be
     * non-null), the limit is 20000, empty key names are not filtered, and each history request
     * may be retried.
     */
    public List<String> GetDeviceHistory(String deviceId , Date startDate,Date endDate) {
        List<String> data = new ArrayList<>();
        String telemetry = "";
        if(!"".equals(deviceId)) {
            try {
                String response = httpClient.get("/api/devices?deviceIds=" + deviceId);
                if (response != null) {
                    JSONArray objArr = new JSONArray(response);
                    for (int i = 0; i < objArr.length(); i++) {
                        JSONObject obj = objArr.getJSONObject(i);
                        String entityType = obj.getJSONObject("id").getString("entityType");
                        String entityID = obj.getJSONObject("id").getString("id");
                        String values = httpClient.get("/api/plugins/telemetry/"+entityType+"/"+entityID+"/keys/timeseries");
                        if(values == null)
                            continue;
                        JSONArray keys = new JSONArray(values);

                        for(int j = 0;j < keys.length();j++){
                            telemetry += ("&keys="+keys.get(j).toString());
                        }
                        // Date.getTime gives epoch milliseconds, the unit the startTs/endTs query
                        // parameters carry.
                        String startTs = String.valueOf(startDate.getTime());
                        String endTs = String.valueOf(endDate.getTime());

                        if(deviceId==null || entityType == null)
                            continue;

                        // Retry up to 5 times until the history request succeeds
                        int retry = 0;
                        while(retry < 5) {
                            String history = httpClient.get("/api/plugins/telemetry/"+entityType+"/"+entityID+"/values/timeseries?limit=20000&agg=NONE"+telemetry+"&startTs="+startTs+"&endTs="+endTs);
                            if(history != null) {
                                data.add(history);
                                break;
                            }
                            // retry is only incremented after a completed sleep, so an interrupted
                            // sleep does not count toward the five tries.
                            try {
                                Thread.sleep(500);
                                retry++;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Returns the id of the first device the lookup returns, or "" when the response is null,
     * empty or unparsable.
     */
    public String GetEntityID(String deviceId) {
        String entityID = "";
        String response = httpClient.get("/api/devices?deviceIds=" + deviceId);
        if (response != null) {
            try {
                JSONArray objArr = new JSONArray(response);
                if (objArr.length() > 0) {
                    JSONObject obj = objArr.getJSONObject(0);
                    entityID = obj.getJSONObject("id").getString("id");
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return entityID;
    }
    /**
     * Checks PIN against the share password of simcardid through ServiceAction; true only on a
     * "Success!" result, false on null, other results or parse errors.
     */
    public boolean verify_share_password(String simcardid, String PIN) {

        JSONObject jsonRequest = new JSONObject();

        try {
            //Login with username and passwords.
            jsonRequest.put("user", Common.g_szUser);
            jsonRequest.put("pwd", Common.g_szPwd);
            jsonRequest.put("SID", simcardid);
            jsonRequest.put("access_key", PIN);
            jsonRequest.put("method", "verify_share_password");

            String response = httpClient.post2("/AQI/ServiceAction",jsonRequest.toString());

            if(response != null) {
                JSONObject Jobj = new JSONObject(response);
                if (Jobj.getString("result").equalsIgnoreCase("Success!"))
                    return true;
            }
            return false;
        }catch(JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends a one-way RPC "setGpio" whose params are a JSON string, not a nested object, e.g.
     * {"method":"setGpio","params":"{\"bz\":1}"}. Success means the post returned exactly "", so a
     * null response counts as failure.
     */
    public boolean PlaySound(String deviceId, int bz) {
        JSONObject payload = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            params.put("bz",bz);

            payload.put("method","setGpio");
            payload.put("params",params.toString());
            String response=httpClient.post("/api/plugins/rpc/oneway/"+deviceId,payload.toString());
            if("".equals(response))
                return true;

        }catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns a list holding at most one element, the raw ServiceAction telemetry response; a null
     * response or a JSON error gives an empty list.
     */
    public List<String> GetDeviceHistory2(String deviceId) {
        List<String> data = new ArrayList<>();
        JSONObject jsonRequest = new JSONObject();

        try {
            jsonRequest.put("user", Common.g_szUser);
            jsonRequest.put("pwd", Common.g_szPwd);
            jsonRequest.put("device_id", deviceId);
            jsonRequest.put("method", "get_device_telemetry");

            String response = httpClient.post2("/AQI/ServiceAction",jsonRequest.toString());

            if(response != null) {
                data.add(response);
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    public static void main(String[] args) {

    }

}
