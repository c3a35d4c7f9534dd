/*
 * Talks to a licensing web API through synchronous HTTP calls; each method creates its own
 * OkHttpClient and turns any IOException into a RuntimeException. activate_and_check_license first
 * validates the key scoped to a machine fingerprint. When the key exists but is not valid for that
 * fingerprint, it registers the fingerprint as a machine of the license and reports whether that
 * succeeded. incrementUsage adds one usage to the license, and check_entitlement looks up whether
 * the license holds a named entitlement. The later calls authenticate with the license key itself
 * in a "License" Authorization header.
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

public class LicenseHelper {

    /**
     * Account id inserted into the path of every request URL below.
     */
    String keygen_acc_id = "YOUR_KEYGEN_ACCOUNT_ID";
    public static final MediaType JSON = MediaType.get("application/json");

    public boolean activate_and_check_license(String license_code, String fingerprint, Logger logger) {
        OkHttpClient client = new OkHttpClient();
        // Surrounding whitespace is removed before the key is used in the body and in the
        // activation header; a null key throws here.
        license_code = license_code.strip();

        String validationApiUrl = "https://api.keygen.sh/v1/accounts/" + keygen_acc_id + "/licenses/actions/validate-key";

        //step 1 - validate license key
        RequestBody body = RequestBody.create(new JSONObject(Map.ofEntries(
                Map.entry("meta", Map.ofEntries(
                        Map.entry("key", license_code),
                        Map.entry("scope", Map.ofEntries(
                                Map.entry("fingerprint", fingerprint)
                        ))
                ))
        )).toString(), JSON);
        // The JSON body sent is {meta:{key, scope:{fingerprint}}}, and this validation call
        // carries no Authorization header.
        Request validationRequest = new Request.Builder()
                .url(validationApiUrl)
                .post(body)
                .addHeader("Content-Type", "application/vnd.api+json")
                .addHeader("Accept", "application/vnd.api+json")
                .build();

        try (Response validationResponse = client.newCall(validationRequest).execute()) {
            String validationRes = validationResponse.body().string();
            logger.fine("Response Code validation: " + validationResponse.code());
            // Rejection is decided on the raw text before parsing: any body containing "error"
            // anywhere, or a NOT_FOUND code, counts as an invalid key and returns false.
            if (!validationRes.contains("error") && !validationRes.contains("\"code\":\"NOT_FOUND\"")) {
                JSONObject jsonObject = new JSONObject(validationRes);
                // The license id is read before the validity check because activation needs it; a
                // body without data.id throws JSONException.
                String licenseId = jsonObject.getJSONObject("data").getString("id");
                // A valid result for this fingerprint ends the check; an invalid one falls through
                // to machine activation, whatever reason the API gives.
                if (jsonObject.getJSONObject("meta").getBoolean("valid")) {
                    logger.info("license valid");
                    return true;
                } else {
                    //step 2 - activate this machine for the license
                    String activationApiUrl = "https://api.keygen.sh/v1/accounts/" + keygen_acc_id + "/machines";
                    // Creates a machine resource with the fingerprint as its attribute and a
                    // relationship to the license id found above.
                    RequestBody body2 = RequestBody.create(
                            new JSONObject().put("data",
                                                    new JSONObject()
                                                            .put("type", "machines")
                                                            .put("attributes",
                                                                    new JSONObject().put("fingerprint", fingerprint)
                                                            )
                                                            .put("relationships",
                                                                    new JSONObject().put("license",
                                                                            new JSONObject().put("data",
                                                                                    new JSONObject().put("type", "licenses").put("id", licenseId))))
                                            )
                                    .toString(), JSON);
                    Request request2 = new Request.Builder()
                            .url(activationApiUrl)
                            .post(body2)
                            .addHeader("Content-Type", "application/vnd.api+json")
                            .addHeader("Accept", "application/vnd.api+json")
                            .addHeader("Authorization", "License " + license_code)
                            .build();

                    try (Response ActivationResponse = client.newCall(request2).execute()) {
                        String ActivationRes = ActivationResponse.body().string();
                        logger.fine(ActivationRes);
                        // The parsed object is discarded; this line only throws JSONException when
                        // the body is not a JSON object.
                        new JSONObject(ActivationRes);
                        logger.fine("Response Code Activation: " + ActivationResponse.code());
                        // Success is judged by the absence of the text "errors" in the body, not
                        // by the HTTP status code.
                        if (ActivationRes.contains("errors")) {
                            logger.info("errors during activation");
                            logger.info(ActivationRes);
                            return false;
                        } else {
                            logger.info("license activated");
                            return true;
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            } else {
                logger.warning("license key invalid.");
                return false;
            }


        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts an increment of 1, with the key both in the URL path and as the credential. The
     * response is only logged by status code, so a rejected increment is not reported to the
     * caller; only an I/O failure surfaces, as a RuntimeException.
     */
    public void incrementUsage(String licence_key, Logger logger) {
        OkHttpClient client = new OkHttpClient();
        String entitlementApiUrl = "https://api.keygen.sh/v1/accounts/" + keygen_acc_id + "/licenses/" + licence_key + "/actions/increment-usage";
        RequestBody body = RequestBody.create("{\"meta\": {\"increment\": 1}}", JSON);
        Request usageIncrementAction = new Request.Builder()
                .url(entitlementApiUrl)
                .post(body)
                .addHeader("Content-Type", "application/vnd.api+json")
                .addHeader("Accept", "application/vnd.api+json")
                .addHeader("Authorization", "License " + licence_key)
                .build();
        try (Response response = client.newCall(usageIncrementAction).execute()) {
            logger.fine("Response Code usage increment: " + response.code());

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Fetches the entitlements visible to the license key and returns true on the first one whose
     * attributes.code matches the requested name ignoring case, so "futures" matches "FUTURES". If
     * none match, including when the data array is empty, it logs at severe level and returns
     * false. A body without a data array throws JSONException.
     */
    public boolean check_entitlement(String entitlement, String licence_key, Logger logger) {
        OkHttpClient client = new OkHttpClient();
        String entitlementApiUrl = "https://api.keygen.sh/v1/accounts/" + keygen_acc_id + "/entitlements";

        Request request = new Request.Builder()
                .url(entitlementApiUrl)
                .get()
                .addHeader("Accept", "application/vnd.api+json")
                .addHeader("Authorization", "License " + licence_key)
                .build();
        try (Response response = client.newCall(request).execute()) {
            String responseBody = response.body().string();
            logger.fine("Response Code get entitlement: " + response.code());
            JSONObject json = new JSONObject(responseBody);
            JSONArray dataArray = json.getJSONArray("data");

            for (Object obj : dataArray) {
                String code = ((JSONObject) obj).getJSONObject("attributes").getString("code");
                logger.fine("entitlement: " + code);
                if (Objects.equals(entitlement.toLowerCase(), code.toLowerCase())) {
                    return true;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        logger.severe("entitlement not found");
        return false;
    }
}
