/*
 * Talks to a remote licensing API over HTTPS with OkHttp and org.json, using JSON:API headers. The
 * two activate methods send the stripped license key and a machine fingerprint to the validate
 * endpoint. They return true when the key is already valid for that machine. Otherwise they
 * register the machine under the license id from the validation response and return whether that
 * succeeded. incrementUsage posts a usage increment of one. hasEntitlement lists entitlements and
 * matches a product code case-insensitively. Every method builds its own client and rethrows
 * IOException as RuntimeException.
 */
package de.ralteno.twsorderbot.utils;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class contains a licensing client that validates and activates license keys and checks entitlements.
 */
public final class LicenseClient {

    /**
     * Media type attached to every request body built here.
     */
    private static MediaType jsontype = MediaType.get("application/json");
    
    /**
     * Inserted into every endpoint path, so each request in this class is scoped to this account.
     */
    private String accountId = "YOUR_KEYGEN_ACCOUNT_ID";

    /**
     * Same flow as activateLicense, except the machine registration also sends machinename as the
     * machine's name.
     */
    public final boolean activateLicenseWithName(String licensekey, String machineid, String machinename, Logger logger) {
        OkHttpClient client = new OkHttpClient();
        // Leading and trailing whitespace is removed; the stripped key is used both in the
        // validation body and in the activation Authorization header.
        String stripped = licensekey.strip();
        String validateUrl = "https://api.keygen.sh/v1/accounts/" + accountId + "/licenses/actions/validate-key";
        // Produces {"meta":{"key":<stripped>,"scope":{"fingerprint":<machineid>}}}, so validity is
        // checked for this fingerprint.
        String jsonBody = new JSONObject(Map.ofEntries(
                Map.entry("meta",
                        Map.ofEntries(
                                Map.entry("key", stripped),
                                Map.entry("scope",
                                        Map.ofEntries(
                                                Map.entry("fingerprint", machineid)
                                        ))))))
                .toString();

        RequestBody requestBody = RequestBody.create(jsonBody, jsontype);

        // Build the HTTP request
        Request request = new Request.Builder()
                .url(validateUrl)
                .post(requestBody)
                .addHeader("Content-Type", "application/vnd.api+json")
                .addHeader("Accept", "application/vnd.api+json")
                .build();


        // Filled from data.id of the validation response and needed as the license relationship id
        // when registering the machine.
        String licenseId = "";
        try (Response response = client.newCall(request).execute()) {
            // Reads the whole body as text; try-with-resources closes the response afterwards.
            String responseBody = response.body().string();
            logger.fine("Response Code validation: " + response.code());
            // This is a plain substring test on the raw text, done before parsing, so any body
            // containing "error" anywhere counts as an invalid key and returns false.
            if (responseBody.contains("error") || responseBody.contains("\"code\":\"NOT_FOUND\"")) {
                logger.warning("license key invalid.");
                return false;
            }
            JSONObject obj = new JSONObject(responseBody);
            licenseId = obj.getJSONObject("data").getString("id");

            // When meta.valid is true no machine is registered and the method falls through to
            // return true.
            if (obj.getJSONObject("meta").getBoolean("valid")) {
                logger.info("license valid");
            } else {
                // activate
                String activateUrl = "https://api.keygen.sh/v1/accounts/" + accountId + "/machines";


                // JSON:API resource of type "machines" carrying fingerprint and name, linked
                // through relationships.license to the license id from validation.
                JSONObject activateJsonBody = new JSONObject()
                        .put("data",
                                new JSONObject()
                                        .put("type", "machines")
                                        .put("attributes", new JSONObject()
                                                .put("fingerprint", machineid)
                                                .put("name", machinename))
                                        .put("relationships",
                                                new JSONObject()
                                                        .put("license",
                                                                new JSONObject().put(
                                                                        "data",
                                                                        new JSONObject()
                                                                                .put("type", "licenses")
                                                                                .put("id", licenseId))))
                        );


                RequestBody requestBodyActivation = RequestBody.create(activateJsonBody.toString(), jsontype);

                // Build the HTTP request
                Request requestActivation = new Request.Builder()
                        .url(activateUrl)
                        .post(requestBodyActivation)
                        .addHeader("Content-Type", "application/vnd.api+json")
                        .addHeader("Accept", "application/vnd.api+json")
                        .addHeader("Authorization", "License " + stripped)
                        .build();



                try (Response responseAct = client.newCall(requestActivation).execute()) {

                    String responseString = responseAct.body().string();
                    logger.fine(responseString);
                    JSONObject jsonObj = new JSONObject(responseString);


                    logger.fine("Response Code Activation: " + responseAct.code());
                    // Any body containing "errors" makes activation report false; the full body is
                    // logged at info level first.
                    if (responseString.contains("errors")) {
                        logger.info("errors during activation");
                        logger.info(responseString);
                        return  false;
                    }
                    logger.info("license activated");
                }
            }
        } catch (IOException e) {
            // Network failure of either call surfaces as an unchecked exception instead of a false
            // result.
            throw new RuntimeException(e);
        }




        // Reached only when validation reported valid or machine registration returned no
        // "errors".
        return true;
    }

