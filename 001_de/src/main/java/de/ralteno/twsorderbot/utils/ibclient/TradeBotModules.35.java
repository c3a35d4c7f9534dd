package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.LanguageStrings;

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
import org.json.JSONObject;

public class TradeBotModules {

    LanguageStrings lang_strings;

    /**
     * Check if the market is bullish.
     */
    public boolean checkMarketConditionBull4rade(Logger log, EWrapperImpl wrapperImpl, PropertiesConfiguration conf, ContractDetails c) {

        // Returns true only when all five checks pass. Every indicator is requested and logged
        // before the combined test, so the log always shows each result.
        TechnIndicators technIndicators = new TechnIndicators();

        // VIX check
        ContractDetails vix_contract = new Helpers().validateContractWithRetry(wrapperImpl, log, new ContractHelper().get_VIX_index());
        boolean vix_above_15 = technIndicators.vix_above_15(log,wrapperImpl);
        log.info("VIX above 15: " + vix_above_15);
        // The 1 is the largest allowed intraday rise of the VIX, in percent.
        boolean vix_not_pumping = technIndicators.intraday_change_max_move_up_percent(log, wrapperImpl, vix_contract, 1);
        log.info("VIX max move up 1%: "+ vix_not_pumping);

        boolean ema5_above_ema11 = technIndicators.ema5_above_ema11(log, wrapperImpl, c);
        log.info("EMA5 above EMA11: "+ ema5_above_ema11);

        // Check 1
        boolean check1 = technIndicators.above_5SMA(log,wrapperImpl,c);
        log.info("Above SMA5: "+ check1);

        // Check 2: check for a degree of strength
        boolean check2 = technIndicators.intraday_change_positive_percent(log,wrapperImpl,c, 0.2);
        log.info("+0.2% intraday: "+ check2);

        // are all checks positive?
        if (


                check1 &&
                check2 &&
                vix_above_15 &&
                vix_not_pumping &&
                ema5_above_ema11

        ) {
            return true; // everything bullish!
        }

        return false;
    }

    /**
     * Returns normally only when the VIX is below yesterday's close. Otherwise it throws, and
     * callers treat the exception as "no entry".
     */
    public void checkMarketConditionIIBFTrade(Logger log, EWrapperImpl wrapperImpl, PropertiesConfiguration conf) {

        TechnIndicators technIndicators = new TechnIndicators();

        // VIX check
        ContractHelper c = new ContractHelper();
        Contract vixcontract = c.get_VIX_index();
        ContractDetails vix = wrapperImpl.fetchContractDetailsSynchronously(vixcontract).getFirst();
        if (vix == null) { throw new RuntimeException("could not find the VIX"); }
        log.info("Validated: "+vix.longName());
        boolean vix_below_close = technIndicators.below_yesterday_close(log, wrapperImpl, vix);
        log.info("VIX below yesterday close: " + vix_below_close);
        if (!vix_below_close) {
            throw new RuntimeException("entry indicator negative.");
        }
    }

    /**
     * Reports a negative trend by throwing, not by returning a value.
     */
    public void checkMarketConditionZeroDTETA(Logger log, EWrapperImpl wrapperImpl, PropertiesConfiguration conf, ContractDetails c) {

        TechnIndicators technIndicators = new TechnIndicators();
        boolean check_market_conditions = technIndicators.zeroDTETA_Price_over_EMA20(log,wrapperImpl, c);
        log.info("Indicator Positive? " + check_market_conditions);

        if (check_market_conditions) {
        } else {
            throw new RuntimeException(lang_strings.lookup("market_trend_negative"));
        }
    }

    public void checkMarketConditionVIX_15to40(Logger log, EWrapperImpl wrapperImpl, PropertiesConfiguration conf, ContractDetails c) {
        TechnIndicators technIndicators = new TechnIndicators();
        // getBoolean without a default throws if check_entry_condition is missing from the
        // configuration.
        if (conf.getBoolean("check_entry_condition")) {
            // The && short-circuits, so the upper bound is never requested when the VIX is not
            // above 15.
            boolean check_vix15to40 = technIndicators.vix_above_15(log, wrapperImpl) && technIndicators.vix_below_40(log, wrapperImpl);
            log.info("Market Trend Positive? " + check_vix15to40);
            if (check_vix15to40) {
            } else {
                throw new RuntimeException(lang_strings.lookup("market_trend_negative"));
            }
        } else {
            log.info("Market trend entry condition ignored.");
        }
    }

