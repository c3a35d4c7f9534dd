package de.ralteno.twsorderbot.utils.ibclient;

import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.LicenseClient;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.configuration2.PropertiesConfiguration;

import oshi.SystemInfo;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * Startup and reconnect steps shared by the bots. Each step has a PropertiesConfiguration variant
 * and a Preferences variant. Failures show a localized dialog, then throw or exit.
 */
public class TradeBotModules {

    LanguageStrings lang_strings;

    /**
     * The strings follow the default locale's language code, for example "de".
     */
    public TradeBotModules() {
        String language = Locale.getDefault().getLanguage();

        lang_strings = new LanguageStrings(language);
    }

    /**
     * Replaces the strings used for all later dialogs and exception messages.
     */
    public void setLanguagFile(LanguageStrings lang_strings) {
        this.lang_strings = lang_strings;
    }

    public void CheckLicenseAndUsageAndDisclaimer(Logger logger, String product, JFrame jf, Preferences prefs) {
        LicenseClient licenseClient = new LicenseClient();
        Helpers helpers = new Helpers();
        helpers.setLanguagFile(lang_strings);

        // papertrading mode skips the license check
        if (prefs.get("license_key", "").equals("papertrading")) {
            logger.info("Papertrading mode, only paper prading accounts allowed.");
            helpers.checkDisclaimer(logger, jf, prefs);
            return; // disable license checking for papertrading
        } else {
            // check license key
            SystemInfo si = new SystemInfo();
            HardwareAbstractionLayer hal = si.getHardware();

            String machineId;

            ComputerSystem cs = hal.getComputerSystem();
            machineId = cs.getSerialNumber();

            // Activation is bound to the serial number joined with the OS user name by "-", for
            // example "ABC123-alice". Changing this format gives the same machine a different id.
            boolean success = licenseClient.activateLicense(prefs.get("license_key", ""), machineId + "-" + System.getProperty("user.name"), logger);
            if (!success) {
                JOptionPane.showMessageDialog(null, lang_strings.lookup("license_key_invalid"));
                throw new RuntimeException(lang_strings.lookup("license_key_invalid"));
            }

            // The entitlement is checked only after activation succeeded. Each failure shows a
            // dialog and then throws, so callers must treat the exception as a hard stop.
            success = licenseClient.hasEntitlement(product, prefs.get("license_key", ""), logger);
            if (!success) {
                JOptionPane.showMessageDialog(null, lang_strings.lookup("license_key_invalid"));
                throw new RuntimeException(lang_strings.lookup("license_key_invalid"));
            }

            // Usage is counted only after both checks pass. The disclaimer is shown last, in both
            // branches.
            licenseClient.incrementUsage(prefs.get("license_key", ""), logger);

            helpers.checkDisclaimer(logger, jf, prefs);
        }
    }

    public void CheckLicenseAndUsageAndDisclaimerNew(Logger logger, String product, JFrame jf, Preferences prefs) {
        LicenseClient licenseClient = new LicenseClient();
        Helpers helpers = new Helpers();
        helpers.setLanguagFile(lang_strings);

        // papertrading mode skips the license check
        if (prefs.get("license_key", "").equals("papertrading")) {
            logger.info("Papertrading mode, only paper prading accounts allowed.");
            helpers.checkDisclaimer(logger, jf, prefs);
            return; // disable license checking for papertrading
        } else {
            // check license key
            SystemInfo si = new SystemInfo();
            HardwareAbstractionLayer hal = si.getHardware();

            String machineId;

            ComputerSystem cs = hal.getComputerSystem();
            machineId = cs.getHardwareUUID();

            // This variant sends the hardware UUID and the user name as separate values instead of
            // one joined string.
            boolean success = licenseClient.activateLicenseWithName(prefs.get("license_key", ""), machineId, System.getProperty("user.name"), logger);
            if (!success) {
                JOptionPane.showMessageDialog(null, lang_strings.lookup("license_key_invalid"));
                throw new RuntimeException(lang_strings.lookup("license_key_invalid"));
            }

            success = licenseClient.hasEntitlement(product, prefs.get("license_key", ""), logger);
            if (!success) {
                JOptionPane.showMessageDialog(null, lang_strings.lookup("license_key_invalid"));
                throw new RuntimeException(lang_strings.lookup("license_key_invalid"));
            }

            licenseClient.incrementUsage(prefs.get("license_key", ""), logger);

            helpers.checkDisclaimer(logger, jf, prefs);
        }
    }


