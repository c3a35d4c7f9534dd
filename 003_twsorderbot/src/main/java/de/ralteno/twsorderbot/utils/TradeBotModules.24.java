package de.ralteno.twsorderbot.utils;

import com.ib.client.ContractDetails;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;

/**
 * Each market-condition check returns normally when entry is allowed and throws a RuntimeException
 * to stop the entry.
 */
public class TradeBotModules {
    LanguageLoader lang_strings;

    public void checkMarketConditionIIBFTrade(Logger log, EWrapperImpl ewrapper, PropertiesConfiguration configuration) {
        TechnIndicators technIndicators = new TechnIndicators();

        // get VIX contract details
        ContractDetails vix_cd = ewrapper.fetchContractDetailsSynchronously(new ContractHelper().get_VIX_index()).getFirst();
        if (vix_cd == null) {
            throw new RuntimeException("could not find the VIX");
        }
        log.info("Validated: " + vix_cd.longName());

        // 1. check for the current VIX Price
        boolean vix_below_yesterday_close_result = technIndicators.below_yesterday_close(log, ewrapper, vix_cd);
        log.info("VIX below yesterday close: " + vix_below_yesterday_close_result);

        // VIX must be below yesterdays VIX price
        if (!vix_below_yesterday_close_result) {
            throw new RuntimeException("entry indicator negative.");
        }
    }

    public void checkMarketConditionZeroDTETA(Logger log, EWrapperImpl ewrapper, PropertiesConfiguration configuration, ContractDetails spx_cd) {
        TechnIndicators technIndicators = new TechnIndicators();

        // check for the current market trend
        boolean result = technIndicators.zeroDTETA_Price_over_EMA20(log, ewrapper, spx_cd);
        log.info("Indicator Positive? " + result);
        if (!result) {
            throw new RuntimeException(lang_strings.getStringById("market_trend_negative"));
        }
    }

    public void checkMarketConditionVIX_15to40(Logger log, EWrapperImpl ewrapper, PropertiesConfiguration configuration, ContractDetails spx_cd) {
        TechnIndicators technIndicators = new TechnIndicators();

        // getBoolean without a default throws if the key is missing, so "check_entry_condition"
        // must be set.
        if (configuration.getBoolean("check_entry_condition")) {
            // check for the current market trend; the upper bound is only checked when the lower one holds
            boolean result_vix_above_15 = technIndicators.vix_above_15(log, ewrapper, spx_cd);
            boolean overall_result = result_vix_above_15 && technIndicators.vix_below_40(log, ewrapper);
            log.info("Market Trend Positive? " + overall_result);

            if (!overall_result) {
                throw new RuntimeException(lang_strings.getStringById("market_trend_negative"));
            }
        } else {
            log.info("Market trend entry condition ignored.");
        }
    }

    public void checkMarketConditionBMEP(Logger log, EWrapperImpl ewrapper, PropertiesConfiguration configuration, ContractDetails cd) {
        TechnIndicators technIndicators = new TechnIndicators();

        if (configuration.getBoolean("check_entry_condition")) {
            // check for the current market trend
            boolean result_bm_ep = technIndicators.check_BM_EP(log, ewrapper, cd);
            log.info("Market Trend Positive? " + result_bm_ep);
            if (!result_bm_ep) {
                throw new RuntimeException(lang_strings.getStringById("market_trend_negative"));
            }
        } else {
            log.info("Market trend entry condition ignored.");
        }
    }

    public void checkMarketCondition50SMA(Logger log, EWrapperImpl ewrapper, PropertiesConfiguration configuration, ContractDetails cd) {
        TechnIndicators technIndicators = new TechnIndicators();

        if (configuration.getBoolean("check_entry_condition")) {
            // check for the current market trend
            boolean result_50SMA = technIndicators.above_50SMA(log, ewrapper, cd);
            log.info("Market Trend Positive? " + result_50SMA);
            if (!result_50SMA) {
                log.info("Market Trend not Positive.");
                // The notification defaults to off when the key is absent. It is sent before the
                // exception, so the user still hears about a skipped entry.
                if (configuration.getBoolean("send_telegram_notification", false)) {
                    TelegramHelpers telegramHelpers = new TelegramHelpers();
                    StringBuilder messageBuilder = new StringBuilder();
                    messageBuilder.append("Entry " + configuration.getString("nickname") + " Trade");
                    messageBuilder.append(System.lineSeparator());
                    messageBuilder.append("Indicator not bullish, no entry.");
                    messageBuilder.append(System.lineSeparator());

                    // send telegram message
                    telegramHelpers.sendMessageToUserID(configuration.getString("telegram_chat_id"), messageBuilder.toString(), log);
                }
                throw new RuntimeException("Market Trend not Positive.");
            }
        } else {
            log.info("Market trend entry condition ignored.");
        }
    }

    public void checkIfNewVersion(String currentVersion, String appName, Logger log, JFrame parentFrame) {

        // Every non-digit is stripped, so "v2.10.0" becomes 2100 and is compared as a plain
        // integer with the server value. A version with no digits makes parseInt throw here,
        // outside the try, so the exception reaches the caller.
        int currentVersionID = Integer.parseInt(currentVersion.replaceAll("\\D", ""));
        log.info("check if new version available, current version id: " + currentVersionID);

        // request newest version from server
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url("https://download.vendor.example/app_versions.json").get().build();
        // try-with-resources closes the response and its body on every path, including when
        // parsing fails.
        try (Response response = client.newCall(request).execute()) {
            // get json response from web
            String newestVersions = response.body().string();
            log.fine("Response Code get versions: " + response.code());

            // parse json response
            JSONObject versionFile = new JSONObject(newestVersions);
            int newestVersion = versionFile.getInt(appName +"_version");
            log.fine("newest version: " + newestVersion);

            if (newestVersion > currentVersionID) {

                String htmlContent = lang_strings.getStringById("new_version_text");

                // Every "---" in the localized text becomes "=" before the text is rendered as
                // HTML.
                htmlContent = htmlContent.replace("---", "=");

                JEditorPane editorPane = new JEditorPane("text/html", htmlContent);
                editorPane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only a click opens the browser; hovering fires ENTERED and EXITED
                        // events, which are ignored. Any link opens the same fixed download page,
                        // whatever its href says.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                String downloadURL = "https://vendor.example/downloads";

                                Desktop.getDesktop().browse(new URI(downloadURL));
                            } catch (IOException ex) {
                                // This runs in the Swing listener, outside this method's catch, so
                                // the exception is not logged as a failed version check.
                                throw new RuntimeException(ex);
                            } catch (URISyntaxException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                // JEditorPane only fires hyperlink events while it is not editable, so without
                // this the link in the dialog would do nothing.
                editorPane.setEditable(false);
                // The dialog is modal, so this call blocks until the user closes it.
                JOptionPane.showMessageDialog(parentFrame, editorPane, "App", JOptionPane.INFORMATION_MESSAGE);
            } else {
                log.info("you are using the current version.");
            }
        } catch (Exception e) {
            log.info("new version check failed");
            log.info(e.getMessage());
            log.fine(ExceptionUtils.getStackTrace(e));
        }
    }
}