    public void checkMarketConditionBMEP(Logger log, EWrapperImpl wrapperImpl, PropertiesConfiguration conf, ContractDetails Ec) {
        TechnIndicators technIndicators = new TechnIndicators();
        if (conf.getBoolean("check_entry_condition")) {
            boolean check_vix15to40 = technIndicators.check_BM_EP(log, wrapperImpl,Ec);
            log.info("Market Trend Positive? " + check_vix15to40);
            if (check_vix15to40) {
            } else {
                throw new RuntimeException(lang_strings.lookup("market_trend_negative"));
            }
        } else {
            log.info("Market trend entry condition ignored.");
        }
    }

    public void checkMarketCondition50SMA(Logger log, EWrapperImpl wrapperImpl, PropertiesConfiguration conf, ContractDetails Ec) {
        TechnIndicators technIndicators = new TechnIndicators();
        if (conf.getBoolean("check_entry_condition")) {
            boolean check_MC = technIndicators.above_50SMA(log, wrapperImpl, Ec);
            log.info("Market Trend Positive? " + check_MC);
            if (check_MC) {
            } else {
                log.info("Market Trend not Positive.");
                // Defaults to false, so a missing key means no notification. The message is sent
                // before the exception so the user learns why no entry was made.
                if (conf.getBoolean("send_telegram_notification", false)) {
                    TelegramNotifier notifier = new TelegramNotifier();
                    StringBuilder telegramMessage = new StringBuilder();
                    telegramMessage.append("Entry " + conf.getString("nickname") +" Trade");
                    telegramMessage.append(System.lineSeparator());
                    telegramMessage.append("Indicator not bullish, no entry.");
                    telegramMessage.append(System.lineSeparator());
                    TelegramNotifier.sendMessage(conf.getString("telegram_chat_id"), telegramMessage.toString(), log);
                }
                throw new RuntimeException("Market Trend not Positive.");
            }} else {
            log.info("Market trend entry condition ignored.");
        }
    }

    /**
     * Checks for a newer release and shows a dialog if there is one. Only the digits of the
     * version are kept, so "1.2.3" becomes 123, and that number is compared with an integer from
     * the server. Any failure, including a bad response or missing key, is only logged, so startup
     * is never blocked.
     */
    public void checkIfNewVersion(String version, String app_name_in_version_json, Logger log, JFrame f){

        // get a number out of the current version
        int version_id = Integer.parseInt(version.replaceAll("\\D", ""));
        log.info("check if new version available, current version id: "+version_id);

        // request version info on server.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://download.tradebot-updates.example/app_versions.json")
                .get()
                .build();

        // try-with-resources closes the response body on every path, including parse errors.
        try (Response response = client.newCall(request).execute()) {
            String resp_body = response.body().string();
            log.fine("Response Code get versions: " + response.code());

            JSONObject versions_json = new JSONObject(resp_body);
            // The key is the app name plus "_version", and its value must be an integer comparable
            // with the digits-only current version.
            int newest_version_id = versions_json.getInt(app_name_in_version_json+"_version");
            log.fine("newest version: "+newest_version_id);

            // compare versions
            if (newest_version_id >  version_id) {
                // if there is a new version available, show this to the user
                String html_message = lang_strings.lookup("new_version_text").replace("---","=");

                // create swing hyperlink
                JEditorPane ep = new JEditorPane("text/html",html_message);
                ep.addHyperlinkListener(new HyperlinkListener()
                {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e)
                    {
                        // Only a click opens the browser. Hover events (ENTERED and EXITED) are
                        // ignored.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
                        {
                            try {
                                Desktop.getDesktop().browse(new URI("https://tradebot-updates.example/downloads"));
                            } catch (IOException | URISyntaxException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                // A JEditorPane fires hyperlink events only when it is not editable, so without
                // this the link in the dialog cannot be clicked.
                ep.setEditable(false);

                JOptionPane.showMessageDialog(f,
                        ep,
                        "App",
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                log.info("you are using the current version.");
            }

        } catch (Exception e) {
            log.info("new version check failed");
            log.info(e.getMessage());
        }
    }

    /**
     * Failures are only logged. If getNLV throws, getMaintMargin is skipped.
     */
    public void printNLVandMarginUsage(Logger log, EWrapperImpl wrapperInstance, PropertiesConfiguration conf){
        Helpers h = new Helpers();
        try {
            h.getNLV(log, conf, wrapperInstance);
            h.getMaintMargin(log, conf, wrapperInstance);
        } catch (Exception e) {
            log.info("nlv request failed");
            log.info(e.getMessage());
        }
    }

}