    public void CheckLicenseAndUsageAndDisclaimer(Logger logger, String product, JFrame jf, PropertiesConfiguration config) {
        LicenseClient licenseClient = new LicenseClient();
        Helpers helpers = new Helpers();
        helpers.setLanguagFile(lang_strings);

        // papertrading mode skips the license check
        if (config.getString("license_key").equals("papertrading")) {
            logger.info("Papertrading mode, only paper prading accounts allowed.");
            helpers.checkDisclaimer(logger, jf, config);
            return; // disable license checking for papertrading
        } else {
            // check license key
            SystemInfo si = new SystemInfo();
            HardwareAbstractionLayer hal = si.getHardware();

            String machineId;

            ComputerSystem cs = hal.getComputerSystem();
            machineId = cs.getSerialNumber();

            boolean success = licenseClient.activateLicense(config.getString("license_key"), machineId + "-" + System.getProperty("user.name"), logger);
            if (!success) {
                JOptionPane.showMessageDialog(null, lang_strings.lookup("license_key_invalid"));
                throw new RuntimeException(lang_strings.lookup("license_key_invalid"));
            }

            success = licenseClient.hasEntitlement(product, config.getString("license_key"), logger);
            if (!success) {
                JOptionPane.showMessageDialog(null, lang_strings.lookup("license_key_invalid"));
                throw new RuntimeException(lang_strings.lookup("license_key_invalid"));
            }

            licenseClient.incrementUsage(config.getString("license_key"), logger);

            helpers.checkDisclaimer(logger, jf, config);
        }
    }

    public void CheckLicenseAndUsageAndDisclaimerNew(Logger logger, String product, JFrame jf, PropertiesConfiguration config) {
        LicenseClient licenseClient = new LicenseClient();
        Helpers helpers = new Helpers();
        helpers.setLanguagFile(lang_strings);

        // papertrading mode skips the license check
        if (config.getString("license_key").equals("papertrading")) {
            logger.info("Papertrading mode, only paper prading accounts allowed.");
            helpers.checkDisclaimer(logger, jf, config);
            return; // disable license checking for papertrading
        } else {
            // check license key
            SystemInfo si = new SystemInfo();
            HardwareAbstractionLayer hal = si.getHardware();

            String machineId;

            ComputerSystem cs = hal.getComputerSystem();
            machineId = cs.getHardwareUUID();

            boolean success = licenseClient.activateLicenseWithName(config.getString("license_key"), machineId, System.getProperty("user.name"), logger);
            if (!success) {
                JOptionPane.showMessageDialog(null, lang_strings.lookup("license_key_invalid"));
                throw new RuntimeException(lang_strings.lookup("license_key_invalid"));
            }

            success = licenseClient.hasEntitlement(product, config.getString("license_key"), logger);
            if (!success) {
                JOptionPane.showMessageDialog(null, lang_strings.lookup("license_key_invalid"));
                throw new RuntimeException(lang_strings.lookup("license_key_invalid"));
            }

            licenseClient.incrementUsage(config.getString("license_key"), logger);

            helpers.checkDisclaimer(logger, jf, config);
        }
    }

    /**
     * Sets the market data mode, logs the TWS time and validates the selected account. A blank
     * "account_id" is written back to the config.
     */
    public void setMarketDataPrintTimeAndCheckMultipleAccounts(Logger logger, EWrapperImpl ibClient, PropertiesConfiguration config) {
        //market data mode
        ibClient.setMarketdatatype(3); //delayed
        // This is set after the delayed mode, so in debug it overrides delayed with frozen.
        if (config.getBoolean("debug", false)) {
            logger.info("debug: true");
            ibClient.setMarketdatatype(2); //frozen
        }

        Helpers helpers = new Helpers();
        helpers.setLanguagFile(lang_strings);

        // show tws time
        helpers.printTWSTime(ibClient, logger);

        //check number of accounts
        logger.info("selected acc: " + config.getString("account_id"));
        String avail_accounts = ibClient.getManagedAccountsSync();
        logger.info("accounts: " + avail_accounts);
        // This runs before the blank id is filled, so it sees the configured value.
        if (!helpers.checkIfOnlyOneAccountManaged(config.getString("account_id"), logger, avail_accounts)) {
            // show error popup and abort
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame, lang_strings.lookup("more_1_acc"), "Error", JOptionPane.ERROR_MESSAGE);
            throw new RuntimeException(lang_strings.lookup("more_1_acc"));
        }

        // A blank account id is filled with the first managed account. This runs after the
        // one-account check, so the first entry is normally the only one. The availability check
        // below then validates the filled id.
        if (config.getString("account_id").strip().length() <= 0) {
            // The appended comma keeps the split well formed when only one account is listed. For
            // example "U111,U222" gives "U111" and "U111" gives "U111".
            config.setProperty("account_id", (avail_accounts + ",").split(",")[0].strip());
        }

