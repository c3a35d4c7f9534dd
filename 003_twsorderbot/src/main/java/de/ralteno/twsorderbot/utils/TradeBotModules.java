package de.ralteno.twsorderbot.utils;
import java.util.Locale;
import java.util.logging.Logger;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.configuration2.PropertiesConfiguration;

import oshi.SystemInfo;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;

public class TradeBotModules {
    LanguageLoader lang_strings;
    public TradeBotModules(){
        //set lang to System default language
        String lang = Locale.getDefault().getLanguage();
        this.lang_strings = new LanguageLoader(lang);

    }
    public void setLanguagFile(LanguageLoader loader){
        lang_strings = loader;
    }



    /**
     * Runs the license checks and then shows the disclaimer. The license_key setting must be
     * present, because it is compared with equals directly.
     */
    public  void CheckLicenseAndUsageAndDisclaimer(Logger logger, String strategyName, JFrame jFrame, PropertiesConfiguration config)
    {
        LicenseHelper lic_help = new LicenseHelper();
        Helpers helpers = new Helpers();
        helpers.setLanguagFile(lang_strings);
        // The papertrading key skips activation, entitlement and usage counting. The disclaimer is
        // still shown on both paths.
        if (config.getString("license_key").equals("papertrading"))
        {
            //papertrading mode skips the license check
            logger.info("Papertrading mode, only paper prading accounts allowed.");
            helpers.checkDisclaimer(logger, jFrame, config);
            return;
        }

        SystemInfo systemInfo = new SystemInfo();
        HardwareAbstractionLayer hardware = systemInfo.getHardware();
        ComputerSystem computerSystem = hardware.getComputerSystem();
        String serialNumber = computerSystem.getSerialNumber();
        String username = System.getProperty("user.name");
        // The device id joins the hardware serial and the OS user name, so another user on the
        // same machine yields a different id.
        String beautiful_device_id = serialNumber + "-" + username;

        //verify key
        if (lic_help.activate_and_check_license(config.getString("license_key"), beautiful_device_id, logger) == false)
        {
            //error, key invalid
            JOptionPane.showMessageDialog(null, lang_strings.getStringById("license_key_invalid"));
            throw new RuntimeException(lang_strings.getStringById("license_key_invalid"));
        }

        //check if key is valid for strategy
        if (lic_help.check_entitlement(strategyName, config.getString("license_key"), logger) == false)
        {




            //error, key invalid
            JOptionPane.showMessageDialog(null, lang_strings.getStringById("license_key_invalid"));
            throw new RuntimeException(lang_strings.getStringById("license_key_invalid"));
        }

        // Usage is counted only after both activation and entitlement have passed.
        lic_help.incrementUsage(config.getString("license_key"), logger);

        helpers.checkDisclaimer(logger, jFrame, config);
    }

    public  void setMarketDataPrintTimeAndCheckMultipleAccounts(Logger logger, EWrapperImpl wrapper, PropertiesConfiguration config)
    {
        // The debug value is set second, so it overrides this default.
        wrapper.setMarketdatatype(3);

        if (config.getBoolean("debug", false))
        {
            logger.info("debug: true");
            wrapper.setMarketdatatype(2);
        }

        Helpers helpers = new Helpers();
        helpers.setLanguagFile(lang_strings);


        helpers.printTWSTime(wrapper, logger);

        logger.info("selected acc: " + config.getString("account_id"));
        String my_acc_s = wrapper.getManagedAccountsSync();
        String test_acc = ",";
        logger.info("accounts: " + my_acc_s);
        if (helpers.checkIfOnlyOneAccountManaged(config.getString("account_id"), logger, my_acc_s) == false)
        {

            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame, lang_strings.getStringById("more_1_acc"), "Error", JOptionPane.ERROR_MESSAGE);

            throw new RuntimeException(lang_strings.getStringById("more_1_acc"));
        }
        else
        {
            // A blank account_id is replaced by the first managed account, e.g. "DU111,DU222"
            // gives "DU111". It is written back into config, so later readers see it, and is then
            // checked below like a configured id.
            if (config.getString("account_id").strip().length() <= 0)
            {
                String[] accounts_array = (my_acc_s + test_acc).split(",");
                config.setProperty("account_id", accounts_array[0].strip());
            }

            if (helpers.checkIfSpecifiedAccIsAvailable(config.getString("account_id"), logger, my_acc_s) == false)
            {
                JFrame frame = new JFrame();
                frame.setAlwaysOnTop(true);
                JOptionPane.showMessageDialog(frame, lang_strings.getStringById("acc_not_available"), "Error", JOptionPane.ERROR_MESSAGE);

                throw new RuntimeException(lang_strings.getStringById("acc_not_available"));
            }


            logger.info("set account: " + config.getProperty("account_id"));

            if (config.getString("license_key").equals("papertrading"))
            {
                // This looks at the start of the whole managed-accounts string.
                if (wrapper.getManagedAccountsSync().startsWith("DU") == false)
                {
                    logger.warning("Using papertrading mode for real money account.");
                    JFrame frame = new JFrame();
                    frame.setAlwaysOnTop(true);
                    JOptionPane.showMessageDialog(frame, lang_strings.getStringById("papermode_for_realmoney"), "Error", JOptionPane.ERROR_MESSAGE);
                    // Ends the JVM with status 0 instead of throwing like the other checks.
                    System.exit(0);

                }

            }

        }
    }

    /**
     * Callers must keep the returned wrapper, since a new instance replaces the one passed in.
     */
    public EWrapperImpl reconnectTWSifNotConnected(Logger appLogger, EWrapperImpl wrapper, PropertiesConfiguration config)
    {
        appLogger.warning("not connected to TWS. - reconnect app");
        wrapper.disconnect();

        wrapper = EWrapperImpl.getInstance(config.getInt("client_id"), config.getInt("port"), appLogger);
        wrapper.connect(config.getInt("client_id"), config.getInt("port"), appLogger);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Repeats the market data type setup on the new connection, after a pause following
        // connect.
        wrapper.setMarketdatatype(3);

        if (config.getBoolean("debug", false))
        {
            wrapper.setMarketdatatype(2);
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        return wrapper;
    }

}