    /**
     * Validates the key for machineid and, if it is not yet valid, registers the machine with only
     * its fingerprint; returns false for an invalid key or a failed registration.
     */
    public final boolean activateLicense(String licensekey, String machineid, Logger logger) {
        OkHttpClient client = new OkHttpClient();
        String stripped = licensekey.strip();
        String validateUrl = "https://api.keygen.sh/v1/accounts/" + accountId + "/licenses/actions/validate-key";
        String jsonBody = new JSONObject(Map.ofEntries(
                Map.entry("meta",
                        Map.ofEntries(
                                Map.entry("key", stripped),
                                Map.entry("scope",
                                        Map.ofEntries(
                                                Map.entry("fingerprint", machineid)
                                        ))))))
                .toString();

        RequestBody requestBody = RequestBody.create(jsonBody, jsontype);

        // Build the HTTP request
        Request request = new Request.Builder()
                .url(validateUrl)
                .post(requestBody)
                .addHeader("Content-Type", "application/vnd.api+json")
                .addHeader("Accept", "application/vnd.api+json")
                .build();


        String licenseId = "";
        try (Response response = client.newCall(request).execute()) {
            String responseBody = response.body().string();
            logger.fine("Response Code validation: " + response.code());
            // Same raw-text check as in activateLicenseWithName: a body mentioning "error" or
            // NOT_FOUND ends the method with false.
            if (responseBody.contains("error") || responseBody.contains("\"code\":\"NOT_FOUND\"")) {
                logger.warning("license key invalid.");
                return false;
            }
            JSONObject obj = new JSONObject(responseBody);
            licenseId = obj.getJSONObject("data").getString("id");

            if (obj.getJSONObject("meta").getBoolean("valid")) {
                logger.info("license valid");
            } else {
                // activate
                String activateUrl = "https://api.keygen.sh/v1/accounts/" + accountId + "/machines";


                // Unlike activateLicenseWithName, the attributes hold only the fingerprint, with
                // no machine name.
                JSONObject activateJsonBody = new JSONObject()
                        .put("data",
                                new JSONObject()
                                        .put("type", "machines")
                                        .put("attributes", new JSONObject()
                                                .put("fingerprint", machineid))
                                        .put("relationships",
                                                new JSONObject()
                                                        .put("license",
                                                                new JSONObject().put(
                                                                        "data",
                                                                        new JSONObject()
                                                                                .put("type", "licenses")
                                                                                .put("id", licenseId))))
                        );


                RequestBody requestBodyActivation = RequestBody.create(activateJsonBody.toString(), jsontype);

                // Build the HTTP request
                Request requestActivation = new Request.Builder()
                        .url(activateUrl)
                        .post(requestBodyActivation)
                        .addHeader("Content-Type", "application/vnd.api+json")
                        .addHeader("Accept", "application/vnd.api+json")
                        .addHeader("Authorization", "License " + stripped)
                        .build();



                // The activation response is closed by its own try-with-resources, nested inside
                // the validation response block.
                try (Response responseAct = client.newCall(requestActivation).execute()) {

                    String responseString = responseAct.body().string();
                    logger.fine(responseString);
                    JSONObject jsonObj = new JSONObject(responseString);


                    logger.fine("Response Code Activation: " + responseAct.code());
                    if (responseString.contains("errors")) {
                        logger.info("errors during activation");
                        logger.info(responseString);
                        return  false;
                    }
                    logger.info("license activated");
                }
            }
        } catch (IOException e) {
            // An IOException from either call propagates as RuntimeException.
            throw new RuntimeException(e);
        }




        return true;
    }


    /**
     * The key appears both in the URL path and in the Authorization header; only the response code
     * is logged, and the result is not checked or returned.
     */
    public final void incrementUsage(String licenseKey, Logger logger) {

        OkHttpClient client = new OkHttpClient();
        String url = "https://api.keygen.sh/v1/accounts/" + accountId + "/licenses/" + licenseKey + "/actions/increment-usage";
        // Fixed body that raises the usage counter by exactly one per call.
        String jsonBody = "{\"meta\": {\"increment\": 1}}";

        RequestBody body = RequestBody.create(jsonBody, jsontype);

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Content-Type", "application/vnd.api+json")
                .addHeader("Accept", "application/vnd.api+json")
                .addHeader("Authorization", "License " + licenseKey)
                .build();
        try (Response response = client.newCall(request).execute()) {
            logger.fine("Response Code usage increment: " + response.code());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true on the first entitlement whose code equals productOfInterest ignoring case,
     * e.g. "PRO" matches "pro"; otherwise logs at severe level and returns false.
     */
    public final boolean hasEntitlement(String productOfInterest, String licenseKey, Logger logger) {
        // Instantiate the client
        OkHttpClient client = new OkHttpClient();
        // limit=50 asks for one page, and only the entries in that single response are searched.
        String url = "https://api.keygen.sh/v1/accounts/" + accountId + "/entitlements?limit=50";
        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Accept", "application/vnd.api+json")
                .addHeader("Authorization", "License " + licenseKey)
                .build();
        try (Response response = client.newCall(request).execute()) {
            String responseBody = response.body().string();
            logger.fine("Response Code get entitlement: " + response.code());

            JSONObject responseJson = new JSONObject(responseBody);
            // A body without a "data" array makes getJSONArray throw JSONException, which is not
            // caught here.
            JSONArray data = responseJson.getJSONArray("data");

            for (Object o : data) {
                JSONObject item = (JSONObject) o;
                JSONObject attributes = item.getJSONObject("attributes");
                String code = attributes.getString("code");

                logger.fine("entitlement: " + code);

                // Both sides are lower-cased with the default locale before Objects.equals
                // compares them.
                if (Objects.equals(productOfInterest.toLowerCase(), code.toLowerCase())) {
                    return true;
                }

            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Reached when the data array is empty or no code matched.
        logger.severe("entitlement not found");
        return false;
    }


}