        if (!helpers.checkIfSpecifiedAccIsAvailable(config.getString("account_id"), logger, avail_accounts)) {
            // show error popup and abort
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame, lang_strings.lookup("acc_not_available"), "Error", JOptionPane.ERROR_MESSAGE);
            throw new RuntimeException(lang_strings.lookup("acc_not_available"));
        }


        logger.info("set account: " + config.getProperty("account_id"));


        // A "papertrading" key is only accepted when the managed account list starts with "DU".
        // Otherwise the JVM exits with status 0 instead of throwing, so callers never regain
        // control.
        if(config.getString("license_key").equals("papertrading") && !ibClient.getManagedAccountsSync().startsWith("DU")){
            logger.warning("Using papertrading mode for real money account.");
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame, lang_strings.lookup("papermode_for_realmoney"), "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }

    public void setMarketDataPrintTimeAndCheckMultipleAccounts(Logger logger, EWrapperImpl ibClient, Preferences prefs) {
        Helpers helpers = new Helpers();
        //market data mode
        ibClient.setMarketdatatype(3); //delayed
        String account_id = prefs.get("account_id", "");
        String license_key = prefs.get("license_key", "");

        // Debug overrides the delayed mode set above with frozen.
        if (prefs.getBoolean("debug", false)) {
            logger.info("debug: true");
            ibClient.setMarketdatatype(2); //frozen
        }


        helpers.setLanguagFile(lang_strings);

        // show tws time
        helpers.printTWSTime(ibClient, logger);

        //check number of accounts
        logger.info("selected acc: " + account_id);
        String avail_accounts = ibClient.getManagedAccountsSync();
        logger.info("accounts: " + avail_accounts);
        if (!helpers.checkIfOnlyOneAccountManaged(account_id, logger, avail_accounts)) {
            // show error popup and abort
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame, lang_strings.lookup("more_1_acc"), "Error", JOptionPane.ERROR_MESSAGE);
            throw new RuntimeException(lang_strings.lookup("more_1_acc"));
        }

        if (account_id.strip().isEmpty()) {
            prefs.put("account_id", (avail_accounts + ",").split(",")[0].strip());
        }

        // The id is read again because prefs.put above may have replaced a blank value. The local
        // copy would still be blank.
        account_id = prefs.get("account_id", "");
        if (!helpers.checkIfSpecifiedAccIsAvailable(account_id, logger, avail_accounts)) {
            // show error popup and abort
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame, lang_strings.lookup("acc_not_available"), "Error", JOptionPane.ERROR_MESSAGE);
            throw new RuntimeException(lang_strings.lookup("acc_not_available"));
        }


        logger.info("set account: " + account_id);


        // A "papertrading" key is only accepted when the managed account list starts with "DU".
        // Otherwise the JVM exits with status 0 instead of throwing.
        if(license_key.equals("papertrading") && !ibClient.getManagedAccountsSync().startsWith("DU")){
            logger.warning("Using papertrading mode for real money account.");
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame, lang_strings.lookup("papermode_for_realmoney"), "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }

    public EWrapperImpl reconnectTWSifNotConnected(Logger logger, EWrapperImpl ibClient, PropertiesConfiguration config) {
        logger.warning("not connected to TWS. - reconnect app");
        ibClient.disconnect();
        // The old client is disconnected before a new instance is fetched and connected. Callers
        // must use the returned client, not the one they passed in.
        ibClient = EWrapperImpl.getInstance(config.getInt("client_id"), config.getInt("port"), logger);
        ibClient.connect(config.getInt("client_id"), config.getInt("port"), logger);
        try {
            // The market data type is sent only after this pause. The second pause delays the
            // return to the caller. An interrupt aborts with a RuntimeException.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ibClient.setMarketdatatype(3); //delayed
        if (config.getBoolean("debug", false)) {
            ibClient.setMarketdatatype(2); //frozen
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }


        return ibClient;
    }

    public EWrapperImpl reconnectTWSifNotConnected(Logger logger, EWrapperImpl ibClient, Preferences prefs) {
        new Helpers();

        logger.warning("not connected to TWS. - reconnect app");
        ibClient.disconnect();
        // A missing client_id or port defaults to 0.
        ibClient = EWrapperImpl.getInstance(prefs.getInt("client_id", 0), prefs.getInt("port", 0), logger);
        ibClient.connect(prefs.getInt("client_id", 0), prefs.getInt("port", 0), logger);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ibClient.setMarketdatatype(3); //delayed
        if (prefs.getBoolean("debug", false)) {
            ibClient.setMarketdatatype(2); //frozen
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }


        return ibClient;
    }

}
